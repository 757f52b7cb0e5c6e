package com.amazon.epub.reader.position;

import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.dalvilix.common.reader.BookInfo;

/**
 * All positions should be derived from this class to inherit the boilerplate
 * code like equals(Object). A position holds the view it belongs to and the
 * open book.
 */
public abstract class AbstractPosition implements HistoryItem {
    final HistoryPosition position;
    final BookInfo book;

    public AbstractPosition(HistoryPosition position, BookInfo book) {
        this.position = position;
        this.book = book;
    }

    public HistoryPosition getPosition() {
        return position;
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
        // The views are compared by reference, so two positions only match when they belong to the
        // same view.
        if (position != other.getPosition()){
            return false;
        }

        // A null book equals only another null book; a non-null book defers to its own equals.
        if (book != null) {
            return book.equals(other.book);
        } else if (book == other.book) {
            // Both null, it's OK
            return true;
        } else {
            return false;
        }

    }
}
