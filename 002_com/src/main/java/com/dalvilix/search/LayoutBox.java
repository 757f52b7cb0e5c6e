package com.dalvilix.search;

import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.common.util.logging.Log;

/**
 * An immutable box. Each copy constructor replaces only the fields it names.
 */
public class LayoutBox {
   private final Font2 font;
   private final boolean struckOut;
   private final int color;
   private final int left;
   private final int margin;
   private final int limit;
   private final short startOffset;
   private final short endOffset;
   private final int depth;

   public LayoutBox(Font2 font, boolean struckOut, int color, int bulletYOffset, int clipLeft, int clipRight, int charIndex) {
      this.font = font;
      Log.check(8, font == null, "must not be");
      this.struckOut = struckOut;
      this.color = color;
      this.left = bulletYOffset;
      this.margin = clipLeft;
      this.limit = clipRight;
      this.startOffset = 0;
      this.endOffset = 1;
      this.depth = charIndex;
   }

   public LayoutBox(LayoutBox from, Font2 font) {
      this.font = font;
      Log.check(8, font == null, "must not be");
      this.struckOut = from.struckOut;
      this.color = from.color;
      this.left = from.left;
      this.margin = from.margin;
      this.limit = from.limit;
      this.startOffset = from.startOffset;
      this.endOffset = from.endOffset;
      this.depth = from.depth;
   }

   /**
    * Copies from, replacing only color.
    */
   public LayoutBox(LayoutBox from, int color) {
      this.font = from.font;
      this.struckOut = from.struckOut;
      this.color = color;
      this.left = from.left;
      this.margin = from.margin;
      this.limit = from.limit;
      this.startOffset = from.startOffset;
      this.endOffset = from.endOffset;
      this.depth = from.depth;
   }

   /**
    * Copies from, replacing struckOut and margin. The bulletYOffset argument is stored as margin.
    */
   public LayoutBox(LayoutBox from, boolean struckOut, int bulletYOffset) {
      this.font = from.font;
      this.struckOut = struckOut;
      this.color = from.color;
      this.left = from.left;
      this.margin = bulletYOffset;
      this.limit = from.limit;
      this.startOffset = from.startOffset;
      this.endOffset = from.endOffset;
      this.depth = from.depth;
   }

   /**
    * Copies from, replacing limit and both offsets.
    */
   public LayoutBox(LayoutBox from, int newRight, short newStart, short newEnd) {
      this.font = from.font;
      this.struckOut = from.struckOut;
      this.color = from.color;
      this.left = from.left;
      this.margin = from.margin;
      this.depth = from.depth;
      this.limit = newRight;
      this.startOffset = newStart;
      this.endOffset = newEnd;
   }

   public Font2 getFont() {
      return this.font;
   }

   public boolean isStruckOut() {
      return this.struckOut;
   }

   /**
    * Halves value and caps the result at limit. With limit 3, 10 gives 3 and 5 gives 2.
    */
   public int clampHalf(int value) {
      return value >> 1 > this.limit?this.limit:value >> 1;
   }

   public int getWidth() {
      return this.font.getHeight();
   }

   /**
    * The margin is applied inward on both sides: added on the left, subtracted on the right.
    */
   public int getLeft() {
      return this.font.getAscent() + this.margin;
   }

   public int getRight() {
      return this.font.getDescent() - this.margin;
   }

   public int getColor() {
      return this.color;
   }

   public int getLeftEdge() {
      return this.left;
   }

   public int getMargin() {
      return this.margin;
   }

   public short getStartOffset() {
      return this.startOffset;
   }

   public short getEndOffset() {
      return this.endOffset;
   }

   public int getDepth() {
      return this.depth;
   }
}
