// Расчёты с fixedPoint
final class FixedMath
{
	// Один градус в радианах (16.16)
	public static final int DEGREE = div(205887,toFixed(180));
	/**
	 * DEGREE comes out near 1143, which is 0.0174 in 16.16; HALF_DEGREE is half of that.
	 */
	public static final int HALF_DEGREE = DEGREE / 2;

	private static int toFixed(int n)
	{
		return n << 16;
	}

	public static int mul(int a, int b)
	{
		return (int)(((long)a * b) >> 16);
	}

	public static int div(int a, int b)
	{
		// Shifting a into the upper 32 bits before dividing keeps 16 fraction bits, e.g. div(1.0,
		// 2.0) = (65536 << 32) / 131072 >> 16 = 32768, which is 0.5.
		return (int)((((long)a << 32) / b) >> 16);
	}

	public static int sqrt(int a)
	{
		int s0 = (a + 0x10000) >> 1;
		// Eight fixed Newton steps, starting from (a + 1.0) / 2.
		for(int i = 0; i < 8; i++)
		{
			s0 = (s0 + div(a, s0)) >> 1;
		}
		return s0;
	}

	private static final int LUT_TABLE_[] = {26573,14624,7719,3973,2017,1016,510,256,128,64,32,16,8,4,2,1,0,0,0};
	private static final int LUT_TABLE[] = {0,45426,90852,136278,181704,227130,272557,317983,363409,408835,454261,499687,545113,590539,635965,681391,726817};

	// Аргумент в радианах (16.16): 205887 = пи
	public static int sin(int a)
	{
		if (a == 0 || (a == 205887))
		{
			return 0;
		}

		int f = 1;
		// Folds the angle into [0, π/2] using 102943 ≈ π/2, 308830 ≈ 3π/2 and 411774 ≈ 2π, with f
		// carrying the sign; a is expected in [0, 2π].
		if ((a > 102943) && (a <= 205887))
		{
			a = 205887 - a;
		}
		else if (a > 205887 && a <= 308830)
		{
			a = a - 205887;
			f = -1;
		}
		else if (a > 308830)
		{
			a = 411774 - a;
			f = -1;
		}
		int sq = mul(a, a);
		// Odd polynomial in 16.16: a·(1 - 0.166·a² + 0.0076·a⁴).
		return f * mul(mul(mul(498, sq) - 10882, sq) + 65536, a);
	}
}
