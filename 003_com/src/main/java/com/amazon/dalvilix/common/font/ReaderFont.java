/*
 * Wraps a font engine and an ExtendedFont built from it to measure and draw character ranges.
 * Input ranges are bounds-checked, decomposed with CharDecomposer, and then measured or drawn
 * either by the engine (when every char is below the wrapper's char limit) or by the wrapper.
 * Height and space width are cached when the font is built. Derived fonts are requested from the
 * FontFactory for the same family name.
 */
package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.decompose.CharDecomposer;
import com.amazon.epub.reader.font.decompose.ExtendedFont;
import com.amazon.epub.reader.font.engine.AbstractFont;

public class ReaderFont implements TextFont {
   private int spaceWidth;
   private AbstractFont fontEngine;
   private final FontFactory fontSource;
   private ExtendedFont fontWrapper;
   private final String fontFamily;
   private int height;
   private final boolean hinted;
   static boolean enabled = true;
   private String familyName = null;

   public ReaderFont(FontFactory fontSource, AbstractFont fontEngine, String fontFamily, boolean hinted, String locale) {
      this.fontFamily = fontFamily;
      this.fontSource = fontSource;
      this.fontEngine = fontEngine;
      this.hinted = hinted;
      this.height = fontEngine.getHeight();
      this.spaceWidth = fontEngine.charWidth(' ');
      // The wrapper is built from the constructor argument, so it does not depend on the order of
      // the field assignments above.
      this.fontWrapper = ExtendedFont.create(fontEngine, locale);
      this.familyName = this.fontWrapper.getFamilyName();
   }

   @Override
   public int charWidth(char ch) {
      return this.charsWidth(new char[]{ch}, 0, 1);
   }

   @Override
   public int stringWidth(String string) {
      return this.charsWidth(string.toCharArray(), 0, string.length());
   }

   @Override
   public int charsWidth(char[] chars, int offset, int length) {
      // A zero length returns 0 before any bounds check, so offset 10 on a 3-char array with
      // length 0 still returns 0.
      if (length == 0) {
         return 0;
      } else if (length >= 0 && offset < chars.length && offset + length <= chars.length) {
         char[] decomposed = CharDecomposer.decompose(chars, offset, length);
         if (decomposed == null) {
            return 0;
         } else {
            // Both branches below assign the width, so the initial -1 is never returned.
            int width = -1;
            if (this.isAscii(decomposed, 0, decomposed.length)) {
               width = this.measureString(decomposed, 0, decomposed.length);
            } else {
               width = this.fontWrapper.charsWidth(decomposed, 0, decomposed.length);
            }

            return width;
         }
      } else {
         throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset + " length " + length);
      }
   }

   /**
    * True only when every char in the range is below the wrapper's getCharLimit(); an empty range
    * gives true.
    */
   private boolean isAscii(char[] chars, int offset, int length) {
      boolean isAscii = true;
      int max = this.fontWrapper.getCharLimit();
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

   @Override
   public void drawChars(GraphicsContext g, char[] data, int offs, int len, int x, int y) {
      // Drawing uses the same zero-length shortcut and bounds rule as charsWidth, so a range that
      // measures cleanly also draws without throwing.
      if (len == 0) {
         return;
      } else if (len >= 0 && offs < data.length && offs + len <= data.length) {
         char[] decomposed = CharDecomposer.decompose(data, offs, len);
         // A null decomposition draws nothing.
         if (decomposed == null) {
            return;
         } else if (this.isAscii(decomposed, 0, decomposed.length)) {
            this.fontEngine.drawString(g, new String(decomposed, 0, decomposed.length), x, y);
         } else if (decomposed != null) {
            this.fontWrapper.drawChars(g, decomposed, 0, decomposed.length, x, y);
         }
      } else {
         throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offs + " length " + len);
      }
   }

   @Override
   public com.dalvilix.amazon.system.drawing.Font2 deriveFont(boolean bold, boolean italic, boolean underline) {
      // Takes the size from the engine through getSize, so the derived font matches this font's
      // current size.
      return this.fontSource.createFont(this.fontFamily, this.getSize(), bold, italic, underline);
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
   public int[] getAvailableSizes() {
      return this.fontSource.getAvailableSizes();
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
   public com.dalvilix.amazon.system.drawing.Font2 deriveFont(int size) {
      // Keeps the engine's bold and italic state and changes only the size.
      return this.fontSource.createFont(this.fontFamily, size, this.isBold(), this.isItalic(), this.hinted);
   }

   @Override
   public void finalize() {
   }
}
