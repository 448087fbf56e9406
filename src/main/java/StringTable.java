/*
 * Loads the UI strings from a resource that holds two modified-UTF strings: all texts joined
 * together, then one char per text giving its length. Exactly 87 lengths are required, and the
 * texts are cut out in order; for example, lengths 3 and 5 give strs[0..3) and strs[3..8).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Таблица текстов на языке отображения
public final class StringTable
{
	public static String[] strings = new String[87];

	public static void loadStrings(final String resname) throws IOException
	{
		InputStream is = instance.getClass().getResourceAsStream(resname);

		if (is == null)
		{
			throw new IOException(resname + ": File not found");
		}

		DataInputStream dis = new DataInputStream(is);
		String strs;
		String lens;

		try
		{
			strs = dis.readUTF();
			lens = dis.readUTF();
		}
		finally
		{
			dis.close();
		}

		int size;
		if ((size = lens.length()) != strings.length)
		{
			throw new IOException("Wrong string count: " + size);
		}

		int offset = 0;

		for (int i = 0; i < strings.length; i++)
		{
			size = lens.charAt(i);
			strings[i] = strs.substring(offset, offset + size);
			offset += size;
		}	
	}

	/**
	 * Gives loadStrings an object whose class can look up the resource.
	 */
	private static final StringTable instance = new StringTable();
}
