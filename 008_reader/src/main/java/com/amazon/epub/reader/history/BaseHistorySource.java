/*
 * Base class for history entries that remember a target and a book's metadata. Its equals method
 * lets PageHistory skip pushing the same entry twice in a row. Two entries can be equal only when
 * they are of the same concrete class and point at the same target object.
 */
package com.amazon.epub.reader.history;

import com.zalratec.model.book.data.BookMetadata;

public abstract class BaseHistorySource implements HistorySource {
    final HistoryTarget target;
    final BookMetadata key;

    public BaseHistorySource(final HistoryTarget target, final BookMetadata key) {
        this.target = target;
        this.key = key;
    }

    @Override
    public HistoryTarget getTarget() {
        return target;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (null == obj) {
            result = false;
        } else if (this == obj) {
            result = true;
        } else if (!getClass().equals(obj.getClass())) {
            result = false;
        } else {
            // both of the objects are instances of the same class
            final BaseHistorySource other = (BaseHistorySource) obj;
            do {
                // Targets are compared by identity, not with equals.
                if (target != other.getTarget()) {
                    break;
                }
                if (key != null && !key.equals(other.key)) {
                    break;
                }
                // result becomes true only when the keys are the same reference or both null, so
                // keys that are equal but distinct objects leave the entries unequal.
                if (key == other.key) {
                    result = true;
                }
            } while (false);
        }
        return result;
    }
}
