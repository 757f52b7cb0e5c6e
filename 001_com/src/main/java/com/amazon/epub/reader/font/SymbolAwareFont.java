package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.EngineFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.view.DeviceProfile;
import com.amazon.epub.reader.font.text.PrivateUseTextNormalizer;
import com.amazon.imaging.Sequence;

import org.eclipse.swt.graphics.GC;

/**
 * Font that splits text into plain runs, drawn with the base font, and symbol segments that begin
 * with a marker char in U+EE00..U+EEFF and are handled by a SymbolSegment.
 */
public class SymbolAwareFont extends ReaderFont {
    static boolean ready = true; 

    private final FontFactory factory;
    private EngineFont baseFont;
    private final boolean antialiased;
    private int spaceWidth;
    private String fontName;
    private static final String symbolFontName = null;

    private SymbolSegment[] segments = null;


    /**
     * Create a font with special handling for symbols in Private Use Area.
     * @param factory the factory from which this font came
     * @param baseFont the base font
     * @param fontName the font family from which the base font came
     * @param antialiased antialiasing
     */
    SymbolAwareFont(FontFactory factory, EngineFont baseFont, String fontName, boolean antialiased) {
        this.factory = factory;
        this.antialiased = antialiased;
        this.baseFont = baseFont;
        this.fontName = fontName;
        // Cached once; the monospaced symbol segment uses it as its fixed advance per symbol.
        this.spaceWidth = baseFont.charWidth(' ');
    }

    /**
     * Returns null when normalization throws, and callers then keep the unnormalized input.
     */
    char[] filterPrivateUse(char[] str, int offset, int len) {
        try {
            return PrivateUseTextNormalizer.normalize(str, offset, len);
        } catch (Exception x) {
            return null;
        }
    }


@Override
public int measureChar(char ch) {
    return measure(new char[] {ch}, 0, 1);
}

@Override
public int measureString(String s) {
    return measure(s.toCharArray(), 0, s.length());
}

@Override
public int measure(char[] str, int offset, int len) {
    if (len == 0) return 0;
    
    // Bounds are checked before normalization, so an out-of-range request fails here rather than
    // inside the normalizer.
    if (len < 0 || offset >= str.length || offset + len > str.length)
        throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset + " length " + len);

    // After normalization the loop indexes the normalized copy from 0, so offset and len are reset
    // to match it.
    char[] norm = filterPrivateUse(str, offset, len);
    if (norm != null) {
      str = norm;
      offset = 0;
      len = norm.length;
    }

    int p = offset;
    int e = p + len - 1;
    int width = 0;
    while (p <= e) {
      int s = segmentIndex(str[p]);
      int n;
      if (s == -1) {
        n = countPlainChars(str, p, e);
      }
      else {
        // The marker char sets the segment length, including the marker itself; for a marker near
        // the end n is capped so it does not run past e.
        n = Math.min(segmentLength(str[p]), e - p + 1);
      }
      width += measureSegment(s, str, p, n);
      p += n;
    } 

    return width;
}

private int measureSegment(int s, char[] str, int offset, int length) {
  if (s == -1) {
    return measureText(str, offset, length);
  }
  else {
    return getSegment(s).measure(str, offset, length);
  }
}

