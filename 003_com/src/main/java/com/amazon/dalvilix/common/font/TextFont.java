/*
 * Font2 extension used by the reader's fonts to draw character ranges at a point and report scale
 * factors. PbpFont and ReaderFont both implement it.
 */
package com.amazon.dalvilix.common.font;

public interface TextFont extends com.dalvilix.amazon.system.drawing.Font2 {
   @Override
   int stringWidth(String text);

   /**
    * Both implementations here return 1.
    */
   int getHorizontalScale();

   int getVerticalScale();

   /**
    * Draws length chars of data, starting at offset, at position x, y.
    */
   void drawChars(GraphicsContext g, char[] data, int offset, int length, int x, int y);

   @Override
   int charsWidth(char[] data, int offset, int length) throws IllegalArgumentException;

   @Override
   int getHeight();

   @Override
   int getSize();

   @Override
   int getAscent();

   @Override
   int getDescent();

   @Override
   boolean isBold();

   @Override
   boolean isItalic();

   @Override
   boolean isHinted();

   @Override
   com.dalvilix.amazon.system.drawing.Font2 deriveFont(boolean bold, boolean italic, boolean underline);
}
