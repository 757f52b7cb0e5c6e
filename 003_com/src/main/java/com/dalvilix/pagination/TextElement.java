/*
 * A run of text on a line: it wraps the word in a new StyledText2, takes metrics from a
 * TextFormat, and stores the measured width in height, which draw passes as the width. A second
 * constructor builds padding from repeated spaces with no book position. A third splits an
 * element, leaving prev with the part that fits maxWidth and taking the rest.
 */
package com.dalvilix.pagination;

import com.dalvilix.reader.mobi.parser.StyledText2;
import com.dalvilix.reader.mobi.parser.TextFormat;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;

class TextElement extends LayoutElement {
  public final StyledText2 word;

  public TextElement(StyledText2 text, TextFormat descriptor, int bookPosition) {
    this.word = new StyledText2(text);
    this.setDescriptor(descriptor);
    this.setHeight(measureWord(this.word, descriptor.getFont()));
    this.setBaseline(descriptor.getBaseline());
    this.setBaselineHeight(descriptor.getBaselineHeight());
    this.setDescentHeight(descriptor.getDescentHeight());
    this.setBookPosition(bookPosition);
  }

  public TextElement(int repeat, TextFormat format) {
    char[] data = new char[repeat];
    for (int i = 0; i < repeat; ++i
    ) {
      data[i] = ' ';
    }
    this.word = new StyledText2(data);
    this.setDescriptor(format);
    // Width is charWidth times repeat, not a measured string; repeat 0 gives an empty run of width
    // 0.
    this.setHeight(format.getFont().charWidth() * repeat);
    this.setBaseline(format.getBaseline());
    this.setBaselineHeight(format.getBaselineHeight());
    this.setDescentHeight(format.getDescentHeight());
    this.setBookPosition(-1);
  }

  public TextElement(TextElement prev, int maxWidth) {
    // fitWord trims prev.word in place, so prev is remeasured only afterwards; measuring first
    // would keep its old width.
    this.word =
        this.fitWord(
            prev.word, maxWidth, prev.getDescriptor().getFont());
    prev.setHeight(measureWord(prev.word, prev.getDescriptor().getFont()));
    this.setDescriptor(prev.getDescriptor());
    this.setHeight(
        measureWord(this.word, this.getDescriptor().getFont()));
    this.setBaseline(prev.getBaseline());
    this.setBaselineHeight(prev.getBaselineHeight());
    this.setDescentHeight(prev.getDescentHeight());
    // The remainder keeps prev's book position.
    this.setBookPosition(prev.getBookPositionChecked());
  }

  @Override
  public boolean isTextRun() {
    return true;
  }

  @Override
  public boolean isAnchored() {
    return true;
  }

  @Override
  public void draw(Canvas2 context, int startX, int startY) {
    this.applyFont(context);
    context.drawChars(this.word.chars,
        this.word.offset,
        this.word.length,
        startX + this.getMarginLeft(),
        startY + this.getOffset(),
        this.getHeight());
  }

  public static int measureWord(StyledText2 word, Font2 font) {
    // Measures textLength() characters, while draw and fitWord use length.
    return font.measureChars(word.chars, word.offset, word.textLength());
  }

  @Override
  public String toString() {
    return this.word.toString();
  }

  // Shortens originalWord until it fits maxWidth and returns the cut-off remainder.
  public StyledText2 fitWord(StyledText2 originalWord, int maxWidth, Font2 font) {
    int initialSize = originalWord.length;

    // Drops one character at a time from the end, e.g. a 10-character word whose first 6 fit keeps
    // 6 and returns the last 4.
    while (originalWord.length > 0
        && font
        .measureChars(originalWord.chars, originalWord.offset, originalWord.length) > maxWidth
    ) {
      originalWord.length -= 1;
    }

    // One character is kept even when it does not fit, so a single-character word leaves an empty
    // remainder.
    if (originalWord.length < 1
    ) {
      originalWord.length = 1;
    }
    return new StyledText2(originalWord.chars,
        originalWord.offset + originalWord.length,
        initialSize - originalWord.length);
  }
}
