/*
 * Builds one word out of consecutive TextElements that may differ in style, keeping the word's box
 * and text in step with its parts. Each addElement call runs layoutElement on the new index, which
 * widens the word, keeps the largest height, ascent and descent, appends the text and moves
 * shorter parts onto a shared baseline. setX and setY move the parts with the word. The splitting
 * constructor moves the parts beyond a width offset out of another word into this one and rebuilds
 * that word with relayout.
 */
package com.zalratec.core.layout;

import com.amazon.imaging.Canvas2;
import com.dalvilix.common.util.logging.Log;
import com.zalratec.text.Style;
import com.zalratec.text.TextBuffer;

import java.util.Vector;

class WordElement extends LayoutElement {
	
	/**
	 * This is a composite of a vector of smaller TextElement
	 * 
	 */
	private Vector elements = new Vector();
	
	/**
	 * Concatenation of the parts' text, rebuilt whenever layoutElement runs for index 0; null
	 * until then.
	 */
	TextBuffer text;
	
	/**
	 * Cut the word from a start offset
	 * 
	 * This will leave the first part in the given word, and build
	 * this word from the offset
	 * 
	 * @param offset
	 */
	public WordElement(WordElement word, int offset) {
		boolean found = false;
		int currentOffset = 0;
		int i = 0;
		
		// try to split
		if ( word.getElement(i) != null ) {
			for ( i = 0 ; i < word.getElementCount() ; i++ ) {
				TextElement te = word.getElement(i);
				currentOffset += te.getWidth();
				
				// offset is measured against running element widths: with widths 30, 40, 50 and
				// offset 50, the split lands in the second part with lengthDiff 20 and
				// firstPartLength 20.
				if ( !found && currentOffset >= offset ) {
					found = true;
					
					int lengthDiff = currentOffset - offset;
					int firstPartLength = te.getWidth() - lengthDiff;

					TextElement first  = new TextElement(te, firstPartLength);
					
					// When the split falls inside a part other than the first, the source loses
					// that part and this word gets a new element built from its text plus first's
					// text.
					if ( te.getWidth() > firstPartLength && i != 0) {
						TextBuffer text = new TextBuffer(te.text);
						
						if ( first.text.length > 0 ) {
							text.append(first.text);
						}

						first = new TextElement(text, te.getStyle(), te.getPosition());
						word.removeElement(i);
						// Stepping i back after a removal keeps the loop on the part that slid
						// into slot i.
						i--;
					}
					
					if ( first.text.length > 0 ) {
						addElement(first);
					}
				} else if ( found ){
					addElement(te);
					word.removeElement(i);
					i--;
				}
			}
		}
		// Recomputes the source's size and text from its remaining parts.
		word.relayout();
		
		Log.log(2, "Word cutted: 1st:" + word.toString() + " 2nd:" + this.toString());
	}
	
	/**
	 * Create word from an array of elements
	 * 
	 * @param elements
	 */
	public WordElement(Vector elements) {
		try {
			int i;
			
			for ( i = 0 ; i < elements.size() ; i++ ) {
				addElement((TextElement) elements.elementAt(i));
			}
		} catch ( ClassCastException e) {
			Log.log(8, "Attempt of creation of WordElement with elements other than TextElement");
		}
	}
	
	/**
	 * Create word from a unique element 
	 * @param e
	 */
	public WordElement(TextElement e) {
		addElement(e);
	}
	
	public int getElementCount() {
		return elements.size();
	}
	
	/**
	 * Remove the i'th element if index in range
	 * @param i
	 */
	private void removeElement(int i) {
		if ( i < elements.size() ) {
			elements.removeElementAt(i);
		}
	}
	
	/**
	 * Set new layout for item i
	 * 
	 * this method is to be called each time an element is being added
	 * 
	 * @param i
	 */
	private void layoutElement(int i) {
		
		// Must run once per index after index 0 has reset the totals, since each later call adds
		// its part's width and text again.
		if ( elements.size() > 0 ) {
			boolean heightChanged = false;
		
			TextElement te = (TextElement) elements.elementAt(i);
			
			super.setPosition(te.getPosition());
			
			if ( i == 0 ) {
				super.setStyle(te.getStyle());
				super.setX(te.getX());
				super.setY(te.getY());
				super.setHeight(te.getHeight());
				super.setAscent(te.getAscent());
				super.setDescent(te.getDescent());
				super.setWidth(te.getWidth());
				
				text = new TextBuffer(te.text);
			} else {
				// update length
				super.setWidth(getWidth() + te.getWidth());
				
				if ( getHeight() < te.getHeight() ) {
					super.setHeight(te.getHeight());
					heightChanged = true;
				}
				
				if ( getAscent() < te.getAscent() ) {
					super.setAscent(te.getAscent());
					heightChanged = true;
				}
				
				if ( getDescent() < te.getDescent() ) {
					super.setDescent(te.getDescent());
					heightChanged = true;
				}
				
				// Height never ends below ascent plus descent: ascent 20 and descent 8 raise a
				// height of 24 to 28.
				if ( getHeight() < getAscent() + getDescent() ) {
					super.setHeight(getAscent() + getDescent());
				}
				
				if ( heightChanged ) {
					super.setY(((TextElement) elements.elementAt(i)).getY());
				}
				
				this.text.append(te.text);
				
				//update baseline
				for ( int j = 0 ; j < elements.size() ; j++ ) {
					TextElement te2 = (TextElement) elements.elementAt(j);
					
					if ( te2.getHeight() < getHeight() ) {
						int v = (getY() + getAscent() - te2.getAscent());
						te2.setY(v);
					}
				}
			}
		}
	}	

