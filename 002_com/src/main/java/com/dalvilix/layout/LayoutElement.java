/*
 * Base for laid-out elements: it holds position, size, baseline, descent, a style box and a book
 * position, and its type queries return false and draw does nothing unless a subclass overrides
 * them. The static lastFont and lastColor are shared by every element and remember what was last
 * sent to a canvas, so emitFont skips repeated setColor and setFont calls, and resetSharedState
 * clears them. computeRealSize turns an encoded style value into a size relative to a parent size.
 */
package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.reader.content.search.style.StyleState;

abstract class LayoutElement
{
  private int x = 0;

  private int y = 0;

  private int width = 0;

  private int height = 0;

  private LayoutBox styleInfo = null;

  private int descent = 0;

  private int baseline = 0;

  /**
   * -1 means not yet set; both getters log when it is negative but still return it.
   */
  private int bookPosition = -1;

  static Font2 lastFont = null;

  static int lastColor = -1;

  /**
   * After this, the next emitFont sends both colour and font whatever their values.
   */
  static void resetSharedState()
  {
    lastFont = null;
    lastColor = -1;
  }

  public boolean isBreakable() {
    return false;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean isTextRun() {
    return false;
  }

  public boolean isWord() {
    return false;
  }

  public boolean isImage() {
    return false;
  }

  public boolean isSpacer() {
    return false;
  }

  public boolean isTable() {
    return false;
  }

  public int getDisplayMode() {
    return 0;
  }

  /**
   * Logs when the element exceeds the line metrics, unless it is breakable. When it is shorter
   * than lineHeight, it adds the gap between the line baseline and its own to y. Each call adds
   * again.
   */
  public void checkLayout(int currentBaselineHeight, int currentDescentLineHeight, int lineHeight)
  {
    Log.logIf(8, this.descent > currentDescentLineHeight && !isBreakable(), " descentHeigth > currentDescentLineHeight");
    Log.logIf(8, this.baseline > currentBaselineHeight && !isBreakable(), "baseLineHeigth > currentBaselineHeight");
    Log.logIf(8, this.height > lineHeight && !isBreakable(), "baseLineHeigth > currentBaselineHeight");

    if (this.height < lineHeight)
      this.y += currentBaselineHeight - this.baseline;
  }

  public void emitFont(Canvas2 g) {
    // A null lastFont forces the colour to be sent even if it is unchanged.
    if ((lastColor != this.styleInfo.getColor()) || (lastFont == null)) {
      lastColor = this.styleInfo.getColor();
      g.setColor(lastColor);
    }

    // Compares font references, so only a different Font2 object triggers setFont.
    if (lastFont != this.styleInfo.getFont()) {
      lastFont = this.styleInfo.getFont();
      g.setFont(lastFont);
    }
  }

  public void draw(Canvas2 g, int xPlace, int ypos)
  {
  }

  public int getBookPosition() {
    Log.logIf(8, this.bookPosition < 0, "wrong bookPosition:" + this.bookPosition);
    return this.bookPosition;
  }

  public int getBookPositionChecked() {
    Log.logIf(8, this.bookPosition < 0, "wrong bookPosition:" + this.bookPosition);
    return this.bookPosition;
  }

  /**
   * With no FLAG_MASK bits the value is absolute, with all FLAG_LOW bits it is multiplied by
   * fontSizeFactor, and with all FLAG_MID bits it is a percentage of parentSize clamped to
   * -90..90; value 50 with parentSize 200 gives 100.
   */
  static int computeRealSize(int propertyValue, int parentSize, int fontSizeFactor)
  {
    int result = 0;
    int value;
    // sign-extend the stored value into the flag bits
    if ((propertyValue & StyleState.SIGN_BIT) != 0)
      value = propertyValue | StyleState.FLAG_MASK | StyleState.FLAG_HIGH;
    else {
      value = propertyValue & ~(StyleState.FLAG_MASK | StyleState.FLAG_HIGH);
    }

    // The flag tests use the raw propertyValue, not the sign-extended value.
    if ((propertyValue & StyleState.FLAG_MASK) == 0)
    {
      result = value;
    }
    else {
      if ((propertyValue & StyleState.FLAG_LOW) == StyleState.FLAG_LOW)
      {
        result = value * fontSizeFactor;
      }
      else if ((propertyValue & StyleState.FLAG_MID) == StyleState.FLAG_MID)
      {
        // Out-of-range percentages are clamped, so value 120 with parentSize 200 gives 180.
        if (value < -90) {
          Log.log(4, "strange2 (getRealSize)");
          result = -90 * parentSize / 100;
        }
        else if (value > 90) {
          Log.log(4, "strange3 (getRealSize)");
          result = 90 * parentSize / 100;
        }
        else {
          result = value * parentSize / 100;
        }
      } else {
        Log.log(8, "must not be");
        result = value;
      }

    }

    // Any result above parentSize becomes 70 percent of it; value 3 times a factor of 100 against
    // parentSize 200 gives 300, which becomes 140.
    if (result > parentSize) {
      result = 70 * parentSize / 100;
    }

    return result;
  }

  public int getX()
  {
    return this.x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return this.y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getWidth() {
    return this.width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return this.height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public LayoutBox getStyleInfo() {
    return this.styleInfo;
  }

  public void setStyleInfo(LayoutBox styleInfo) {
    this.styleInfo = styleInfo;
  }

  public int getDescent() {
    return this.descent;
  }

  public void setDescent(int descent) {
    this.descent = descent;
  }

  public int getBaseline() {
    return this.baseline;
  }

  protected void setBaseline(int baseline) {
    this.baseline = baseline;
  }

  protected void setBookPosition(int bookPosition) {
    this.bookPosition = bookPosition;
  }
}
