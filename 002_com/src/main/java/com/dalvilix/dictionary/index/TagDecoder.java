package com.dalvilix.dictionary.index;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.search.TextUtil;

import java.io.EOFException;
import java.util.Vector;

/**
 * Decodes the tags stored after each entry's text. It is driven by the TAGX table found right
 * after the collation's section.
 */
public class TagDecoder {
	Checks					ops				= Checks.getInstance();
	
	private final EntryTable		source;															// the table we are working with

	private int				tagCount;																// number of control bytes
	private byte			values[];																// tag values
	
	private byte			repeats[];
	private byte			masks[];																// the bitmask
	private byte			skips[];																// nonzero ends the tags of one control byte

	/**
	 * Create a Decoder from the specified data.
	 * @param source the entry table to parse.
	 */

	public TagDecoder( EntryTable source ) {
		this.source = source;
		if ( !readHeader() ) {
			Log.log( 8, "" );
		}
	}

	private boolean readHeader() {
		CollationTable collation= source.collation;
		int saveOffset = collation.sectionLength;

		collation.setPosition( 0 );
		// 12 bytes must remain after the offset for the magic, the length and the tag count.
		if (saveOffset >= collation.remaining() - 3 * 4) {
			return false;
		}
		collation.skip(saveOffset);
		int sectionLength, tc;
		try{
			if ( collation.readInt() != 1413564248 ) { // "TAGX"
				return false;
			}
			// section length without the 12-byte header
			sectionLength = collation.readInt() - 3 * 4;
			tagCount = collation.readInt();
		}catch(EOFException e){
			return false;
		}
		if ( sectionLength < 0 || sectionLength > collation.remaining() ) {
			tagCount = 0;
			return false;
		}
		// Each tag record takes 4 bytes, so tagCount cannot exceed the number of records.
		if ( tagCount < 0 || tagCount > sectionLength / 4 ) {
			tagCount = 0;
			return false;
		}
		try{
		int len = sectionLength / 4;
		values = new byte[ len ];
		repeats = new byte[ len ];
		masks = new byte[ len ];
		skips = new byte[ len ];

		tc = 0;
		// Records are value, repeat count, mask and skip. Each record with a nonzero skip closes
		// one control byte, so those records must number exactly tagCount.
		for ( int i = 0; i < len; i++ ) {
			values[ i ] = collation.readByte();
			repeats[ i ] = collation.readByte();
			masks[ i ] = collation.readByte();
			skips[ i ] = collation.readByte();
			if ( skips[ i ] != 0 ) {
				tc++;
			}
		}
		} catch(EOFException e){
			return false;
		}

		if ( tc != tagCount ) {
			Log.log( 8, "bad data" );
			return false;
		}
		return true;
	}

	/**
	 * -1 forces the first seek to load an index.
	 */
	private int chunkId = -1;
	private int slot = -1;

	private byte bits[];	// control bytes of the current entry
	private int bitIndex;
	private int tagOffset;	// offset of next tag to peek at
	private int readPos;	// position in actual tag data
	private void seek( Position pos )
			throws CollationException, EOFException {
		// The index is fetched again only when the row changes.
		if ( pos.row != chunkId ) {
			dictIndex = source.getIndex( pos.row );
			chunkId = pos.row;
		}
		// read tag bits for this entry
		int start = dictIndex.entryEnd( pos.column );
		slot = 0;
		bits = new byte[ tagCount ];
		dictIndex.setPosition( start );

		for ( int i = 0; i < tagCount; i++ ) {
			bits[ i ] = dictIndex.readByte();
		}
		bitIndex = 0;
		// save the position of the tag data 
		tagOffset = start + tagCount;
		readPos = tagOffset;

		// Tags whose multi-bit mask is fully set keep their lengths as varints ahead of all
		// values. Skipping those lengths makes readPos point at the first value, while tagOffset
		// stays on the lengths.
		while ( bitIndex < tagCount ) {
			if ( skips[ slot ] != 0 ) {
				bitIndex++;
				slot++;
				continue;
			}
			if ( trailingOnes( masks[ slot ] ) > 1 ) {
				if ( containsAll( bits[ bitIndex ], masks[ slot ] ) ) {
					// multi-valued attribute, skip it
					readPos += varintLength( readPos );
				}
			}
			slot++;
		}
		// slot -1 makes the next advance start from the first record.
		slot = -1;
		bitIndex = 0;
	}

