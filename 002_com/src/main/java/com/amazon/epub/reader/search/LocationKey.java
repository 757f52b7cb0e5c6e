/*
 * Pairs a book position with query text; findMatches asks the reader's current book view for the
 * word positions of that text from that position.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.swt.ReaderViewComposite;

import java.util.List;
import java.util.logging.Logger;

public class LocationKey {

    private final int maxSnippetLength = 60;
    private int location;
    private String text;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public LocationKey(int location, String text) {
        this.location = location;
        this.text = text;
    }

    public int getLocation() {
        return location;
    }

    public List<Integer> findMatches(ReaderViewComposite reader) {
        return reader.getCurrentBookView().findWordPositions(text, location);
    }
}
