/*
 * Holds the immutable drawing attributes of a run of text: font, strike-out, colour, a left value,
 * baseline shift, an indent cap, start and end offsets, and a depth. Each copy constructor takes
 * an existing box and replaces one group of fields, so a variant is a new box rather than a change
 * to an old one. Metrics come from the stored font, which the constructors taking a font check for
 * null.
 */
package com.dalvilix.search;

import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.common.util.logging.Log;

public class LayoutBox {
   private final Font2 font;
   private final boolean struckOut;
   private final int color;
   /**
    * Filled from the bulletYOffset parameter and returned by getLeftEdge.
    */
   private final int left;
   private final int baselineShift;
   private final int indent;
   private final short startOffset;
   private final short endOffset;
   /**
    * Filled from the charIndex parameter and returned by getDepth.
    */
   private final int depth;

   public LayoutBox(Font2 font, boolean struckOut, int color, int bulletYOffset, int baselineShift, int indent, int charIndex) {
      this.font = font;
      Log.check(8, font == null, "must not be");
      this.struckOut = struckOut;
      this.color = color;
      this.left = bulletYOffset;
      this.baselineShift = baselineShift;
      this.indent = indent;
      // A new box starts with offsets 0 and 1; only the offsets copy constructor sets other
      // values.
      this.startOffset = 0;
      this.endOffset = 1;
      this.depth = charIndex;
   }

   /**
    * Copies every field of from except the font.
    */
   public LayoutBox(LayoutBox from, Font2 font) {
      this.font = font;
      Log.check(8, font == null, "must not be");
      this.struckOut = from.struckOut;
      this.color = from.color;
      this.left = from.left;
      this.baselineShift = from.baselineShift;
      this.indent = from.indent;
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
      this.baselineShift = from.baselineShift;
      this.indent = from.indent;
      this.startOffset = from.startOffset;
      this.endOffset = from.endOffset;
      this.depth = from.depth;
   }

   /**
    * Copies from, replacing struckOut and baselineShift.
    */
   public LayoutBox(LayoutBox from, boolean struckOut, int baselineShift) {
      this.font = from.font;
      this.struckOut = struckOut;
      this.color = from.color;
      this.left = from.left;
      this.baselineShift = baselineShift;
      this.indent = from.indent;
      this.startOffset = from.startOffset;
      this.endOffset = from.endOffset;
      this.depth = from.depth;
   }

   /**
    * Copies from, replacing indent and both offsets.
    */
   public LayoutBox(LayoutBox from, int indent, short newStart, short newEnd) {
      this.font = from.font;
      this.struckOut = from.struckOut;
      this.color = from.color;
      this.left = from.left;
      this.baselineShift = from.baselineShift;
      this.depth = from.depth;
      this.indent = indent;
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
    * Halves value and caps the result at indent. With indent 3, 10 gives 3 and 5 gives 2.
    */
   public int clampHalf(int value) {
      return value >> 1 > this.indent?this.indent:value >> 1;
   }

   /**
    * Height comes from the font alone and ignores baselineShift.
    */
   public int getHeight() {
      return this.font.getHeight();
   }

   /**
    * The baseline shift raises the text: it is added to the ascent and taken from the descent.
    */
   public int getBaseline() {
      return this.font.getAscent() + this.baselineShift;
   }

   /**
    * For example, ascent 10, descent 3 and a shift of 2 give a baseline of 12 and a descent of 1.
    */
   public int getDescent() {
      return this.font.getDescent() - this.baselineShift;
   }

   public int getColor() {
      return this.color;
   }

   public int getLeftEdge() {
      return this.left;
   }

   public int getBaselineShift() {
      return this.baselineShift;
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
