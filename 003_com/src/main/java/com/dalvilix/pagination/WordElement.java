package com.dalvilix.pagination;

import com.dalvilix.reader.core.text.TextFormat;
import com.dalvilix.reader.core.text.StyledText2;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;

import java.util.Vector;

/**
 * The Class WordElement. A word built of one or more TextElement elements,
 * which can be cut in two at a given height.
 */
class WordElement extends LayoutElement {

	/** The list of text elements comprising this word. */
	private Vector elements = new Vector();
	/** The word text. */
	StyledText2 text;

	/**
	 * Instantiates a new word element.
	 * 
	 * @param element
	 *            the first text element of the word
	 */
	public WordElement(TextElement element) {
		// The word starts with one element, so its metrics are copied from that element through
		// applyElement(0).
		addElement(element);

	}

	/**
	 * Instantiates a new word element from the part of another word that
	 * lies after the given height; that part is removed from the other word.
	 * 
	 * @param from
	 *            the word to cut
	 * @param y
	 *            the height at which the word is cut
	 */
	public WordElement(WordElement from, int y) {
		// split this word element into two parts
		int offsetY = 0;
		boolean cut = false;
		int i = 0;
		// A source word with no elements is left unchanged and this word stays empty, with text
		// still null.
		if (from.elementAt(i) != null) {
			// go through all text elements
			for (; i < from.elementCount(); i++) {
				TextElement el = from.elementAt(i);
				offsetY += el.getHeight();
				if (cut == false) {
					if (offsetY >= y) {
						// copy cut part of this text element to new word
						int scaleCutter = el.getHeight() - (offsetY - y);
						TextElement cutter = new TextElement(el, scaleCutter);
						// The element really straddles the cut only when part of it lies below y;
						// if the cut falls exactly on its lower edge, the element stays whole in
						// the source word.
						if (el.getHeight() > scaleCutter) {
							// The first element is never removed here, so the source word keeps at
							// least one element and a valid descriptor.
							if (i != 0) {
								// element is taken out of the first word and
								// replaced in the new one
								StyledText2 secondPartText = new StyledText2(
										el.word);
								if (cutter.word.length > 0) {
									secondPartText.append(cutter.word);
								}
								TextElement secondPart = new TextElement(
										secondPartText, el.getDescriptor(),
										el.getBookPositionChecked());
								// Removing shifts later elements down by one, so the index is
								// stepped back to visit the next element.
								from.removeElement(i);
								i--;
								cutter = secondPart;
							}
						}
						if (cutter.word.length > 0) {
							addElement(cutter);
						}
						// Every element after the cut element moves entirely to the new word.
						cut = true;
					}
				} else {
					addElement(el);
					from.removeElement(i);
					i--;
				}
			}
		}
		// The source word's height, baseline and text were built from all of its elements and must
		// be rebuilt after removals.
		from.applyAllElements();
		Log.log(2, "Word cutted: 1st:" + from.toString() + " 2nd:"
				+ this.toString());
	}

	/**
	 * Instantiates a new word element.
	 * 
	 * @param toCopy
	 *            the text elements to copy
	 */
	public WordElement(Vector toCopy) {
		// An element that is not a TextElement stops the copy, and the elements added before it
		// are kept.
		try {
			for (int i = 0; i < toCopy.size(); i++) {
				TextElement el = (TextElement) toCopy.elementAt(i);
				addElement(el);
			}
		} catch (ClassCastException e) {
			Log.log(8,
					"Attempt of creation of WordElement with elements other than TextElement");
		}
	}

	/**
	 * Element count.
	 * 
	 * @return the number of text elements
	 */
	public int elementCount() {
		return elements.size();
	}

	/**
	 * Removes the element.
	 * 
	 * @param index
	 *            the index
	 */
	private void removeElement(int index) {
		if (index < elements.size()) {
			elements.removeElementAt(index);
		}
	}

