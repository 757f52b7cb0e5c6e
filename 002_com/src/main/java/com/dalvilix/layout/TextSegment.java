package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TextBuffer;

/**
 * A run of text on a line. It reports itself as a text run and a spacer.
 */
class TextSegment extends LayoutElement
{
  public final TextBuffer text;

  public TextSegment(TextBuffer text, LayoutBox styleInfo, int bookPosition)
  {
    this.text = new TextBuffer(text);
    setStyleInfo(styleInfo);
    setWidth(measure(this.text, styleInfo.getFont()));
    setHeight(styleInfo.getHeight());
    setBaseline(styleInfo.getBaseline());
    setDescent(styleInfo.getDescent());
    setBookPosition(bookPosition);
  }

  /**
   * Builds a blank segment of count spaces. Its width is the font's space width times count,
   * and its book position is -1.
   */
  public TextSegment(int count, LayoutBox styleInfo)
  {
    char[] s = new char[count];
    for (int i = 0; i < count; i++) {
      s[i] = ' ';
    }
    this.text = new TextBuffer(s);
    setStyleInfo(styleInfo);
    setWidth(styleInfo.getFont().getSpaceWidth() * count);
    setHeight(styleInfo.getHeight());
    setBaseline(styleInfo.getBaseline());
    setDescent(styleInfo.getDescent());
    setBookPosition(-1);
  }

  /**
   * Splits source. fitSegment shortens source.text in place to fit fillWidth, and this segment
   * takes the cut-off rest. Source width must be measured again only after that cut.
   */
  public TextSegment(TextSegment source, int fillWidth)
  {
    this.text = fitSegment(source.text, fillWidth, source.getStyleInfo().getFont());
    source.setWidth(measure(source.text, source.getStyleInfo().getFont()));
    setStyleInfo(source.getStyleInfo());
    setWidth(measure(this.text, getStyleInfo().getFont()));
    setHeight(source.getHeight());
    setBaseline(source.getBaseline());
    setDescent(source.getDescent());
    setBookPosition(source.getBookPositionChecked());
  }

  @Override
  public boolean isTextRun()
  {
    return true;
  }

  @Override
  public boolean isSpacer() {
    return true;
  }

  @Override
  public void draw(Canvas2 g, int xPlace, int ypos)
  {
    emitFont(g);
    // Draws offset by the element's x and y.
    g.drawChars(this.text.chars, this.text.start, this.text.length, 
      xPlace + getX(), ypos + getY(), getWidth());
  }

  public static int measure(TextBuffer text, Font2 metrics) {
    return metrics.measureChars(text.chars, text.start, text.getLength());
  }

  @Override
  public String toString() {
    return this.text.toString();
  }

  // Shortens the given text until it fits maxWidth and returns the cut-off remainder.
  public TextBuffer fitSegment(TextBuffer text, int maxWidth, Font2 font)
  {
    // Drops characters from the end of the passed buffer, changing its length, until it fits.
    // Example: 10 chars of which 6 fit leaves length 6 and returns start+6 with length 4.
    int oldLen = text.length;
    while (text.length > 0) {
      int width = font.measureChars(text.chars, text.start, text.length);
      if (width <= maxWidth) {
        break;
      }
      text.length -= 1;
    }

    // At least one character is always kept, even if it is too wide, so the remainder never holds
    // the whole text. If everything fits, the remainder is empty.
    if (text.length < 1) {
      text.length = 1;
    }
    return new TextBuffer(text.chars, text.start + 
      text.length, oldLen - text.length);
  }
}
