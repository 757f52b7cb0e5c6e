/*
 * Base for elements placed on a laid-out line: it stores position and size metrics, the TextFormat
 * that styles the element and the book position it came from. Subclasses override the is...
 * queries, draw and getContentWidth. The static currentFont and currentFontId are shared by every
 * element and cache what applyFont last set on a canvas, so repeated setColor and setFont calls
 * are skipped. resetFontCache clears that cache, after which the next applyFont sets both again.
 */
package com.dalvilix.pagination;

import com.dalvilix.reader.mobi.parser.TextFormat;
import com.dalvilix.reader.mobi.parser.style.SizeFlags;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;

abstract class LayoutElement {
  static Font2 currentFont = null;
  /**
   * Holds the last color applied, compared against descriptor.getColor().
   */
  static int currentFontId = -1;
  private int marginLeft = 0;
  /**
   * Vertical offset used when drawing; advanceBaseline adds to it.
   */
  private int offset = 0;
  /**
   * Both subclasses store a horizontal size here: TextElement the measured word width,
   * ImageElement the span its type 1 lines are centred in.
   */
  private int height = 0;
  private int baseline = 0;
  private TextFormat descriptor;
  private int descentHeight = 0;
  private int baselineHeight = 0;
  /**
   * -1 means no book position, as for padding made by TextElement; the getters log on negatives.
   */
  private int bookPosition = -1;

  static void resetFontCache() {
    currentFont = null;
    currentFontId = -1;
  }

  public boolean isSpacer() {
    return false;
  }

  public boolean isLastOnLine() {
    return false;
  }

  public boolean isTextRun() {
    return false;
  }

  public boolean isBlock() {
    return false;
  }

  public boolean isNewPage() {
    return false;
  }

  public boolean isAnchored() {
    return false;
  }

  public boolean isLineBreak() {
    return false;
  }

  public int getContentWidth() {
    return 0;
  }

  public void advanceBaseline(
          int lineBaselineHeight, int lineDescentHeight, int offsetTalier) {
    Log.logIf(8,
        this.descentHeight > lineDescentHeight && !this.isSpacer(),
        " descentHeigth > currentDescentLineHeight");
    Log.logIf(8,
        this.baselineHeight > lineBaselineHeight && !this.isSpacer(),
        "baseLineHeigth > currentBaselineHeight");
    Log.logIf(8,
        this.baseline > offsetTalier && !this.isSpacer(),
        "baseLineHeigth > currentBaselineHeight");
    if (this.baseline < offsetTalier
    ) {
      this.offset += lineBaselineHeight - this.baselineHeight;
    }
  }

  /**
   * Color is also set when no font is cached, so the first call after resetFontCache sets both
   * color and font.
   */
  public void applyFont(Canvas2 context) {
    if (currentFontId != descriptor.getColor()
        || currentFont == null
    ) {
      currentFontId = descriptor.getColor();
      context.setColor(currentFontId);
    }
    // The comparison is by reference, so an equal but distinct Font2 object is set again.
    if (currentFont != descriptor.getFont()
    ) {
      currentFont = descriptor.getFont();
      context.setFont(currentFont);
    }
  }

  public void draw(Canvas2 context, int baseX, int baseY) {
  }

  public int getBookPosition() {
    Log.logIf(8,
        this.bookPosition < 0,
        "wrong bookPosition:" + this.bookPosition);
    return this.bookPosition;
  }

  public int getBookPositionChecked() {
    Log.logIf(8,
        this.bookPosition < 0,
        "wrong bookPosition:" + this.bookPosition);
    return this.bookPosition;
  }

  // Resolves a size that is absolute, a multiple of baseValue or a percentage of maxValue.
  static int computeRealSize(int rawValue, int maxValue, int baseValue) {
    int factor;
    // Sets RELATIVE and SIGNED on the value when NEGATIVE is set and clears them otherwise; the
    // arithmetic uses converted, while the flag tests read rawValue.
    int converted =
        (rawValue & SizeFlags.NEGATIVE) != 0
            ? rawValue | SizeFlags.RELATIVE | SizeFlags.SIGNED
            : rawValue & (~SizeFlags.RELATIVE) & (~SizeFlags.SIGNED);
    if ((rawValue & SizeFlags.RELATIVE) == 0) {
      factor = converted;
    } else if ((rawValue & SizeFlags.EM) == SizeFlags.EM) {
      factor = converted * baseValue;
    } else {
      if ((rawValue & SizeFlags.PERCENT)
          == SizeFlags.PERCENT) {
        // Percentages are clamped to -90..90, e.g. 150 with maxValue 200 gives 180, not 300.
        if (converted < -90
        ) {
          Log.log(4, "strange2 (getRealSize)");
          factor = (-90 * maxValue) / 100;
        } else if (converted > 90
        ) {
          Log.log(4, "strange3 (getRealSize)");
          factor = (90 * maxValue) / 100;
        } else {
          factor = (converted * maxValue) / 100;
        }
      } else {
        Log.log(8, "must not be");
        factor = converted;
      }
    }
    // Any result above maxValue becomes 70 percent of it, e.g. an absolute 500 with maxValue 200
    // gives 140; negative results are not raised.
    if (factor > maxValue) {
      factor = (maxValue * 70) / 100;
    }
    return factor;
  }

  public int getMarginLeft() {
    return this.marginLeft;
  }

  public void setMarginLeft(int margin) {
    this.marginLeft = margin;
  }

  public int getOffset() {
    return this.offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getHeight() {
    return this.height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getBaseline() {
    return this.baseline;
  }

  public void setBaseline(int baseline) {
    this.baseline = baseline;
  }

  public TextFormat getDescriptor() {
    return this.descriptor;
  }

  public void setDescriptor(TextFormat descriptor) {
    this.descriptor = descriptor;
  }

  public int getDescentHeight() {
    return this.descentHeight;
  }

  public void setDescentHeight(int descentHeight) {
    this.descentHeight = descentHeight;
  }

  public int getBaselineHeight() {
    return this.baselineHeight;
  }

  protected void setBaselineHeight(int baselineHeight) {
    this.baselineHeight = baselineHeight;
  }

  protected void setBookPosition(int position) {
    this.bookPosition = position;
  }
}
