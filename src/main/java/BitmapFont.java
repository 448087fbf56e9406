/*
 * Measures and draws lowercased text in three bitmap font styles cut from image sheets. setText
 * loads all six sheets once, maps each character to an index in either the letter table or the
 * digits-and-punctuation table, and sums pixel widths. draw replays those indices and draws each
 * glyph through a one-glyph clip. Each style has a pair of offset tables whose consecutive
 * differences give glyph widths. charAdvance repeats the lookup for a single character without
 * keeping state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	// Тип битмапного шрифта
	public static final int FONT_BIG = 0;
	public static final int FONT_MEDIUM = 1;
	public static final int FONT_SMALL = 2;

	/**
	 * For each style, one sheet holds letters and one holds digits and punctuation; all stay null
	 * until the first setText with non-null text.
	 */
	private static Image sheetSmall, sheetLarge, sheetMedium, sheetAccent, sheetBold, sheetLight;

	/**
	 * FONT_MEDIUM letter columns: letter n spans entry n to entry n+1, so the first letter is 8 -
	 * 0 = 8 pixels wide.
	 */
	private static final int cyrillicAdvances1[] =
	{
		0,8,15,22,28,37,43,54,60,67,74,81,89,97,104,112,119,126,132,139,146,155,162,170,177,188,200,209,219,226,232,243,251,258,264,271,276,281,287,294,302,310,316,323,330,341,348,353,362,
	};
	/**
	 * Only 34 entries, so in FONT_BIG letter indices from 33 on fail the bounds test and fall back
	 * to the punctuation sheet.
	 */
	private static final int cyrillicAdvances0[] =
	{
		0,11,22,33,41,52,63,75,86,97,108,116,126,139,149,160,171,182,192,202,213,223,233,244,254,268,282,293,307,319,329,343,354,363,
	};
	private static final int cyrillicAdvances2[] =
	{
		0,6,12,18,24,31,37,46,51,57,63,69,76,83,89,95,101,107,113,120,126,133,138,145,151,160,169,176,184,190,196,204,210,216,222,228,234,237,242,247,253,259,265,270,276,282,289,294,300,309,
	};

	/**
	 * One entry more than the 22 punctuation characters; in FONT_MEDIUM, '.' is 3 - (-1) = 4
	 * pixels wide.
	 */
	private static final int latinOffsets1[] = {-1,3,6,9,15,18,21,26,32,37,43,49,56,62,68,74,80,86,95,107,110,115,119};
	private static final int latinOffsets0[] = {0,3,7,12,22,26,30,37,48,53,63,73,83,93,103,113,123,133,145,163,167,178,187};
	private static final int latinOffsets2[] = {-1,3,6,9,14,17,20,25,31,35,41,47,53,59,65,71,77,83,91,105,108,113,118};

	private String text;
	/**
	 * One entry per character: a letter index, or a punctuation index with the sign bit set.
	 */
	private int[] glyphIndices;
	private int width;
	public int style;

	public BitmapFont() { }
	public BitmapFont(String text) { setText(text, FONT_MEDIUM); }
	public BitmapFont(String text, int style) { setText(text, style); }

	public static final int heightForStyle(int style)
	{
		switch (style)
		{
		case FONT_BIG:
			return 12;
		case FONT_MEDIUM:
			return 12;
		}
		return 10;
	}

	public final int getHeight()
	{
		return heightForStyle(style);
	}

	public final int getWidth()
	{
		return width;
	}

	public final String toString()
	{
		return text;
	}

	public final void setText(String text, int style)
	{
		// A null text leaves the font empty, so draw does nothing.
		clear();

		if (text == null)
		{
			return;
		}

		this.style = style;
		this.text = text.toLowerCase();

		if (sheetMedium == null)
		{ 
			sheetMedium = GameScreen.loadImage(0x5d72, 0x01af, 1);
			sheetSmall  = GameScreen.loadImage(0x5f29, 0x01d4, 1);
			sheetLarge  = GameScreen.loadImage(0x60f5, 0x01de, 1);
			sheetLight  = GameScreen.loadImage(0x62d3, 0x00f3, 1);
			sheetAccent = GameScreen.loadImage(0x63c6, 0x010e, 1);
			sheetBold = GameScreen.loadImage(0x64d4, 0x014c, 1);
		}

		glyphIndices = new int[this.text.length()];

		// Starts at 1 to cancel the first glyph's gap subtraction; in FONT_SMALL, 'а' gives 1 - 1
		// + 6 = 6.
		width = 1;

		int[] cyrillicAdvances = null;
		int[] latinOffsets = null;

		// style must be one of the three constants, or the tables stay null.
		switch (style)
		{
		case FONT_BIG:
			{
				latinOffsets = latinOffsets0;
				cyrillicAdvances = cyrillicAdvances0;
			}
			break;
		case FONT_MEDIUM:
			{
				latinOffsets = latinOffsets1;
				cyrillicAdvances = cyrillicAdvances1;
			}
			break;
		case FONT_SMALL:
			{
				latinOffsets = latinOffsets2;
				cyrillicAdvances = cyrillicAdvances2;
			}
			break;
		}

		// FONT_BIG and FONT_SMALL glyphs overlap their neighbour by one pixel, and draw steps by
		// the same amount.
		final int gapWidth = (style == FONT_MEDIUM) ? 0 : 1;

		for (int i = 0; i < glyphIndices.length; i++)
		{
			width -= gapWidth;

			final char c = this.text.charAt(i);

			// Letters index the first alphabet and the advance table. Everything else, and a letter
			// past the end of this style's table, is looked up in the digits and punctuation string
			// and flagged with the sign bit, so draw picks the other sheet.
			glyphIndices[i] = "абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(c);
			if (glyphIndices[i] < 0 || glyphIndices[i] + 1 >= cyrillicAdvances.length)
			{
				glyphIndices[i] = ".,!?:;-0123456789@©'+ ".indexOf(c);
				if (glyphIndices[i] < 0)
				{
					// A character found in neither string becomes the last punctuation character,
					// the space.
					glyphIndices[i] = ".,!?:;-0123456789@©'+ ".length()-1;
				}
				width += latinOffsets[glyphIndices[i] + 1] - latinOffsets[glyphIndices[i]];
				glyphIndices[i] |= 0x80000000;
			}
			else
			{
				width += cyrillicAdvances[glyphIndices[i] + 1] - cyrillicAdvances[glyphIndices[i]];
			}
		}	
	}

	public final void clear()
	{
		text = null;
		glyphIndices = null;
	}

	public final void draw(Graphics g, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}

		// Saves the caller's clip limited to the screen, so each glyph's clip can be rebuilt from
		// it.
		g.clipRect(0, 0, 240, 320);
		final int clipX = g.getClipX(),
		          clipY = g.getClipY(),
		          clipWidth = g.getClipWidth(),
		          clipHeight = g.getClipHeight();

		int currentX = x,
		    currentY = y,
		    glyphHeight = 0;

		switch (style)
		{
		case FONT_BIG: glyphHeight = 12; break;
		case FONT_MEDIUM: glyphHeight = 12; break;
		case FONT_SMALL: glyphHeight = 10;	break;
		}

		      // Vertical anchors other than BOTTOM are treated as top; HCENTER moves left by half
		      // the width, so a width of 9 moves it 4.
		      if ((anchor & Graphics.BOTTOM)    != 0) currentY -= glyphHeight;
		if      ((anchor & Graphics.HCENTER)	  != 0) currentX -= width >> 1;
		else if ((anchor & Graphics.RIGHT)		  != 0) currentX -= width;

		int[] cyrillicAdvances = null;
		int[] latinOffsets = null;

		switch (style)
		{
		case FONT_BIG   : { cyrillicAdvances = cyrillicAdvances0; latinOffsets = latinOffsets0; } break;
		case FONT_MEDIUM: { cyrillicAdvances = cyrillicAdvances1; latinOffsets = latinOffsets1; } break;
		case FONT_SMALL : { cyrillicAdvances = cyrillicAdvances2; latinOffsets = latinOffsets2; } break;
		}
	
		Image sheet = null;
		for (int i = 0; i < glyphIndices.length; i++)
		{
			int srcX, srcWidth;
			if ((glyphIndices[i] & 0x80000000) != 0)
			{
				// Цифры и знаки препинания
				switch (style)
				{
				case FONT_BIG    : sheet = sheetBold;  break;
				case FONT_MEDIUM : sheet = sheetLight; break;
				case FONT_SMALL  : sheet = sheetAccent; break;
				}
				srcX = latinOffsets[glyphIndices[i] & 0x7fffffff];
				srcWidth = latinOffsets[(glyphIndices[i] & 0x7fffffff) + 1] - srcX;
			}
			else
			{
				// Буквы (кириллица и часть латиницы)
				switch (style)
				{
				case FONT_BIG    : sheet = sheetLarge;  break;
				case FONT_MEDIUM : sheet = sheetMedium; break;
				case FONT_SMALL  : sheet = sheetSmall; break;
				}
				srcX = cyrillicAdvances[glyphIndices[i]];
				srcWidth = cyrillicAdvances[glyphIndices[i] + 1] - srcX;
			}

			// Narrowing the clip to this glyph's cell and drawing the whole sheet at currentX -
			// srcX shows only this glyph's columns.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(currentX, currentY, srcWidth, glyphHeight);
			g.clipRect(0, 0, 240, 320);
			g.drawImage(sheet, currentX - srcX, currentY, Graphics.LEFT|Graphics.TOP);

			currentX += srcWidth - ((style == FONT_MEDIUM) ? 0 : 1);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Uses the same lookup as setText but not its one-pixel overlap. For FONT_BIG and FONT_SMALL,
	 * the sum over a string therefore exceeds getWidth by one less than the string's length.
	 */
	public static final int charAdvance(char c, int style)
	{
		int[] cyrillicAdvances = null;
		int[] latinOffsets = null;

		switch (style)
		{
		case FONT_BIG   : { cyrillicAdvances = cyrillicAdvances0; latinOffsets = latinOffsets0; } break;
		case FONT_MEDIUM: { cyrillicAdvances = cyrillicAdvances1; latinOffsets = latinOffsets1; } break;
		case FONT_SMALL : { cyrillicAdvances = cyrillicAdvances2; latinOffsets = latinOffsets2; } break;
		}

		final int cIndex = "абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(c);

		if (cIndex < 0 || cIndex + 1 >= cyrillicAdvances.length)
		{
			int index = ".,!?:;-0123456789@©'+ ".indexOf(c);

			if (index < 0)
			{
				index = ".,!?:;-0123456789@©'+ ".length()-1;
			}

			return latinOffsets[index + 1] - latinOffsets[index];
		}

		return cyrillicAdvances[cIndex + 1] - cyrillicAdvances[cIndex];
	}
}