	/**
	 * Applies the metrics of the element at the given index to this word.
	 * 
	 * @param i
	 *            the index
	 */
	private void applyElement(int i) {
		if (elements.size() > 0) {
			boolean change = false;
			// The index is not checked against the size, so callers must pass a valid index.
			TextElement el = (TextElement) elements.elementAt(i);
			setBookPosition(el.getBookPositionChecked());
			// Element 0 resets every metric and the text, so applying the elements in order from 0
			// rebuilds the word from scratch.
			if (i == 0) {
				setDescriptor(el.getDescriptor());
				super.setMarginLeft(el.getMarginLeft());
				super.setOffset(el.getOffset());
				setBaseline(el.getBaseline());
				setBaselineHeight(el.getBaselineHeight());
				setDescentHeight(el.getDescentHeight());
				setHeight(el.getHeight());
				text = new StyledText2(el.word);
			} else {
				// The heights are summed because the elements are stacked along the height.
				setHeight(getHeight() + el.getHeight());
				if (getBaseline() < el.getBaseline()) {
					setBaseline(el.getBaseline());
					change = true;
				}
				if (getBaselineHeight() < el.getBaselineHeight()) {
					setBaselineHeight(el.getBaselineHeight());
					change = true;
				}
				if (getDescentHeight() < el.getDescentHeight()) {
					setDescentHeight(el.getDescentHeight());
					change = true;
				}
				// The baseline is kept at no less than the ascent plus the descent.
				if (getBaseline() < getBaselineHeight() + getDescentHeight()) {
					setBaseline(getBaselineHeight() + getDescentHeight());
				}
				if (change) {
					super.setOffset(((TextElement) elements.elementAt(i))
							.getOffset());
				}
				text.append(el.word);
				// Elements that sit above the new baseline are shifted so that their baselines
				// line up with the word's baseline.
				for (int j = 0; j < elements.size(); j++) {
					TextElement elj = (TextElement) elements.elementAt(j);
					if (elj.getBaseline() < getBaseline()) {
						elj.setOffset(getOffset() + getBaselineHeight()
								- elj.getBaselineHeight());
					}
				}
			}
		}
	}

	/**
	 * Apply all elements.
	 */
	private void applyAllElements() {
		// change characteristics of this word when content is set
		for (int i = 0; i < elements.size(); i++) {
			applyElement(i);
		}
	}

	/**
	 * Element at.
	 * 
	 * @param index
	 *            the index
	 * @return the text element, or null if the index is out of range
	 */
	public TextElement elementAt(int index) {
		if (index >= 0 && index < elements.size()) {
			return (TextElement) elements.elementAt(index);
		} else {
			return null;
		}
	}

	/**
	 * Adds the element.
	 * 
	 * @param element
	 *            the text element to add
	 */
	public void addElement(TextElement element) {
		if (element != null) {
			elements.addElement(element);
			applyElement(elements.size() - 1);
		}
	}

	/**
	 * Checks if is block.
	 * 
	 * @return true, if is block
	 */
	@Override
	public boolean isBlock() {
		return true;
	}

	/**
	 * Checks if is anchored.
	 * 
	 * @return true, if is anchored
	 */
	@Override
	public boolean isAnchored() {
		return true;
	}

	/**
	 * Draw the word element.
	 * 
	 * @param context
	 *            the drawing context
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	@Override
	public void draw(Canvas2 context, int x, int y) {
		for (int i = 0; i < elements.size(); i++) {
			((TextElement) elements.elementAt(i)).draw(context, x, y);
		}
	}

	/**
	 * To string.
	 * 
	 * @return the word text
	 */
	@Override
	public String toString() {
		return ((text == null) ? "" : text.toString());
	}

	/**
	 * Sets the margin left.
	 * 
	 * @param marginLeft
	 *            the left margin
	 */
	@Override
	public void setMarginLeft(int marginLeft) {
		super.setMarginLeft(marginLeft);
		int addMargin = 0;
		for (int i = 0; i < elements.size(); i++) {
			// Each element starts where the previous one ends; for heights 4 and 6, the margins
			// are m, m+4 and m+10.
			if (i > 0) {
				addMargin += ((TextElement) elements.elementAt(i - 1))
						.getHeight();
			}
			((TextElement) elements.elementAt(i)).setMarginLeft(marginLeft
					+ addMargin);
		}
	}

