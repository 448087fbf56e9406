import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

////////////////////////////////////////////////////////////////////////////////
// Text drawn with bitmap fonts
////////////////////////////////////////////////////////////////////////////////
public final class TextLabel 
{
  private static Image lowerImage0		= null;
	private static Image lowerImage1		= null;
	private static Image lowerImage2		= null;
	private static Image symbolImage0		= null;
	private static Image symbolImage1		= null;
	private static Image symbolImage2		= null;
	
  private static final int[] lowerOffsets0	= {  -1,   8,  15,  21,  28,  34,  40,  47,  54,  59,  64,  71,  77, 85,  92, 100, 107, 115, 123,  129, 136, 143, 150, 161, 168, 175, 181 };
  private static final int[] lowerOffsets1  = {  -1,  11,  22,  32,  43,  53,  61,  71,  81,  89,  97, 105, 113, 126, 136, 147, 158, 170, 181, 191, 201, 212, 223, 236, 246, 257, 266 };
  private static final int[] lowerOffsets2 	= {  -1,   6,  12,  18,  24,  30,  36,  42,  48,  51,  56,  62,  67,  74,  80,  86,  92,  98, 104,  109, 116, 122, 128, 135, 140, 145, 151 };

	private static final int[] symbolOffsets0	= {   0,   3,   7,  12,  22,  26,  30,  37,  48,  53,  63,  73,  83,  93, 103, 113, 123, 133, 145,  163, 167, 178, 187 };
  private static final int[] symbolOffsets1 = {  -1,   3,   6,   9,  15,  18,  21,  26,  32,  37,  43,  49,  56,  62,  68,  74,  80,  86,  95,  107, 110, 115, 119 };
  private static final int[] symbolOffsets2 = {  -1,   3,   6,   9,  14,  17,  20,  25,  31,  35,  41,  47,  53,  59,  65,  71,  77,  83,  91,  105, 108, 113, 118 };
	
	private String text				= null;
	private int[] charIndices		= null;
	private int textWidth			= 0;
	public int fontType;

	public TextLabel() { }


  public TextLabel( String text ) { setText( text, 1 ); }
  public TextLabel( String text, int fontType ) { setText( text, fontType ); }

	public static final int lineHeight ( int fontType ) 
	{
	  switch ( fontType ) 
		{
		  case 0:	return 12;
			case 1:	return 12;
		}
		return 10;
	}

  public final int lineHeight() 
	{
	  switch ( fontType ) 
		{
		  case 0:	return 12;
			case 1:	return 12;
		}
		return 10;
	}

	public final int width() { return textWidth; }
	public final String toString() { return text; }
    
    
	public final void setText(	String text, int fontType ) 
  {
    clear();
    // clear() runs before the null check, so a null text leaves the label empty and draw() does
    // nothing.
    if ( text == null ) return;
    
    this.fontType 		= fontType;
		// Text is lowercased because only lowercase glyphs are mapped.
		this.text					= text.toLowerCase();

		// All six strips load together, so one null check covers them all. They are shared by
		// every label and loaded only once.
		if ( lowerImage1 == null )
		{
			lowerImage1		= GameScreen.loadImage( 23882, 278 , 1 );
			lowerImage2		= GameScreen.loadImage( 24160, 296 , 1 );
			lowerImage0		= GameScreen.loadImage( 24456, 419 , 1 );
			symbolImage1	= GameScreen.loadImage( 24875, 243 , 1 );
			symbolImage2	= GameScreen.loadImage( 25118, 270 , 1 );
			symbolImage0	= GameScreen.loadImage( 25388, 332 , 1 );
		}
	  charIndices = new int[ this.text.length() ];
    textWidth   = 1;    
		
		final int[] symbolOffsets;
		final int[] lowerOffsets;	    
    switch(fontType)
    {
			case 0:
		  {			  
  			symbolOffsets			= symbolOffsets0;
        // Font 0 pairs with lowerOffsets1 and font 1 with lowerOffsets0, while draw() takes
        // lowerImage0 for font 0. Keep these pairings matched in setText, draw and charWidth.
        lowerOffsets			= lowerOffsets1;
			  break;
			}
			case 1:
		  {	  
  			symbolOffsets			= symbolOffsets1;
        lowerOffsets			= lowerOffsets0;
        break;
			}
		  case 2:
		  {	  		
  			symbolOffsets			= symbolOffsets2;
        lowerOffsets			= lowerOffsets2;
       	break;
			}
			default:
		  {	  
  			// For a font type outside 0 to 2 both tables are null, and the first character then
  			// throws NullPointerException.
  			symbolOffsets			= null;
        lowerOffsets			= null;
        break;
			}
    }
    
    // Font 1 glyphs sit edge to edge, the others overlap by one pixel. This must match the advance
    // in draw().
    final int spacing = ( fontType == 1 ) ? 0 : 1;
      
	  for ( int i = 0; i < charIndices.length; i++ ) 
    {
      textWidth -= spacing;
		  
      char chr = this.text.charAt( i );
		  // Each index i spans offsets[i] to offsets[i+1], so every table holds one more entry
		  // than its character set.
		  charIndices[i] = "abcdefghijklmnopqrstuvwxyz".indexOf( chr );
		  if ( charIndices[i] < 0 ) 
      {
			  // try to find a usable character
			  charIndices[i] = ".,!?:;-0123456789@©'+ ".indexOf( chr );
				if ( charIndices[i] < 0 ) 
					charIndices[i] = ".,!?:;-0123456789@©'+ ".length() - 1;  // blank
			  textWidth += symbolOffsets[charIndices[i] + 1] - symbolOffsets[charIndices[i]];
		    // The top bit marks an index into the symbol strip instead of the letter strip. draw()
		    // tests it and masks it off before indexing the offset tables.
		    charIndices[i] |= 0x80000000;
      } 
		  else 
		    textWidth += lowerOffsets[charIndices[i] + 1] - lowerOffsets[charIndices[i]];
    }
  }		


