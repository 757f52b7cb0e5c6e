package com.dalvilix.pagination;

import com.dalvilix.reader.core.text.TextFormat;

/**
 * The Class BreakElement. 
 * This element is anchor point for line-breaking clear
 */
class BreakElement extends LayoutElement {
    public BookLink text;
	//dummy element is used to map book positions
	//to layout elements
	
	/**
	 * Sets the text.
	 * @param text        The text
	 * @param ds          Text descriptor
	 * @param bookPosition Integer for this displayable's offset in the book.
	 */
	public BreakElement(BookLink text, TextFormat ds, int bookPosition) {
		// A break takes no vertical space, so its baseline, ascent and descent are all zero.
		this.text = text;
		setDescriptor(ds);
		setBaseline(0);
		setBaselineHeight(0);
		setDescentHeight(0);
		setBookPosition(bookPosition);
	}
	
	/**
	 * Checks if is last element on line.
	 * @return true, if is last element on line
	 */
	@Override
	public boolean isLastOnLine() {
		// A break always ends the line it is placed on.
		return true;
	}
}
