package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TextBuffer;

import java.util.Vector;

/**
 * A word is considered as a LayoutElement containing several characters (glyphs) with a common global style.
 */
class WordElement extends LayoutElement {

    /**
     * TextElements composing the word.
     */
    private Vector elements = new Vector();

    TextBuffer text;

    /*
     * Constructor cutting the given word at the given width: the part after the cut point is moved into the new word.
     */
    public WordElement(WordElement first, int breakPoint) {
        // Splits first at breakPoint pixels: segments wholly after the cut move to this word, and
        // the segment that holds the cut is split between the two.
        int tWidth = 0;
        TextSegment tElt = null;
        TextSegment tNewElt = null;
        boolean cutOcurred = false;
        int i = 0;

        if (first.getElement(i) != null) {
            while (i < first.getElementCount()) {
                tElt = first.getElement(i);
                tWidth += tElt.getWidth();

                // Determining in what part of the word the cut point is
                // include and despatching in the two objects the TextElement contained
                // in the word element.
                if (!cutOcurred && tWidth >= breakPoint) {

                    // Offset of the cut inside the current segment; e.g. widths 10,10 with
                    // breakPoint 15 give 10 - (20 - 15) = 5.
                    int tCutPoint = tElt.getWidth() - (tWidth - breakPoint);
                    tNewElt = new TextSegment(tElt, tCutPoint);

                    // When the cut is inside a segment other than the first, the whole segment
                    // moves into the new word, so its text is rebuilt as the full segment text and
                    // it is removed from first.
                    if (tElt.getWidth() > tCutPoint && i != 0) {
                        TextBuffer tSubstring = new TextBuffer(tElt.text);
                        if (tNewElt.text.length > 0) {
                            tSubstring.appendBuffer(tNewElt.text);
                        }
                        tNewElt = new TextSegment(tSubstring, tElt.getStyleInfo(), tElt.getBookPosition());

                        // The decrement keeps i on the next element after the removal.
                        first.removeElement(i--);
                    }
                    if (tNewElt.text.length > 0) {
                        addElement(tNewElt);
                    }
                    cutOcurred = true;
                } else {
                    if (cutOcurred) {
                        addElement(tElt);
                        first.removeElement(i--);
                    }
                }
                i++;
            }
        }
        // The metrics of first go stale after removals, so they are rebuilt from the segments that
        // remain.
        first.mergeAll();

        // println the resulting cut 1st word and 2nd word
        Log.log(2, "Word cutted: 1st:" + first.toString() + " 2nd:" + toString());
    }

    /**
     * Constructor of the word based on a TextElement
     */
    public WordElement(TextSegment part) {
        TextSegment element = part;
        addElement(element);
    }