	/**
	 * Do a relayout of the word
	 *
	 */
	private void relayout() {
		int i;
		
		for ( i = 0 ; i < elements.size() ; i++ ) {
			layoutElement(i);
		}
	}
	
	/**
	 * Get element at index i, or null if index out of range
	 * @param i
	 * @return
	 */
	public TextElement getElement(int i) {
		TextElement te = null;
		
		if ( i >= 0 && i < elements.size() ) {
			te = (TextElement) elements.elementAt(i);
		}
		
		return te;
	}
	
	/**
	 * Add an element to end of word
	 * @param te
	 */
	public void addElement(TextElement te) {
		
		if ( te != null ) {
			elements.addElement(te);
			layoutElement(elements.size()-1);
		}
	}
	
	@Override
	public boolean isTextual() {
		return true;
    }
	
	/**
	 * Draw the word
	 */
	@Override
	public void draw(Canvas2 canvas, int x, int y) {
		int i;
		
		for ( i = 0 ; i < elements.size() ; i++ ) {
			((TextElement) elements.elementAt(i)).draw(canvas,x,y);
		}		
	}

	@Override
	public boolean isWord() {
		return true;
	}
	
	/**
	 * Get word string
	 */
	@Override
	public String toString() {
		return text == null ? "" : text.toString();
	}
	
	/**
	 * Set horizontal position of word
	 */
	@Override
	public void setX(int x) {
		int i;
		int width = 0;
		
		super.setX(x);
		
		// Lays parts side by side: widths 30 and 40 at x 10 put them at 10 and 40.
		for ( i = 0 ; i < elements.size() ; i++ ) {
			if ( i > 0 ) {
				width += ((TextElement) elements.elementAt(i-1)).getWidth();
			}
			
			((TextElement) elements.elementAt(i)).setX(x+width);
		}
	}

	/**
	 * Set baseline
	 */
	@Override
	public void setY(int y) {
		int delta = y - getY();
		int i;
		
		super.setY(y);
		
		// Shifts every part by the same delta, so their baseline alignment is preserved.
		for ( i = 0 ; i < elements.size() ; i++ ) {
			int ey = ((TextElement) elements.elementAt(i)).getY();
			((TextElement) elements.elementAt(i)).setY(ey+delta);
		}
	}

	@Override
	public void updateHeight(int v, int lineHeight, int baseLine) {
		// Only a word shorter than baseLine is moved, by v minus its ascent.
		if ( getHeight() < baseLine ) {
			setY(getY()+v-getAscent());
		}
	}

	public Style getStyleAt(int offset) {
		Style style = null;
		
		// offset counts characters from 1 to the text length; text lengths 3 and 4 map offset 3 to
		// the first part and offset 4 to the second, and offset 0 gives null.
		if ( offset > 0 && offset <= text.length ) {
			int i = 0;
			int testOffset = 0;
			
			do {
				testOffset += ((TextElement) elements.elementAt(i)).text.length;
				i++;
			} while ( i < elements.size() && testOffset < offset );
			
			style = ((TextElement) elements.elementAt(i-1)).getStyle();
		}
		return style;
	}

	public Style getLastStyle() {
		Style style = null;
		
		if ( text.length > 0 ) {
			style = getStyleAt(text.length);
		}
		return style;
	}

	public int getLastX() {
		int x = 0;
		
		if ( elements.size() > 0 ) {
			x = ((TextElement) elements.lastElement()).getY();
		}
		
		return x;
	}

	@Override
	public int getFirstOffset() {
		int offset = 0;
		
		if ( elements.size() > 0 ) {
			offset = ((TextElement) elements.firstElement()).getFirstOffset();
		}
		
		return offset;
	}
	
	public int measureRange(int offsetStart, int offsetEnd) {
		int totalOffset = 0;
		TextElement te;
		int i = 0;
		int width = 0;
		int backup = 0;
		
		//clamp the range to the word text
		if (offsetStart <0 || offsetStart > offsetEnd || offsetStart > text.length ) {
			offsetStart = 0;
		}
		
		if (offsetEnd > text.length ) {
			offsetEnd = text.length;
		}

		// backup counts characters before the current part; with parts "ab" and "cde" and range 1
		// to 4, the first gets cutFrom(1), the second cut(0, 2), and the loop then ends.
		for ( i = 0 ; i < elements.size() && totalOffset < offsetEnd + 1 ; i++ ) {
			te = (TextElement) elements.elementAt(i);
			
			totalOffset += te.toString().length();

			TextBuffer cutted;
			
			if ( totalOffset > offsetStart && offsetStart >= backup ) {
				if ( totalOffset > offsetEnd ) {
					cutted = new TextBuffer(te.text);
					cutted.cut(offsetStart - backup, offsetEnd - backup);
				} else {
					cutted = new TextBuffer(te.text);
					cutted.cutFrom(offsetStart - backup);
				}
			} else if ( totalOffset > offsetEnd ) {
				cutted = new TextBuffer(te.text);
				cutted.cut(0, offsetEnd - backup);
			} else if ( totalOffset <= offsetEnd && totalOffset > offsetStart) {
				cutted = te.text;
			} else {
				cutted = new TextBuffer(0);
			}
			// Each cut piece is measured with its own part's font, and the widths are summed.
			width += TextElement.measureWidth(cutted, te.getStyle().getFont());
			backup += te.toString().length();
		}
		return width;
	}	
}