private int measureText(char[] str, int offset, int length) {
  return baseFont.stringWidth(new String(str, offset, length));
}


    /**
     * Counts chars from p up to e inclusive until the next marker; returns 0 when ch[p] is itself
     * a marker.
     */
    private static int countPlainChars(char[] ch, int p, int e) {
      int i = p;
      while (i <= e) {
        if (segmentIndex(ch[i]) != -1) break;
        i += 1;
      }
      return i - p;
    }


    @Override
    public void draw(GC gc, char[] textChars, int start, int len,
            int x, int y) {
        
        char[] norm = filterPrivateUse(textChars, start,len);
        if (norm != null) {
            textChars = norm;
            start = 0;
            len = norm.length;
        }
        
        int runX = x;

        int p = start; // index within chars
        int e = start + len - 1;
        while (p <= e) { 
          int s = segmentIndex(textChars[p]);
          int n;
          if (s == -1) {
            n = countPlainChars(textChars, p, e);
            baseFont.drawString(gc, new String(textChars, p, n), runX, y);
          }
          else {
            n = Math.min(segmentLength(textChars[p]), e - p + 1);
            SymbolSegment sf = getSegment(s);
            sf.draw(gc, textChars, p, n, runX, y);
          } 
          // Stops after the last run so the closing measurement is skipped; runX only matters for
          // runs that follow.
          if (p + n > e) break;
          runX += measureSegment(s, textChars, p, n);
          p += n;
        } 
        
        
    }

    /**
     * Factory method for deriving a new instance of the current font, but with
     * the supplied style and decorations.
     * 
     * @param bold
     *            boolean - whether the font should be bold or not.
     * @param italic
     *            boolean - whether the font should be italic or not.
     * @param antialias
     *            boolean - whether the font is to be rendered antialiased.
     */
    @Override
    public Sequence deriveFontStyle(boolean bold, boolean italic, boolean antialias) {
        
        int size = getSize();
        return factory.createFont(fontName, size, bold, italic, antialias);
    }

    public Sequence deriveFontSize(int fontSize) {
        return factory.createFont(fontName, fontSize, isBold(), isItalic(), antialiased);
    }

    @Override
    public int getHeight() {
        return getAscent() + getDescent();
    }

    /**
     * Gets the pixel size of the font.
     * @return int - description of font size.
     */
    @Override
    public int getSize() {
        return baseFont.getSize();
    }

    @Override
    public int getAscent() {
        return baseFont.getAscent();
    }
    
    @Override
    public int getDescent() {
        return baseFont.getDescent();
    }
    public int[] getAvailableSizes() {
      return (int[]) factory.getAvailableSizes();
  }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    @Override
    public boolean isBold() {
        return baseFont.isBold();
    }

    @Override
    public boolean isItalic() {
        return baseFont.isItalic();
    }

    @Override
    public boolean isAntialiased() {
        return antialiased;
    }

    @Override
    public int getMinScale() {
        return 1;
    }

    @Override
    public int getMaxScale() {
        return 1;
    }

    @Override
    public void finalize() {
      
    }
    
    private boolean isMonospaced() {
      return FontFactory.monospacedFamilyName().equals(fontName);
    }
    
    /**
     * Monospaced families draw symbols at a fixed advance; others draw them as a string.
     */
    private SymbolSegment createSymbolFont() {
      if (isMonospaced()) {
        return new MonospacedSymbolFont("monospacedsymbol", getSpaceWidth());
      }
      else {
        return new SymbolStringFont("symbol");
      }

    }

    
  /**
   * Segments are built lazily on first use and the array is indexed by the marker's low nibble, so
   * only markers U+EE?0..U+EE?2 have a segment; markers with any other low nibble are treated
   * as plain text.
   */
  private SymbolSegment getSegment(int seg) {
    if (segments == null) {
      segments = new SymbolSegment[3];
      // symbolFontName is null, so prepare() resolves this segment to the base font.
      segments[segmentIndex('\uee00')] = new NamedSymbolFont(symbolFontName);
      segments[segmentIndex('\uee01')] = createSymbolFont();
      segments[segmentIndex('\uee02')] = new NamedSymbolFont("symbol");
    }
    return (SymbolSegment) segments[seg];
  }
  
  ////////////////////////////////////////////////
  ////////
  ////////  symbol
  ////////
  
  private abstract class SymbolSegment {
    String name;
    EngineFont font = null;
    abstract void draw(GC gc, char[] textChars, int start, int len,
            int x, int y);
    abstract int measure(char[] textChars, int start, int len);
    
    /**
     * Resolves @c this.font: the base font when no name is set, otherwise
     * the engine font named by @c this.name. Always returns true.
     */
    boolean prepare() {
      if (name == null) {
        if (font == null) font = baseFont; // insure fallback
        return true;
      }
      if (font == null) {
        FreeTypeFontManager ftfm = FreeTypeFontManager.getInstance();
        font = ftfm.getFont(DeviceProfile.KINDLE_DX, name, baseFont.getSize(), baseFont.isBold(), baseFont.isItalic());
      }
      return true;
    }
  }
  
  private class SymbolStringFont extends SymbolSegment {
    
    SymbolStringFont(String name) {
      super();
      this.name = name;
      
    }

    @Override
    int measure(char[] textChars, int start, int len) {
      if (!prepare()) return 0;
      // Returns 0 when the marker is the last array element, so no symbol chars follow it.
      if (start >= textChars.length - 1) return 0;
      // Skips the marker at start and measures the len - 1 symbol chars after it.
      return font.stringWidth(new String(textChars, start + 1, len - 1));
    }

    @Override
    void draw(GC gc, char[] textChars, int start, int len,
            int x, int y) {
      if (!prepare()) return;
      if (start >= textChars.length - 1) return;
      font.drawString(gc, new String(textChars, start + 1, len - 1), x, y);
    }
    
    
  }
  
  private class MonospacedSymbolFont extends SymbolSegment {
    
    private final int advance;
    
    MonospacedSymbolFont(String name, int advance) {
      super();
      this.name = name;
      this.advance = advance;
      
    }

    @Override
    int measure(char[] textChars, int start, int len) {
      if (!prepare()) return 0;
      // Each of the len - 1 symbols after the marker takes one space width; for len 3 and space
      // width 5 this gives 10.
      return advance * (len - 1);
    }

    @Override
    void draw(GC gc, char[] textChars, int start, int len,
            int x, int y) {
      if (!prepare()) return;
      int i;
      for (i = 1; i < len; i++) {
        font.drawChar(gc, textChars[start + i], x, y);
        x += advance;
      }
    }
    
  }
  
  /**
   * Draws the symbols centered over the preceding character; takes no width itself.
   */
  private class NamedSymbolFont extends SymbolSegment {
    NamedSymbolFont(String name) {
      super();
      this.name = name;
    }

    @Override
    int measure(char[] textChars, int start, int len) {
      return 0; // just a presence marker
    }
    
    /**
     * Width of the char before the marker; when that char is the second char of a two-char symbol
     * segment, the segment's own measure is used instead.
     */
    private int measurePrecedingChar(char[] textChars, int start) {
      if (start < 2) return measureText(textChars, start - 1, 1);
      int s = segmentIndex(textChars[start - 2]);
      if (s == -1) return measureText(textChars, start - 1, 1);
      return getSegment(s).measure(textChars, start - 2, 2);
    }

    @Override
    void draw(GC gc, char[] textChars, int start, int len,
            int x, int y) {
      if (!prepare()) return;
      if (start == 0) return; // no preceding character
      int before = measurePrecedingChar(textChars, start);
      // Bit 0x80 of the marker picks between centering the whole run as one string and centering
      // each char on its own.
      if ((textChars[start] & 0x80) != 0) {
        // measure the diacritics as a single unit
        int width = font.stringWidth(new String(textChars, start + 1, len - 1));
        width += before;
        // The centre is shifted left by half the preceding char's width; for before 10 and symbol
        // width 6, left is x - 8.
        int left = x - (width / 2);
        font.drawString(gc, new String(textChars, start + 1, len - 1), left, y);
      }
      else {
        for (int i = 1; i < len; ++i) {
          // draw one char at a time
          int width = font.charWidth(textChars[start + i]);
          width += before;
          int left = x - (width / 2);
          font.drawChar(gc, textChars[start + i], left, y);
        }
      }
    }
  }
  

  
  // Marker chars U+EE00..U+EEFF start a symbol segment: the low nibble selects
  // the segment, bits 4-5 add to its length.
  private static boolean isPrivateUse(char ch) {
    return (ch & 0xff00) == 0xEE00;
  }
  
  private static int segmentIndex(char ch) {
    if (isPrivateUse(ch)) {
      return (ch & 0xf) < 3 ? ch & 0xf : -1;
    }
    else {
      return -1;
    }
  }
  
  private static int segmentLength(char ch) {
    // Bits 4-5 give the extra length; 0x00 gives 2 and 0x30 gives 5.
    int len = ch & 0x30;
    if (len == 0x0) {
      return 2;
    }
    else {
      return (len >> 4) + 2;
    }
  }


}
