/*
 * Packs one word occurrence into a fixed 8-byte record, with the title id in bytes 0–1, the field
 * id in 2–3 and the position in 4–7, and walks arrays of such records packed back to back. The
 * master index stores word lists in this form, so toBytes and the byte-array constructor must keep
 * the same layout.
 */
package com.amazon.ebook.booklet.index;

import com.amazon.ebook.booklet.content.StringUtils;
import java.util.Iterator;
import java.util.Set;

class IndexEntry {

    Integer titleId = null;
    int fieldId = -1;
    int position = -1;

    IndexEntry(Integer titleId, int fieldId, int position) {
        this.titleId = titleId;
        this.fieldId = fieldId;
        this.position = position;
    }

    private IndexEntry(byte[] bytes, int offset) {
        titleId = new Integer(StringUtils.bytesToInt(bytes, offset+0, 2));
        fieldId  = StringUtils.bytesToInt(bytes, offset+2, 2);
        position = StringUtils.bytesToInt(bytes, offset+4, 4);
    }

    byte[] toBytes() {
        byte[] result = new byte[8];
        StringUtils.intToBytes(titleId.intValue(), result, 0, 2);
        StringUtils.intToBytes(fieldId, result, 2, 2);
        StringUtils.intToBytes(position, result, 4, 4);
        return result;
    }

    /**
     * Compares by Integer equality, so the set must hold Integer title ids for any match.
     */
    boolean matches(Set titleIds) {
        return titleIds.contains(titleId);
    }

    /**
     * A null array yields no entries, and a tail shorter than 8 bytes is skipped: a 20-byte array
     * gives two entries.
     */
    static Iterator entriesOf(final byte[] bytes) {
        return new Iterator() {
            private int offset = 0;
            public boolean hasNext() {
                return (bytes != null) && ((offset + 8) <= bytes.length);
            }
            public Object next() {
                IndexEntry entry = new IndexEntry(bytes, offset);
                offset += 8;
                return entry;
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
