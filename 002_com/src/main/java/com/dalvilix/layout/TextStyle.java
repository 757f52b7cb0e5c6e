/*
 * Holds text display settings. Name, font size, size, spacing and weight change through setters,
 * while visibility, the colours, bold, italic and alignment keep their constructor or initializer
 * values, since no method in the class changes them.
 */
package com.dalvilix.layout;

public class TextStyle
{
  private String name = null;
  /**
   * This is -1 until setFontSize is called.
   */
  private int fontSize = -1;
  private boolean visible;
  /**
   * Size 8, spacing 4 and weight 1 hold until their setters are called.
   */
  private int size = 8;
  private int spacing = 4;
  private int weight = 1;
  private int foreground;
  private int background;
  private int highlight;
  private boolean bold;
  private boolean italic;
  private int highlightColor;
  /**
   * Alignment is readable only inside the package.
   */
  private int alignment = 4;

  public TextStyle()
  {
    // Foreground 0, background 255 and highlight 16777215 are fixed for every instance, as no
    // setter exists.
    this.foreground = 0;
    this.background = 255;
    this.highlight = 16777215;

    // Bold and italic start true and visibility false, and they stay so.
    this.bold = true;
    this.italic = true;
    this.visible = false;

    this.highlightColor = 16776960;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final int getFontSize() {
    return this.fontSize;
  }

  public final void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public final int getSize() {
    return this.size;
  }

  public final void setSize(int size) {
    this.size = size;
  }

  public final int getSpacing() {
    return this.spacing;
  }

  public final void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public final int getWeight() {
    return this.weight;
  }

  public final void setWeight(int weight) {
    this.weight = weight;
  }

  public final int getForeground() {
    return this.foreground;
  }

  public final int getBackground() {
    return this.background;
  }

  public final int getHighlight() {
    return this.highlight;
  }

  public final boolean isBold() {
    return this.bold;
  }

  public final boolean isItalic() {
    return this.italic;
  }

  public final int getHighlightColor() {
    return this.highlightColor;
  }

  final int getAlignment() {
    return this.alignment;
  }
}