  public final void clear()
  {
    text				= null;
  	charIndices	= null;
  }


  public final void draw( Graphics g, int x, int y, int anchor ) 
  {
    if ( text == null ) return;
    
    // do clip
    g.clipRect( 0, 0, 176, 208 );
    // The caller's clip, already narrowed to the 176x208 screen, is saved so each glyph can narrow
    // it again and it can be restored at the end.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

		int h			= 0;
    switch ( fontType )
    {
    	case 0: h = 12; break;
			case 1: h = 12; break;
			case 2: h = 10; break;
    }

		// Only BOTTOM is adjusted. Any other vertical anchor draws from the top.
		if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= h;
    
		if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= ( textWidth  >> 1 );
    else if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= textWidth;
    
    final int[] symbolOffsets;
    final int[] lowerOffsets;
    
    switch(fontType) 
    {
      case 0:
        symbolOffsets			= symbolOffsets0;
        lowerOffsets			= lowerOffsets1;
        break;
			case 1:
        symbolOffsets			= symbolOffsets1;
        lowerOffsets			= lowerOffsets0;
				break;
      case 2:
        symbolOffsets			= symbolOffsets2;
        lowerOffsets			= lowerOffsets2;
        break;
			default:
        symbolOffsets			= null;
        lowerOffsets			= null;
        break;
    }
    
    Image image = null;
    int cx;
    int cw;
    
    for ( int i = 0; i < charIndices.length; i++ ) 
    {      
      if ( ( charIndices[i] & 0x80000000 ) != 0 ) 
      {             
        switch ( fontType ) 
        {
          case 0: image = symbolImage0;  break;
          case 1: image = symbolImage1;  break;
					case 2: image = symbolImage2;  break;
        }
        cx = symbolOffsets[charIndices[i] & 0x7fffffff];
        cw = symbolOffsets[( charIndices[i] & 0x7fffffff ) + 1] - cx;
      } 
      else 
      {        
        switch ( fontType ) 
        {
          case 0: image = lowerImage0;  break;
					case 1: image = lowerImage1;  break;
          case 2: image = lowerImage2;  break;
        }
    
        cx = lowerOffsets[charIndices[i]];
        cw = lowerOffsets[charIndices[i] + 1] - cx;
      }

      // do clip
      g.setClip( clipX, clipY, clipW, clipH );
      // The clip is narrowed to this glyph's cell so that only its slice of the strip shows.
      g.clipRect( x, y, cw, h );
      g.clipRect( 0, 0, 176, 208 );
      
      // The strip is shifted left by cx so the glyph's first column lands on x.
      g.drawImage( image, x - cx, y, Graphics.LEFT | Graphics.TOP );
                    
      // The advance uses the same spacing rule as setText, so the drawn width matches width().
      x += cw - ( ( fontType == 1 ) ? 0 : 1 );
    }
    
    g.setClip( clipX, clipY, clipW, clipH );
  }

  
  public static final int charWidth ( char chr, int fontType ) 
  {    
    final int[] symbolOffsets;
		final int[] lowerOffsets;	    
    switch ( fontType )
    {
			case 0:
		  {			  
  			symbolOffsets			= symbolOffsets0;
        lowerOffsets			= lowerOffsets1;
			  break;
			}
			case 1:
		  {	  
  			symbolOffsets			= symbolOffsets1;
        lowerOffsets			= lowerOffsets0;
        break;
			}
		  case 2:
		  {	  		
  			symbolOffsets			= symbolOffsets2;
        lowerOffsets			= lowerOffsets2;
       	break;
			}
			default:
		  {	  
  			symbolOffsets			= null;
        lowerOffsets			= null;
        break;
			}
    }
    
		int index = "abcdefghijklmnopqrstuvwxyz".indexOf( chr );
		if ( index < 0 ) 
		{
			// use a symbol
			index = ".,!?:;-0123456789@©'+ ".indexOf( chr );
			if ( index < 0 ) 
				index = ".,!?:;-0123456789@©'+ ".length() - 1; // use BLANK
			// This gives the bare glyph width without the one-pixel overlap that setText
			// subtracts.
			return symbolOffsets[index + 1] - symbolOffsets[index];
		} 
		else
		{
			return lowerOffsets[index + 1] - lowerOffsets[index];
		}
  }  
};