	/**
	 * determine the number of significant bits of the combined tagmasks.
	 * 0x55 == 1, 0xaa == 1
	 * @param mask
	 * @return the number of significant bits in the mask
	 */
	private static int trailingOnes( byte mask ) {
		// short-circuit
		if ( mask == 0 ) {
			return 0;
		}
		// Masks whose bits lie only in 0xAA or only in 0x55 count as 1. For example, 0x0A gives 1,
		// while 0x0C gives 2 through the loops below. A nonzero mask is required for the loops to
		// end.
		if ( ( mask | 0xFFFFFFAA ) == 0xFFFFFFAA || ( mask | 0x7FFFFFD5 ) == 0x7FFFFFD5 ) {
			return 1;
		}

		int count = 0;
		// fiddle!
		while ( ( mask & 1 ) == 0 ) {
			// skip trailing zeros
			// the java >> operator generates an arithmetic (not logical) shift.  
			// That is why we must bit-and the operand to clear any value in the top bits 
			// in addition to any value actually set (e.g., 0xFF would be a legal value).
			mask = (byte) ( ( mask >>> 1 ) & 0x7F );
		}
		// counting trailing ones (skip trailing ones)
		while ( ( mask & 1 ) == 1 ) {
			// same comment as above
			mask = (byte) ( ( mask >>> 1 ) & 0x7F );
			count++;
		}
		return count;
	}

	/**
	 * determine if given bits are a superset of the mask bits
	 * @param bits
	 * @param conjoined the masks joined together
	 * @return true if all bits match
	 */
	private static boolean containsAll( byte bits, byte conjoined ) {
		return ( bits & conjoined ) == conjoined;
	}

	/**
	 * mask the given bits and shift them right past the trailing zeros of the mask
	 * @param bits
	 * @param mask
	 * @return the shifted value
	 */
	private static int matchBits( byte bits, byte mask ) {
		// have to throw away the extra bits with a byte-sized variable used as an int
		byte val = (byte) ( bits & mask );
		// Example: bits 0x0B under mask 0x0C keep 0x08, then shift right by 2, giving 2.
		if ( mask == 0 || val == 0 ) {
			return 0;
		}
		while ( ( mask & 1 ) == 0 ) {
			mask = (byte) ( ( mask >>> 1 ) & 0x7F );
			val = (byte) ( ( val >>> 1 ) & 0x7F );
		}
		return val;
	}

	/** 
	 * determine the length of a variable size integer by examining the high bit
	 * @param posn index of the variable size integer to test
	 * @return the size
	 */
	private int varintLength( int posn )
			throws EOFException {
		// Counts bytes up to and including the first one with its high bit set. For example, 0x05
		// 0x83 gives 2.
		int counter = 0;

		dictIndex.setPosition( posn );
		byte val = dictIndex.readByte();

		while ( counter < Integer.MAX_VALUE ) {
			if ( ( val & (byte) 0x80 ) != 0 ) {
				counter += 1;
				break;
			}
			counter += 1;
			val = dictIndex.readByte();
		}
		return counter;
	}

	/**
	 * read the next value at the current position
	 * @return the read value
	 */
	private int readValue()
			throws EOFException {
		return dictIndex.readVarint();
	}

	private DictionaryIndex dictIndex;

	private int valueLength;
	private int basePos;

	boolean find( Position pos, byte tag ) {
		boolean found = false;
		try {
			seek( pos );
			found = advanceTo( tag );
		} catch (CollationException e) {
			Log.log( 8, "strange", e );
		} catch (EOFException e) {
			Log.log( 8, "strange", e );
		}
		return found;
	}

