/*
 * Base for history entries, holding a position and a table-of-contents state. Two items are equal
 * only when they share a class and the same position object, and both states are null or are the
 * same object.
 */
package com.amazon.epub.reader.history;

import com.amazon.kindlepreview.common.reader.TocNodeWrapper;

public abstract class AbstractHistoryItem implements HistoryItem {

    final HistoryPosition position;
    final TocNodeWrapper state;

    public AbstractHistoryItem(HistoryPosition position, TocNodeWrapper state) {
        this.position = position;
        this.state = state;
    }

    @Override
    public HistoryPosition getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (!getClass().equals(o.getClass())) {
            return false;
        }

        final AbstractHistoryItem ahi = (AbstractHistoryItem) o;
        if (position != ahi.getPosition()) {
            return false;
        }

        // A non-null state that equals the other state but is a different instance reaches the
        // final false.
        if (state != null && !state.equals(ahi.state)) {
            return false;
        }

        if (state == ahi.state) {
            return true;
        }

        return false;
    }
}
