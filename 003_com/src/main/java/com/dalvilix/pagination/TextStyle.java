package com.dalvilix.pagination;

/**
 * The Class TextStyle. Defines common style for multiple text elements
 * 
 */
public class TextStyle {
	/** The font name. */
	private String fontName = null;
	/** The line limit. */
	private int lineLimit = -1;

	/** The underlined. */
	private boolean underlined;
	/** The font size. */
	private int fontSize = 8;
	/** The spacing. */
	private int spacing = 4;
	/** The indent. */
	private int indent = 1;
	/** The margin left. */
	private int marginLeft;
	/** The opacity. */
	private int opacity;
	/** The color. */
	private int color;
	/** The visible. */
	private boolean visible;
	/** The enabled. */
	private boolean enabled;
	/** The highlight color. */
	private int highlightColor;
	/** The padding. */
	private int padding = 4;

	/**
	 * Instantiates a new text style.
	 */
	public TextStyle() {
		// Defaults: fully opaque white text, visible and enabled, with a yellow highlight.
		super();
		marginLeft = 0;
		opacity = 255;
		color = 0xffffff;
		visible = true;
		enabled = true;
		underlined = false;
		highlightColor = 0xffff00;
	}

	/**
	 * Gets the font name.
	 * 
	 * @return the font name
	 */
	public final String getFontName() {
		return fontName;
	}

	/**
	 * Sets the font name.
	 * 
	 * @param fontName
	 *            the new font name
	 */
	public final void setFontName(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * Gets the line limit.
	 * 
	 * @return the line limit
	 */
	public final int getLineLimit() {
		return lineLimit;
	}

	/**
	 * Sets the line limit.
	 * 
	 * @param lineLimit
	 *            the new line limit
	 */
	public final void setLineLimit(int lineLimit) {
		this.lineLimit = lineLimit;
	}

	/**
	 * Checks if is underlined.
	 * 
	 * @return true, if is underlined
	 */
	public final boolean isUnderlined() {
		return underlined;
	}

	/**
	 * Gets the font size.
	 * 
	 * @return the font size
	 */
	public final int getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the font size.
	 * 
	 * @param fontSize
	 *            the new font size
	 */
	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Gets the spacing.
	 * 
	 * @return the spacing
	 */
	public final int getSpacing() {
		return spacing;
	}

	/**
	 * Sets the spacing.
	 * 
	 * @param spacing
	 *            the new spacing
	 */
	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Gets the indent.
	 * 
	 * @return the indent
	 */
	public final int getIndent() {
		return indent;
	}

	/**
	 * Sets the indent.
	 * 
	 * @param indent
	 *            the new indent
	 */
	public final void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * Gets the left margin.
	 * 
	 * @return the margin left
	 */
	public final int getMarginLeft() {
		return marginLeft;
	}

	/**
	 * Gets the opacity.
	 * 
	 * @return the opacity
	 */
	public final int getOpacity() {
		return opacity;
	}

	/**
	 * Gets the color.
	 * 
	 * @return the color
	 */
	public final int getColor() {
		return color;
	}

	/**
	 * Set text color.
	 * 
	 * @param color
	 *            the new color
	 */
	public final void setColor(int color) {
		this.color = color;
	}

	/**
	 * Checks if is visible.
	 * 
	 * @return true, if is visible
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Checks if is enabled.
	 * 
	 * @return true, if is enabled
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Gets the highlight color.
	 * 
	 * @return the highlight color
	 */
	public final int getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Gets the padding.
	 * 
	 * @return the padding
	 */
	final int getPadding() {
		return padding;
	}

}