	boolean advanceTo( byte tag )
			throws EOFException {
		int value = -1;
		do {
			value = advance();
		} while ( value != tag && value != -1 );
		return value != -1;
	}

	/**
	 * Returns the value of the next tag record, or -1 once the control bytes run out. Each call
	 * adds the previous value's length to basePos. A record that is absent from the control byte
	 * still returns its value, with length 0.
	 */
	private byte advance()
			throws EOFException {
		if ( slot < 0 ) {
			slot = 0;
			valueLength = 0;
			basePos = readPos;
		} else {
			slot++;
			// A skip record ends the current control byte, so the decoder moves to the next byte
			// and steps past the record.
			if ( skips[ slot ] != 0 ) {
				bitIndex++;
				if ( bitIndex >= tagCount ) {
					bitIndex--;
					slot--;

					return -1;
				}
				slot++;
			}
		}
		basePos += valueLength;
		readPos = basePos;
		if ( bitIndex >= tagCount ) {
			return -1;
		}

		if ( ( bits[ bitIndex ] & masks[ slot ] ) == 0 ) {
			// slot doesn't exist, advance
			valueLength = 0;
		} else if ( trailingOnes( masks[ slot ] ) == 1 ) {
			// With a single-bit mask, the value is repeats[slot] varints long.
			int next = 0;
			while ( next < repeats[ slot ] ) {
				readPos += varintLength( readPos );
				next++;
			}
			valueLength = readPos - basePos;
			readPos = basePos;
		} else if ( !containsAll( bits[ bitIndex ], masks[ slot ] ) ) {
			/*
			 * case 2: multi-bit value There are repeats[i] values for each
			 * offset/length pair. It's a variable length structure without
			 * inherent length.
			 */
			int j = matchBits( bits[ bitIndex ], masks[ slot ] );
			int numInts = repeats[ slot ] * j;
			for ( int i = 0; i < numInts; i++ ) {
				readPos += varintLength( readPos );
			}
			valueLength = readPos - basePos;
			readPos = basePos;
		} else {
			// case 3: the value length is read from the current tag location.
			dictIndex.setPosition( tagOffset );
			// The length list is consumed in order, so tagOffset must advance after each fully set
			// tag.
			valueLength = readValue();
			tagOffset = dictIndex.getPosition();

			// value is at least 1 byte -- ensure valueLength > 0
			if ( valueLength == 0 ) {
				Log.log( 8, "this should never happen!!!" );
				return -1;
			}
		}
		return values[ slot ];
	}

	// reads the repeated values of the current tag
	int[] readValues( boolean incremental )
			throws EOFException {
		// Reads repeats[slot] varints from readPos and returns null when the current value has no
		// bytes left. With incremental set, readPos moves past what was read, so repeated calls
		// walk through a multi-valued tag.
		final int maxMultiValueSize = repeats[ slot ];

		int _readValues[] = new int[ maxMultiValueSize ];

		int bytesRemaining = valueLength - ( readPos - basePos );
		Log.log( 8, bytesRemaining < 0, "" );
		if ( bytesRemaining > 0 ) {
			dictIndex.setPosition( readPos );

			for ( int index = 0; index < maxMultiValueSize; index++ ) {
				bytesRemaining = valueLength - ( dictIndex.getPosition() - basePos );
				Log.log( 8, bytesRemaining < 0, "" );
				_readValues[ index ] = readValue();
				if ( incremental ) {
					readPos = dictIndex.getPosition();
				}
			}
			return _readValues;
		}
		return null;
	}

	boolean seekValue( Position pos, byte tag )
			throws CollationException, EOFException {
		// Tags outside 21..36 are only logged.
		Log.log( 8, tag < 21 || tag > 36, "must not be called with this tag" );
		seek( pos );
		boolean found = advanceTo( tag );
		if ( !found ) {
			return false;
		}

		if ( valueLength <= 0 ) {
			return false;
		}
		Log.log( 8, repeats[ slot ] != 1, "" );
		int[] values = readValues( true );
		int entry = -1;
		// The first value is an entry number, and pos is rewritten in place to point at that
		// entry.
		entry = values[ 0 ];
		Log.log( 8, entry >= source.collation.totalEntries, "" );

		if ( entry < source.collation.totalEntries ) {
			pos.reset();
			source.moveTo( pos, entry );
			return true;
		}
		return false;
	}
	
