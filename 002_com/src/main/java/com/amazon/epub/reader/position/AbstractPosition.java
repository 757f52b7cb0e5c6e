package com.amazon.epub.reader.position;

import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.dalvilix.common.reader.BookInfo;

/**
 * All positions should be derived from this class to inherit the boilerplate
 * code like equals(Object). A position holds its book and some kind of
 * "anchor".
 */
public abstract class AbstractPosition implements HistoryItem {
    final HistoryPosition book;
    final BookInfo anchor;

    public AbstractPosition(HistoryPosition book, BookInfo anchor) {
        this.book = book;
        this.anchor = anchor;
    }

    public HistoryPosition getPosition() {
        return book;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else if (!getClass().equals(o.getClass())) {
            return false;
        }

        AbstractPosition other = (AbstractPosition) o;
        // Book identity is compared by reference, so two positions only match when they share the
        // same Book instance.
        if (book != other.getPosition()){
            return false;
        }

        // A null anchor equals only another null anchor; a non-null anchor defers to its own
        // equals.
        if (anchor != null) {
            return anchor.equals(other.anchor);
        } else if (anchor == other.anchor) {
            // Both null, it's OK
            return true;
        } else {
            return false;
        }

    }
}
