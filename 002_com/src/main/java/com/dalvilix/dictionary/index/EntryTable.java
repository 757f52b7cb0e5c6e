package com.dalvilix.dictionary.index;

import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.search.CharTypes;

import java.io.EOFException;

/**
 * A dictionary index of a book: its master INDX record, which carries the collation, followed by
 * the index records that hold the entries and by the CNCX records that hold the entries' labels.
 * An entry is found by its number over the whole index, or by a Position (row 1 is the first
 * index record, column the entry in it).
 */
public class EntryTable {
	final CollationTable collation;
	private final RecordSource records;
	private final int indexRecord;
	private DictionaryIndex current;
	private int currentRow = -1;

	public EntryTable( RecordSource records, int indexRecord ) throws CollationException {
		this.records = records;
		this.indexRecord = indexRecord;
		byte[] master = records.getRecord( indexRecord );
		collation = new CollationTable( master );
		// A missing or invalid master record fails construction.
		if ( master == null || !collation.validate() ) {
			throw new CollationException( "bad index header" );
		}
	}

	public int getIndexRecord() {
		return indexRecord;
	}

	/** The number of entries over the whole index. */
	public int getEntryCount() {
		return collation.totalEntries;
	}

	DictionaryIndex getIndex( int row ) throws CollationException {
		// Only the index record read last is cached, so alternating between rows rereads and
		// revalidates each time.
		if ( row != currentRow ) {
			DictionaryIndex index = new DictionaryIndex( records.getRecord( indexRecord + row ) );
			if ( !index.validate() ) {
				throw new CollationException( "bad index record " + row );
			}
			current = index;
			currentRow = row;
		}
		return current;
	}

	void moveTo( Position pos, int entry ) throws CollationException {
		// Rows run from 1 to collation.getEntryCount(). For example, with rows of 100 and 80
		// entries, entry 130 becomes row 2, column 30.
		for ( int row = 1; row <= collation.getEntryCount(); row++ ) {
			int count = getIndex( row ).getEntryCount();
			if ( entry < count ) {
				pos.set( row, entry );
				return;
			}
			entry -= count;
		}
	}

	public Position findEntry( int entry ) throws CollationException {
		// Out-of-range numbers give null, never a position.
		if ( entry < 0 || entry >= collation.totalEntries ) {
			return null;
		}
		Position pos = new Position();
		moveTo( pos, entry );
		return pos;
	}

	/** The label at offset in the CNCX records: a length, then the encoded text. */
	char[] readEntry( int offset ) throws EOFException {
		// The high 16 bits pick the CNCX record and the low 16 bits the byte in it. For example,
		// 0x00020010 is record 2, byte 16.
		int record = offset >>> 16;
		if ( record >= collation.getBaseOffset() ) {
			return null;
		}
		// CNCX records come after the master record and all index records.
		byte[] data = records.getRecord( indexRecord + 1 + collation.getEntryCount() + record );
		if ( data == null ) {
			return null;
		}
		ByteReader reader = new ByteReader( data, true );
		reader.setPosition( offset & 0xFFFF );
		int length = reader.readVarint();
		int encoding = collation.encoding == 65002 ? 65001 : collation.encoding;
		return CharTypes.decode( data, reader.getPosition(), length, encoding ).toCharArray();
	}

	public String getWord( int entry ) throws EOFException, CollationException {
		Position pos = findEntry( entry );
		if ( pos == null ) {
			return null;
		}
		return getIndex( pos.row ).readString( pos.column, collation );
	}
}
