/*
 * Lays out and draws a non-text element of type 1, 2, 3, 4 or 10. Type 1 takes its height from
 * defaultValue, has no descent, and draws as two offset horizontal lines in its own color. The
 * other types take the font's metrics and draw, to the left of the margin, a filled circle, an
 * outlined circle, a filled square or a number followed by a period. The constructor fixes width
 * through computeRealSize when maxValue is given, and only type 1 reports itself as anchored.
 */
package com.dalvilix.pagination;

import com.dalvilix.reader.mobi.parser.TextFormat;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;

class ImageElement extends LayoutElement {
  /**
   * Selects both the metrics chosen in the constructor and the branch taken in draw; other values
   * are only logged.
   */
  private final short type;
  private final int width;
  /**
   * Drawn only for type 10, and only when 0 or more.
   */
  private final int number;
  private final int color;

  ImageElement(
      short type,
      TextFormat descriptor,
      int number,
      int defaultValue,
      int maxValue,
      int color,
      int bookPosition
      ) {
    this.type = type;
    this.number = number;

    Log.logIf(8,
        this.type != 1 && this.type != 2 && this.type != 3 && this.type != 4 && this.type != 10,
        "type not supported for MobiImageElement");

    if (this.type == 1
    ) {
      this.setHeight(defaultValue);
      this.setDescentHeight(0);
      this.setBaselineHeight(this.getBaseline());
      // A non-positive color becomes a fixed default for type 1 and 0 for the other types.
      if (color <= 0
      ) {
        color = 8947848;
      }
      this.color = color;
    } else {
      this.setHeight(maxValue);
      this.setDescentHeight(descriptor.getFont().getDescent());
      this.setBaselineHeight(descriptor.getFont().getSize());
      if (color <= 0
      ) {
        color = 0;
      }
      this.color = color;
    }

    // The font descent becomes the baseline for every type, and it is the em base passed to
    // computeRealSize below.
    this.setBaseline(descriptor.getFont().getDescent());
    this.setDescriptor(descriptor);
    // maxValue -1 means no size was given, and width falls back to nine tenths of defaultValue,
    // e.g. 50 gives 45.
    if (maxValue != -1
    ) {
      // Here maxValue is the raw size, defaultValue its upper limit and the baseline the em base.
      this.width = computeRealSize(maxValue, defaultValue, this.getBaseline());
    } else {
      this.width = (9 * defaultValue) / 10;
    }

    this.setBookPosition(bookPosition);
  }

  @Override
  public void draw(Canvas2 context, int startX, int startY) {
    if (this.type == 1
    ) {
      int originalColor = context.getColor();
      context.setColor(this.color);
      // The lines sit half a baseline below the offset and are centred across height, e.g. height
      // 100 and width 60 give an indentation of 20.
      int horizontalOffset = this.getOffset() + (this.getBaseline() >> 1);
      int indentation = (this.getHeight() - this.width) >> 1;
      context.drawLine(startX + this.getMarginLeft() + indentation - 1,
          startY + horizontalOffset,
          startX + this.getMarginLeft() + indentation + this.width,
          startY + horizontalOffset);
      // The second line, one pixel right and down, uses the color blended with 0; the canvas color
      // is restored afterwards.
      context.setColor(PaintFactory.blend(this.color, 0));
      context.drawLine(startX + this.getMarginLeft() + indentation,
          startY + horizontalOffset + 1,
          startX + this.getMarginLeft() + indentation + this.width + 1,
          startY + horizontalOffset + 1);
      context.setColor(originalColor);
    } else {
      this.applyFont(context);
      // Bullets are a quarter of the baseline in size, half a baseline left of the margin, and
      // half the baseline height below the offset.
      int centerY = this.getOffset() + (this.getBaselineHeight() >> 1);
      int bulletSize = this.getBaseline() >> 2;
      if (this.type == 2
      ) {
        int x = startX + this.getMarginLeft() - (this.getBaseline() >> 1);
        context.fillArc(x, startY + centerY, bulletSize, bulletSize, 0, 360);
      } else if (this.type == 3
      ) {
        int x = startX + this.getMarginLeft() - (this.getBaseline() >> 1);
        context.drawArc(x, startY + centerY, bulletSize, bulletSize, 0, 360);
      } else if (this.type == 4
      ) {
        int x = startX + this.getMarginLeft() - (this.getBaseline() >> 1);
        context.fillRect(x, startY + centerY, bulletSize, bulletSize);
      } else if (this.type == 10
      ) {
        if (this.number >= 0
        ) {
          // currentFont was just set by applyFont, so the width is measured in this element's
          // font; the text ends a quarter baseline left of the margin, e.g. number 3 draws 3.
          // there.
          char[] chars = (this.number + ".").toCharArray();
          int textWidth = currentFont.measureChars(chars, 0, chars.length);
          int x =
              startX
                  + this.getMarginLeft()
                  - (this.getBaseline() >> 2)
                  - textWidth;
          context.drawChars(chars, 0, chars.length, x, startY + this.getOffset(), textWidth);
        }
      } else {
        Log.log(8,
            "type not supported");
      }
    }
  }

  @Override
  public boolean isAnchored() {
    return this.type == 1;
  }
}
