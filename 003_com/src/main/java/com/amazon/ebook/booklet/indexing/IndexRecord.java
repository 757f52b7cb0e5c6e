/*
 * Encodes and decodes fixed eight-byte index records through Utils: a two-byte tag at byte 0,
 * two-byte flags at byte 2 and a four-byte offset at byte 4. toBytes writes that layout and the
 * private constructor reads it back. entriesOf walks a raw byte array in eight-byte steps,
 * yielding one decoded record per slot. matches tests a record's tag against a set of wanted tags.
 */
package com.amazon.ebook.booklet.indexing;

import java.util.Iterator;
import java.util.Set;

class IndexRecord
{
    IndexRecord(
            Integer _tag,
            int _flags,
            int _offset )
    {
        tag = _tag;
        flags = _flags;
        offset = _offset;
    }

    private IndexRecord(
            byte[] _data,
            int _offset )
    {
        tag =
                new Integer(
                        Utils.readInt( _data, _offset + 0, 2 ) );
        flags =
                Utils.readInt( _data, _offset + 2, 2 );
        offset =
                Utils.readInt( _data, _offset + 4, 4 );
    }

    byte[] toBytes()
    {
        byte[] retval = new byte[8];
        Utils.writeInt( tag.intValue(), retval, 0, 2 );
        Utils.writeInt( flags, retval, 2, 2 );
        Utils.writeInt( offset, retval, 4, 4 );
        return retval;
    }

    boolean matches(
            Set<Integer> _tags )
    {
        return _tags.contains( tag );
    }

    Integer tag = null;
    int flags = -1;
    int offset = -1;

    static Iterator entriesOf(
            final byte[] _data )
    {
        return new Iterator()
        {
            private int offset = 0;

            @Override
            public boolean hasNext()
            {
                // Only whole slots are read. For a 20-byte array, records start at 0 and 8; offset
                // 16 stops the walk because 24 > 20. A null array yields nothing.
                return ( _data != null )
                        && ( offset + 8 <= _data.length );
            }

            @Override
            public Object next()
            {
                IndexRecord retval =
                        new IndexRecord(
                                _data, offset );
                offset += 8;
                return retval;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
}
