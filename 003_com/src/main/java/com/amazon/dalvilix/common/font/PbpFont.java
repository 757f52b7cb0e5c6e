/*
 * Wraps a font engine and a PbpExtendedFont built from it to measure and draw text. Each string
 * first goes through GlyphDecomposer; ranges whose characters all fall below the metrics' char
 * limit go to the engine's string methods, and the rest go to the extended metrics. Height and
 * space width are read from the engine once, in the constructor. Derived fonts are not changed
 * copies: they are new fonts requested from the FontFactory for the same family name.
 */
package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.decompose.GlyphDecomposer;
import com.amazon.epub.reader.font.decompose.PbpExtendedFont;
import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.dalvilix.common.utils.logging.Logger2;

public class PbpFont implements TextFont {
   boolean hinted;
   static boolean enabled = true;
   private int spaceWidth;
   private static final Logger2 log = Logger2.getLogger("PBPFont");
   private AbstractFont fontEngine;
   private PbpExtendedFont metrics;
   private int height;
   private final FontFactory fontSource;
   private final String fontFamily;
   private String familyName = null;

   @Override
   public int charsWidth(char[] data, int offs, int len) {
      // Width comes from the decomposed form, which can differ in length from the input range; a
      // null decomposition counts as width 0.
      char[] decomposed = GlyphDecomposer.decompose(data, offs, len);
      if (decomposed == null) {
         return 0;
      } else {
         // For example, with a char limit of 128, "abc" is measured by the engine as a String,
         // while "abé" (é is 233) goes to the extended metrics.
         return this.isAscii(decomposed, 0, decomposed.length)
            ? this.measureString(decomposed, 0, decomposed.length)
            : this.metrics.charsWidth(decomposed, 0, decomposed.length);
      }
   }

   /**
    * Returns true only when every char in the range is below getCharLimit(); an empty range
    * returns true.
    */
   private boolean isAscii(char[] chars, int offset, int length) {
      boolean isAscii = true;
      int max = this.metrics.getCharLimit();
      int end = offset + length;

      for (int i = offset; i < end; i++) {
         if (chars[i] >= max) {
            isAscii = false;
            break;
         }
      }

      return isAscii;
   }

   private int measureString(char[] chars, int offset, int length) {
      return this.fontEngine.stringWidth(new String(chars, offset, length));
   }

   public PbpFont(FontFactory fontSource, AbstractFont fontEngine, String fontFamily, boolean hinted, String locale) {
      this.fontFamily = fontFamily;
      this.fontSource = fontSource;
      this.fontEngine = fontEngine;
      this.hinted = hinted;
      // Must run after fontEngine is assigned, because the metrics are built from this.fontEngine
      // and the given locale.
      this.metrics = PbpExtendedFont.create(this.fontEngine, locale);
      this.familyName = this.metrics.getFamilyName();
      // Height and space width are cached here, so getHeight and getSpaceWidth return these values
      // rather than asking the engine.
      this.height = this.fontEngine.getHeight();
      this.spaceWidth = this.fontEngine.charWidth(' ');
   }

   @Override
   public void drawChars(GraphicsContext g, char[] data, int offs, int len, int x, int y) {
      char[] decomposed = GlyphDecomposer.decompose(data, offs, len);
      // A null decomposition draws nothing, matching charsWidth treating it as width 0.
      if (decomposed != null && this.isAscii(decomposed, 0, decomposed.length)) {
         this.fontEngine.drawString(g, new String(decomposed, 0, decomposed.length), x, y);
      } else if (decomposed != null) {
         this.metrics.drawChars(g, decomposed, 0, decomposed.length, x, y);
      }
   }

   @Override
   public com.dalvilix.amazon.system.drawing.Font2 deriveFont(boolean bold, boolean italic, boolean underline) {
      // Keeps the engine's current size and changes only the style flags.
      return this.buildPaint(bold, italic, underline, this.fontEngine.getSize());
   }

   @Override
   public com.dalvilix.amazon.system.drawing.Font2 deriveFont(int newSize) {
      return this.buildPaint(this.fontEngine.isBold(), this.fontEngine.isItalic(), this.hinted, newSize);
   }

   private com.dalvilix.amazon.system.drawing.Font2 buildPaint(boolean bold, boolean italic, boolean underline, int size) {
      return this.fontSource.createFont(this.fontFamily, size, bold, italic, underline);
   }

   @Override
   public int[] getAvailableSizes() {
      return this.fontSource.getAvailableSizes();
   }

   @Override
   public int getAscent() {
      return this.fontEngine.getAscent();
   }

   @Override
   public int getDescent() {
      return this.fontEngine.getDescent();
   }

   @Override
   public int getHeight() {
      return this.height;
   }

   @Override
   public int getSize() {
      return this.fontEngine.getSize();
   }

   @Override
   public int getSpaceWidth() {
      return this.spaceWidth;
   }

   @Override
   public boolean isBold() {
      return this.fontEngine.isBold();
   }

   @Override
   public boolean isItalic() {
      return this.fontEngine.isItalic();
   }

   @Override
   public boolean isHinted() {
      return this.hinted;
   }

   @Override
   public int getHorizontalScale() {
      return 1;
   }

   @Override
   public int getVerticalScale() {
      return 1;
   }

   @Override
   public int charWidth(char ch) {
      // Single characters and strings go through charsWidth, so they get the same decomposition
      // and choice of measuring path.
      return this.charsWidth(new char[]{ch}, 0, 1);
   }

   @Override
   public int stringWidth(String str) {
      return this.charsWidth(str.toCharArray(), 0, str.length());
   }
}
