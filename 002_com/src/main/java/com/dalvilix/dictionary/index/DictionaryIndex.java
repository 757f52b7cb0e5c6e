package com.dalvilix.dictionary.index;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.search.CharTypes;
import com.dalvilix.common.util.logging.Log;

import java.io.EOFException;

/**
 * Reads one index section of a dictionary: an INDX header, followed by an IDXT table
 * holding the offsets of the entries.
 */
class DictionaryIndex extends ByteReader {
	/**
	 * Each magic is four ASCII letters packed high byte first into one int, so one readInt() can
	 * be compared against it.
	 */
	protected static int	HEADER_MAGIC	= 'I' << 24 | 'N' << 16 | 'D' << 8 | 'X';
	protected static int	ENTRY_TABLE_MAGIC		= 'I' << 24 | 'D' << 16 | 'X' << 8 | 'T';								// entry table magic
	protected static int	LIGATURE_TABLE_MAGIC		= 'L' << 24 | 'I' << 16 | 'G' << 8 | 'T';
	protected static int	CHAR_MAP_MAGIC	= 'O' << 24 | 'R' << 16 | 'D' << 8 | 'T';

	int						sectionLength;
	int						type;
	protected int			subsystem;
	protected int			version;

	protected int			entryTableOffset;
	protected int			entryCount;

	/**
	 * Create a structure from the specified data.
	 * @param data the data to parse.
	 */
	DictionaryIndex( byte[] data ) {
		super( data, true );
	}

	/**
	 * Validate the structure, and load the remaining items.
	 * @return whether valid.
	 */
	protected boolean validate() {
		// The magic and the section length need 8 bytes.
		if ( data == null || data.length < 8 ) {
			return false;
		}
		// Read the header, indicating how large the section is.
		setPosition( 0 );
		// Both 4-byte reads fit inside the 8 bytes checked above, so this catch is not expected to
		// run.
		try {
			if ( readInt() != HEADER_MAGIC ) {
				return false;
			}
			sectionLength = readInt();
		} catch ( EOFException e ) {
			Log.log( 8, "impossible", e );
		}

		// A section shorter than 56 bytes is only logged, and validation still goes on.
		Log.log( 4, sectionLength < 56, "!exist !" );
		// Reading continues at offset 8. If the header is cut short, the fields keep their earlier
		// values and only the IDXT check below decides.
		try {
			readHeader();
		} catch ( EOFException e ) {
			Log.log( 4, "not very good", e );
		}

		// check the entry table
		setPosition( entryTableOffset );
		try {
			if ( readInt() != ENTRY_TABLE_MAGIC ) {
				return false;
			}
		} catch ( EOFException e ) {
			return false;
		}

		return true;
	}

	protected void readHeader()
			throws EOFException {
		type = readInt();
		subsystem = readInt();
		version = readInt();
		entryTableOffset = readInt();
		entryCount = readInt();

		Log.log( 2, "type:" + type + "; subsystem:" + subsystem + "; version:" + version + "; ent_tab:" + entryTableOffset + "; nb_ent:" + entryCount );
	}

	/**
	 * Get the number of entries.
	 * @return the total
	 */
	int getEntryCount() {
		return entryCount;
	}

	/**
	 * Perform a binary search on the table.
	 * @param lookup the data to find.
	 * @param collation the collation used to sort the table.
	 * @return the matching or insertion position, or -1 if there is no data.
	 */
	int search( char lookup[], CollationTable collation )
			throws EOFException {
		// The result ranges from 0 to entryCount; entryCount means past the last entry.
		if ( data == null || entryCount <= 0 ) {
			return -1; // no data or empty index
		}
		int found = 0;
		int start = 0;
		int end = entryCount - 1;
		// Both bounds are inclusive and move to mid, not mid plus or minus 1. The loop therefore
		// stops once start and end are adjacent, and the edge checks below settle the final slot.
		int mid = ( start + end ) >> 1;

		// Do a binary search on the table, which is in sorted order.
		while ( found == 0 ) {
			int result = compareAt( lookup, mid, collation );
			if ( result == 0 ) {
				found = 1;
				break;
			} else if ( result < 0 ) {
				end = mid;
			} else {
				start = mid;
			}
			mid = ( start + end ) >> 1;
			if ( mid == start || mid == end ) {
				break;
			}
		}

		// If not found exactly, see if we are at the start or end positions.
		if ( found == 0 ) {
			// Example: with 10 entries and a key above all of them, start walks 4, 6, 7, 8 while
			// end stays 9. The edge check then compares entry 9 and returns 10.
			if ( start == 0 ) {
				if ( compareAt( lookup, start, collation ) <= 0 ) {
					mid = 0;
				} else {
					mid = end;
				}
			} else if ( end == entryCount - 1 ) {
				if ( compareAt( lookup, end, collation ) > 0 ) {
					mid = end + 1;
				} else {
					mid = end;
				}
			} else {
				mid = end;
			}
		}
		return mid;
	}