	public int[] readIntPair(int entryId) throws EOFException, CollationException{
		// The result is {1, value of tag 1, value of tag 2}, or {0, -1, -1} if the entry or either
		// tag is missing.
		int[] results = new int[3];
		results[0] = 0;
		results[1] = results[2] = -1;
		Position pos = source.findEntry(entryId);
		if (null == pos){
			return results;
		}
		seek(pos);
		int value = -1;
		int firstInt = -1;
		int secInt = -1;
		do{
			value = advance();
			final int[] values = 1 == value || 2 == value ? readValues(true): null;
			if ( 1 == value){
				if (values != null && values.length == 1){
					firstInt = values[0];
				}else {
					Log.log( 8, "Only one value expected for tag " + value);
				}
			}else if ( 2 == value){
				if (values != null && values.length == 1){
					secInt = values[0];
				}else {
					Log.log( 8, "Only one value expected for tag " + value);
				}
			}
			
		}while ((firstInt == -1 || secInt == -1) && value != -1);
		
		if (firstInt != -1 && secInt != -1){
			results[0] = 1;
			results[1] = firstInt;
			results[2] = secInt;
		}		
		return results;
	}
	
	/**
	 * Returns -1 when the tag is absent, has no bytes, or holds more than one value.
	 */
	public int readInt(Position pos, int id) throws EOFException{
		int value = -1;
		if (find(pos, (byte)id)){
			int[] values = readValues(false);
			if (values != null){
				if (values.length !=1){
					Log.log(8, "Only one value expected but found " +values.length + " values for tag " + id);
				}else {
					value = values[0];
				}
			}
		}
		return value;
	}
	
	public String readString(Position pos, int id) throws EOFException{
		String string = null;
		// The tag's value is an entry number whose text becomes the result. The result is null
		// when the tag is absent or the text is empty.
		int value = readInt(pos, id);
		if (value != -1){
			char[] labels = source.readEntry( value);			
			if (labels != null && labels.length > 0){				
				string = com.dalvilix.search.TextUtil.normalize(new String(labels));				
			}
		}
		return string;
	}
	
	int[] readInts(Position pos, int id) throws EOFException{
		Vector values = new Vector();
		int[] ints = null;
		if (find(pos, (byte)id)){
			// Keeps reading until the tag's bytes are used up. The result is null when nothing was
			// collected.
			do{
				 ints = readValues(true);
				if (ints != null){
					for (int i = 0; i < ints.length; i++){
						values.addElement(new Integer(ints[i]));
					}
				}
			}while(ints != null);
		}else {
			ints = null;
		}
		
		if (values.size() > 0){
			ints = new int[values.size()];			
			for (int i = 0; i < values.size(); i++){
				ints[i] = ((Integer) values.elementAt(i)).intValue();
			}
		}		
		return ints;
	}
	
	String[] readStrings(Position pos, int id) throws EOFException{
		String[] strings = null;		
		int[] ids = readInts(pos, id);
		if (ids != null){
			final Vector stringsTmp = new Vector();
			for (int i = 0; i < ids.length; i++){
				 char[] labels = source.readEntry(ids[i]);			
				// Entries with empty text are left out. The result is null if nothing remains.
				if (labels != null && labels.length > 0){					
					stringsTmp.addElement(TextUtil.normalize(new String(labels)));					
				}
			}
			if (stringsTmp.size() > 0){
				strings = new String[stringsTmp.size()];
				for (int i = 0; i < stringsTmp.size(); i++){
					strings[i] = (String) stringsTmp.elementAt(i);
				}
			}			
		}		
		return strings;
	}
}