    /**
     * Constructor of the word based on a list of TextElements
     */
    public WordElement(Vector pTextElements) {
        try {
            int i = 0;
            while (i < pTextElements.size()) {
                TextSegment element = (TextSegment) pTextElements.elementAt(i);
                addElement(element);
                i++;
            }
        } catch (ClassCastException e) {
            // the objects are not textelements
            Log.log(8, "Attempt of creation of WordElement with elements other than TextElement");
        }
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * Method used during to separated a word in two part in its objects containing TextSegment.
     */
    private void removeElement(int pElementIndex) {
        if (pElementIndex < elements.size()) {
            elements.removeElementAt(pElementIndex);
        }
    }

    /**
     * Method used to merge the TextElement at the specified index with the previous TextElement.
     */
    private void mergeElement(int pElementIndex) {
        if (elements.size() > 0) {
            boolean updated = false;
            TextSegment tNewTElt = (TextSegment) elements.elementAt(pElementIndex);

            setBookPosition(tNewTElt.getBookPosition());

            // The first segment sets every metric and the style; later segments only add width
            // and raise height, baseline and descent to the maximum.
            if (pElementIndex == 0) {
                setStyleInfo(tNewTElt.getStyleInfo());
                
                super.setX(tNewTElt.getX());
                
                super.setY(tNewTElt.getY());
                setHeight(tNewTElt.getHeight());

                setBaseline(tNewTElt.getBaseline());
                setDescent(tNewTElt.getDescent());
                setWidth(tNewTElt.getWidth());
                
                text = new TextBuffer(tNewTElt.text);
            } else {

                setWidth(getWidth() + tNewTElt.getWidth());
                
                if (getHeight() < tNewTElt.getHeight()) {
                    setHeight(tNewTElt.getHeight());
                    updated = true;
                }
                if (getBaseline() < tNewTElt.getBaseline()) {
                    setBaseline(tNewTElt.getBaseline());
                    updated = true;
                }
                if (getDescent() < tNewTElt.getDescent()) {
                    setDescent(tNewTElt.getDescent());
                    updated = true;
                }
                // The height always covers baseline plus descent after merging mixed font sizes.
                if (getHeight() < getBaseline() + getDescent()) {
                    setHeight(getBaseline() + getDescent());
                }

                if (updated) {
                    super.setY(((TextSegment) elements.elementAt(pElementIndex)).getY());
                }

                text.appendBuffer(tNewTElt.text);

                // This instruction is required since it could have been changed by the
                // subsequent merging of elements
                for (int i = 0; i < elements.size(); i++) {
                    TextSegment tElt = (TextSegment) elements.elementAt(i);
                    if (tElt.getHeight() < getHeight()) {
                        tElt.setY(getY() + getBaseline()
                            - tElt.getBaseline());
                    }
                }
            }
        }
    }

    /**
     * Method invoked when the element is needed to be splitted in two elements
     */
    private void mergeAll() {
        for (int i = 0; i < elements.size(); i++) {

            mergeElement(i);
        }
    }

    /**
     * Method that returns a TextElement contained in a word
     */
    public TextSegment getElement(int pIdx) {

        TextSegment element = null;

        if (pIdx >= 0 && pIdx < elements.size()) {
            element = (TextSegment) elements.elementAt(pIdx);
        }

        return element;
    }

    /**
     * Method used during the word construction to add the TextElements composing the WordElement.
     */
    public void addElement(TextSegment pTextElement) {
        if (pTextElement != null) {
            elements.addElement(pTextElement);
            mergeElement(elements.size() - 1);
        }
    }

    @Override
    public boolean isWord() {
        return true;
    }

    @Override
    public boolean isSpacer() {
        return true;
    }

    @Override
    public void draw(Canvas2 canvas, int pOffsetX, int pOffsetY) {
        for (int i = 0; i < elements.size(); i++) {
            ((TextSegment) elements.elementAt(i)).draw(canvas, pOffsetX, pOffsetY);
        }
    }

    @Override
    public String toString() {
        if (text == null) {
            return "";
        }
        return text.toString();
    }

    /*
     * Overriding of the elements x setting for the contained TextElement x setting
     * @param pX, the new x of the element
     */
    @Override
    public void setX(int pX) {
        super.setX(pX);
        int wordIncrement = 0;
        for (int i = 0; i < elements.size(); i++) {
            // Each segment's x is offset by the total width of the segments before it, so
            // they sit side by side.
            if (i > 0) {
                wordIncrement += ((TextSegment) elements.elementAt(i - 1)).getWidth();
            }
            (((TextSegment) elements.elementAt(i))).setX(pX + wordIncrement);
        }
    }

    /**
     * Overriding of the element y setting for the contained TextElement y setting
     */
    @Override
    public void setY(int pY) {
        int cIncrement;
        int wordIncrement = 0;
        // Every segment is moved by the same delta, so their relative vertical alignment is kept.
        int deltaY = pY - getY();
        super.setY(pY);

        for (int i = 0; i < elements.size(); i++) {
            cIncrement = ((TextSegment) elements.elementAt(i)).getY();
            ((TextSegment) elements.elementAt(i)).setY(cIncrement + deltaY);
        }
    }

    /**
     * Aligns the word on the given baseline when the word is shorter than the given line height.
     */
    @Override
    public void checkLayout(int pBaseline, int pPrevBaseline, int pLineHeight) {
        if (getHeight() < pLineHeight) {
            setY(getY() + pBaseline - getBaseline());
        }
    }

    public LayoutBox getStyleAt(int pIndex) {
        LayoutBox tStyle = null;
        // Index 1..length is a character count; it returns the style of the segment holding that
        // character, or null when the index is out of range.
        if ((pIndex > 0) && (pIndex <= text.length)) {
            int stringposition = 0;
            int currentposition = 0;
            while (currentposition < elements.size()
                && stringposition < pIndex) {
                stringposition += ((TextSegment) elements.elementAt(
                    currentposition)).text.length;
                currentposition++;
            }
            tStyle = ((TextSegment) elements.elementAt(
                currentposition - 1)).getStyleInfo();
        }
        return tStyle;
    }

    public LayoutBox getLastStyle() {
        LayoutBox tStyle = null;

        if (text.length > 0) {
            tStyle = getStyleAt(text.length);
        }
        return tStyle;
    }

    public int getLastY() {
        int tY = 0;

        if (elements.size() > 0) {
            TextSegment lElt = (TextSegment) elements.lastElement();
            tY = lElt.getY();
        }
        return tY;
    }

    /**
     * Return position
     */
    @Override
    public int getBookPosition() {
        int tPosition = 0;

        if (elements.size() > 0) {
            TextSegment element = (TextSegment) elements.firstElement();
            tPosition = element.getBookPosition();
        }

        return tPosition;
    }

    /**
     * Method that returns the width of a word corresponding to the portion of str contained between pFrom and pTo.
     */
    public int measureRange(int pFrom, int pTo) {
        TextBuffer substr;
        int tWordWidth = 0;
        int tEnd = 0;
        int tStart = 0;

        // An invalid start is reset to 0, and an end past the text is clamped to the text length.
        if (pFrom < 0 || pFrom > pTo || pFrom > text.length) {
            pFrom = 0;
        }
        if (pTo > text.length) {
            pTo = text.length;
        }

        for (int count = 0; count < elements.size() && tEnd < pTo + 1; count++) {
            TextSegment element = (TextSegment) elements.elementAt(count);
            tEnd += element.toString().length();

            if (tEnd > pFrom && pFrom >= tStart) {
                if (tEnd > pTo) {
                    substr = new TextBuffer(element.text);
                    substr.setRange(pFrom - tStart, pTo - tStart);
                } else {
                    substr = new TextBuffer(element.text);
                    substr.consume(pFrom - tStart);
                }
            } else if (tEnd > pTo) {
                substr = new TextBuffer(element.text);
                substr.setRange(0, pTo - tStart);
            } else if (tEnd <= pTo && tEnd > pFrom) {
                substr = element.text;
            } else {
                substr = new TextBuffer(0);
            }

            // Segment widths are summed, each measured with its own style, because the font can
            // change inside one word.
            tWordWidth += TextSegment.measure(substr, element.getStyleInfo().getFont());

            tStart += element.toString().length();
        }
        return tWordWidth;
    }

}