	/**
	 * Offset and byte length of an entry's text, after its length prefix.
	 */
	private class Span {
		public Span( int offset, int length ) {
			this.offset = offset;
			this.length = length;
		}

		public int	offset;
		public int	length;
	}

	/**
	 * Compare the entry at the specified position.
	 * @param lookup the string to compare.
	 * @param ent the index of the entry in the table.
	 * @param collation the collation used to sort the table.
	 * @return an int < 0 if less, == 0 if equal, or > 0 if more.
	 */
	public final int compareAt( char lookup[], int ent, CollationTable collation )
			throws EOFException {
		Span locationFound = locate( ent, collation.type );

		return compareSlice( lookup, locationFound.offset, locationFound.length, collation );
	}

	/**
	 * Compare a slice of the table to a supplied string.
	 * @param lookup the string to compare.
	 * @param offset start reading the data in the entry at this offset.
	 * @param length the maximum number of bytes to read from the item.
	 * @param collation the collation used to sort the table.
	 * @return an int < 0 if less, == 0 if equal, or > 0 if more.
	 */
	private final int compareSlice( char lookup[], int offset, int length, CollationTable collation ) {
		// read in the array
		char entry[] = readChars( offset, length, collation );
		// compare
		return collation.compareKeys( lookup, entry );
	}

	/**
	 * A header type of 3 means 2-byte length prefixes; any other value means 1-byte prefixes. The
	 * returned span starts after the prefix.
	 */
	private final Span locate( int ent, int entBits )
			throws EOFException {
		int offset = 0;
		int len = 0;
		offset = readOffset( ent );
		setPosition( offset );
		if ( entBits == 3 ) {
			len = ( readShort() & 0xFFFF );
			offset += 2;
		} else {
			len = ( readByte() & 0xFF );
			offset += 1;
		}
		return new Span( offset, len );
	}

	/**
	 * Find the end of an entry's text.
	 * @return the offset in the dictionary of the entry plus its length
	 */
	int entryEnd( int ent )
			throws EOFException {
		// This uses the index's own header type for the prefix width, while the other lookups use
		// the collation's type.
		Span location = locate( ent, type );

		return location.offset + location.length;
	}

	/**
	 * Get the string of an entry.
	 * @param ent the index of the entry in the table.
	 * @param collation the collation to use for external encoding and ligatures.
	 * @return the corresponding String.
	 */
	String readString( int ent, CollationTable collation )
			throws EOFException {
		Span location = locate( ent, collation.type );

		return readText( location.offset, location.length, collation );
	}

	/**
	 * Create a byte array from an entry of the table.
	 * @param ent the index of the entry in the table.
	 * @param collation the collation to use for external encoding and ligatures.
	 * @return the corresponding byte array.
	 */
	byte[] readBytes( int ent, CollationTable collation )
			throws EOFException {
		Span location = locate( ent, collation.type );

		int offset = location.offset;
		int length = location.length;
		// Copies exactly the entry's bytes, without the length prefix.
		byte result[] = new byte[ length ];
		System.arraycopy( getData(), offset, result, 0, length );
		return result;
	}

	private final String decode( byte bytes[], CollationTable collation ) {
		return CharTypes.decode( bytes, 0, bytes.length, collation.encoding );
	}

	/**
	 * Create a String from a slice of the table.
	 * @param offset start reading the data in the entry at this offset.
	 * @param length the maximum number of bytes to read from the item.
	 * @param collation the collation used to sort the table.
	 * @return the corresponding String.
	 */
	private String readText( int offset, int length, CollationTable collation ) {
		String result = null;

		// Ligature expansion takes precedence over UTF-8 decoding.
		if ( collation.ligatureCount > 0 ) {
			byte bytes[] = collation.applyLigatures( getData(), offset, length );
			result = decode( bytes, collation );
		} else if ( collation.useUtf8 ) {
			result = collation.decodeString( getData(), offset, length );
		} else {
			// create an array that exactly fits the data
			byte bytes[] = new byte[ length ];
			System.arraycopy( getData(), offset, bytes, 0, length );
			result = decode( bytes, collation );
		}
		return result;
	}

	/**
	 * Create a char array from a slice of the table.
	 * @param offset start reading the data in the entry at this offset.
	 * @param length the maximum number of bytes to read from the item.
	 * @param collation the collation used to sort the table.
	 * @return the corresponding char array.
	 */
	private char[] readChars( int offset, int length, CollationTable collation ) {
		return collation.decodeChars( getData(), offset, length );
	}

	/**
	 * Find the offset of a row.
	 * @return the offset in the dictionary of the row
	 */
	private int readOffset( int ent )
			throws EOFException {
		// Table slots are 2-byte offsets that follow the 4-byte IDXT magic. For example, entry 5
		// with the table at 200 reads offset 214. As unsigned shorts, entry offsets are limited to
		// 65535.
		setPosition( 4 + entryTableOffset + ( ent << 1 ) );
		return readShort() & 0xFFFF;
	}
}