	/**
	 * Sets the offset.
	 * 
	 * @param offset
	 *            the offset
	 */
	@Override
	public void setOffset(int offset) {
		// The delta must be taken before super.setOffset replaces the old offset.
		int addOffset = (offset - getOffset());
		int addMargin = 0;
		super.setOffset(offset);
		for (int i = 0; i < elements.size(); i++) {
			int currentOffset = ((TextElement) elements.elementAt(i))
					.getOffset();
			((TextElement) elements.elementAt(i)).setOffset(currentOffset
					+ addOffset);
		}
	}

	/**
	 * Advance the baseline.
	 * 
	 * @param maxAscentHeight
	 *            Maximum height of element above baseline
	 * @param lineOffset
	 *            the line offset
	 * @param lineHeight
	 *            the line height
	 */
	@Override
	public void advanceBaseline(int maxAscentHeight, int lineOffset,
			int lineHeight) {
		// Only a word whose baseline is below the line height is shifted, by the difference
		// between the line's ascent and its own.
		if (getBaseline() < lineHeight) {
			// shift down
			int shiftY = maxAscentHeight - getBaselineHeight();
			setOffset(getOffset() + shiftY);
		}
	}

	/**
	 * Gets the style of element at given position.
	 * 
	 * @param position
	 *            the position
	 * @return the text format
	 */
	public TextFormat styleAt(int position) {
		TextFormat ds = null;
		// The position counts characters from 1, so position p refers to character p-1; the result
		// is null outside 1..length.
		if (position > 0 && position <= text.length) {
			int pos = 0;
			int i = 0;
			do {
				pos += ((TextElement) elements.elementAt(i)).word.length;
				i++;
			} while (i < elements.size() && pos < position);
			// The loop stops at the first element whose cumulative length reaches the position.
			ds = ((TextElement) elements.elementAt(i - 1)).getDescriptor();
		}
		return ds;
	}

	/**
	 * Last style.
	 * 
	 * @return the text format
	 */
	public TextFormat lastStyle() {
		TextFormat ds = null;
		// The text is null on a word with no elements, so this throws in that case.
		if (text.length > 0) {
			ds = styleAt(text.length);
		}
		return ds;
	}

	/**
	 * Offset of the last element.
	 * 
	 * @return the offset of the last element, or 0 if there is none
	 */
	public int lastElementX() {
		int x = 0;
		if (elements.size() > 0) {
			x = ((TextElement) elements.lastElement()).getOffset();
		}
		return x;
	}

	/** @return the book position for LayoutElement's first element */
	@Override
	public int getBookPosition() {
		int bookPos = 0;
		if (elements.size() > 0) {
			bookPos = ((TextElement) elements.firstElement())
					.getBookPosition();
		}
		return bookPos;
	}

	/**
	 * Gets the width of text between local bound.
	 * 
	 * @param iMin
	 *            lower local bound
	 * @param iMax
	 *            higher bound
	 * @return text width
	 */
	public int widthBetween(int iMin, int iMax) {
		int offset = 0;
		int posit = 0;
		int itemStart = 0;
		// An invalid lower bound is treated as 0 instead of failing, and the upper bound is
		// clamped to the text length.
		if (iMin < 0 || iMin > iMax || iMin > text.length) {
			iMin = 0;
		}
		if (iMax > text.length) {
			iMax = text.length;
		}
		// The loop also stops once the elements checked cover iMax, because later elements add no
		// width.
		for (int i = 0; i < elements.size() && posit < iMax + 1; i++) {
			TextElement el = (TextElement) elements.elementAt(i);
			posit += el.toString().length();
			StyledText2 text = null;
			// The range starts inside this element, so its leading part is cut off.
			if (posit > iMin && iMin >= itemStart) {
				if (posit > iMax) {
					text = new StyledText2(el.word);
					text.cutRange(iMin - itemStart, iMax - itemStart);
				} else {
					text = new StyledText2(el.word);
					text.cutFrom(iMin - itemStart);
				}
			} else {
				if (posit > iMax) {
					text = new StyledText2(el.word);
					text.cutRange(0, iMax - itemStart);
				} else {
					if (posit <= iMax && posit > iMin) {
						text = el.word;
					} else {
						// An element outside the range contributes the width of empty text.
						text = new StyledText2(0);
					}
				}
			}
			offset += TextElement.measureWord(text, el.getDescriptor()
					.getFont());
			// itemStart keeps the start index of the next element within the word.
			itemStart += el.toString().length();
		}
		return offset;
	}

}
