/*
 * A TextElement constructed as its parent does, whose toString is empty regardless of buffer
 * contents.
 */
package com.zalratec.core.layout;

import com.zalratec.text.Style;
import com.zalratec.text.TextBuffer;

public class SpacerElement extends TextElement {
	
	public SpacerElement(TextBuffer buffer, Style style, int width) {
		super(buffer, style, width);
	}
	
	@Override
	public String toString() {
		return "";
	}
}
