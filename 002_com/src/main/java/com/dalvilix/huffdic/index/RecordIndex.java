package com.dalvilix.huffdic.index;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.engine.format.pdb.RecordSource;

/**
 * its goal is to mimic a indexInfo needed for the getOffset method. It holds, in
 * an attribute, all the data loaded from the file.
 * 
 */
class RecordIndex
{
	private int[] chunkEnds;

	private int recordCount;

	private int[] chunkRecordCounts;

	private byte[][] chunkData;

	private int bitShift;

	private int[][] offsetTables;/** [chunkNumber][entryNumber] */

	/**
	 * Create the indexInfo to be able to give the needed offsets.
	 * 
	 * @param records
	 *            the recordProvider (allows to call records.getRecord(x)).
	 * @param firstRecord
	 *            the number of the firstRecord to use for creating the indexInfo (usually first idx record)
	 * @param recordCount
	 *            the number of record to use for creating the indexInfo (usually the number of idx records).
	 */
	RecordIndex(RecordSource records, int firstRecord, int recordCount)
	{
		// With no records the index stays uninitialised, so lookups return 0 or -1 instead of
		// throwing.
		if (recordCount < 1)
		{
			chunkEnds = null;
			return;
		}
		this.recordCount = recordCount;
		this.chunkRecordCounts = new int[recordCount];
		this.chunkEnds = new int[recordCount];
		this.offsetTables = new int[recordCount][];
		this.chunkData = new byte[recordCount][];

		// first record loading
		this.chunkData[0] = records.getRecord(firstRecord);
		ByteReader reader = new ByteReader(this.chunkData[0],true);

		try
		{
			int magic = reader.readInt();
			// Only the first record carries the second int check; the later records are only
			// checked by their leading int.
			if ((magic != 0x44415450) || (reader.readInt() != 0xc)) throw new Exception("File corrupted OR book not supported");
			reader.skip(1);
			// bitShift sets the group size of the offset tables: each stored int covers 1 <<
			// bitShift entries.
			this.bitShift = (reader.readByte()) & 0xFF;
			this.chunkRecordCounts[0] = (reader.readShort()) & 0xFFFF;
			// The first record alone holds one end position per record, read right after its
			// 12-byte header.
			for (int u = 0; u < this.recordCount; u++)
				this.chunkEnds[u] = reader.readInt();
			// This is a rounded-up division by the group size, e.g. 100 entries with bitShift 4
			// give ((99 >> 4) + 1) = 7 ints.
			int nbCounts = ((this.chunkRecordCounts[0] - 1) >> this.bitShift) + 1;
			this.offsetTables[0] = new int[nbCounts];
			for (int u = 0; u < nbCounts; u++)
				this.offsetTables[0][u] = reader.readInt();

			// other records loading
			for (int u = 1; u < this.recordCount; u++)
			{
				this.chunkData[u] = records.getRecord(firstRecord + u);
				reader = new ByteReader(this.chunkData[u],true);

				magic = reader.readInt();
				if (magic != 0x44415450) throw new Exception("File corrupted OR book not supported");
				// This skips the rest of the 12-byte header so the count is read at the same place
				// as in the first record.
				reader.skip(6);
				this.chunkRecordCounts[u] = (reader.readShort()) & 0xFFFF;
				int recordcount = ((this.chunkRecordCounts[u] - 1) >> this.bitShift) + 1;
				this.offsetTables[u] = new int[recordcount];
				for (int v = 0; v < recordcount; v++)
					this.offsetTables[u][v] = reader.readInt();
			}

		}
		catch (Exception e)
		{
			// Any read failure, including an array overrun in ByteReader, leaves the whole index
			// disabled rather than partly filled.
			Log.log(8, "read error", e);
			this.chunkEnds = null;
		}
	}

	/**
	 * This method i get the position of a specific recordNumber. It give the absolutePosition from the endof thehuffdic
	 * header (not the absolute position)
	 * 
	 * @param recordNumber
	 *            the number of the entry searched
	 * @return the absolute position of the slected entry
	 */
	int lookupEntry(int recordNumber)
	{
		if (this.chunkEnds == null)
		{
			Log.log(8, "HuffdicTable not rightly initialized");
			return 0;
		}

		int chunk = 0;
		// Record numbers are 1-based on input and 0-based inside a chunk.
		recordNumber--;

		// The loop moves into the next chunk while the number reaches this chunk's count; a number
		// past the last chunk is clamped to that chunk's count.
		while (recordNumber >= this.chunkRecordCounts[chunk]) // search the corresponding chunk
		{
			if (chunk >= this.recordCount - 1)
			{
				Log.log(8, "recordNumber too big??");
				recordNumber = this.chunkRecordCounts[chunk];
				break;
			}
			recordNumber -= this.chunkRecordCounts[chunk++];
		}
		return readEntry(chunk, recordNumber);
	}

	/**
	 * Used to get a record position from a specified chunk.
	 * 
	 * @param chunk
	 * @param recordNumber
	 * @return 16-bits absolute position in the chunk (without the file's global offset).
	 */
	private int readEntry(int chunk, int recordNumber)
	{
		// 12 = length of header ; *4 = the table is sets of int(4 bytes) ; *2 = the serie is 16bits wide
		byte buf[] = this.chunkData[chunk];
		int chunkRecordCount = this.chunkRecordCounts[chunk];
		// Layout: 12-byte header, then the int offset table (4 bytes each), then 16-bit entries (2
		// bytes each). E.g. 100 entries, bitShift 4 and entry 5 give 12 + 28 + 10 = 50.
		int pos = 12 + (((((chunkRecordCount - 1) >> this.bitShift) + 1) << 2) + (recordNumber << 1));
		// The first chunk also holds the table of per-record end ints, 4 bytes per record, ahead
		// of its offset table.
		if (chunk == 0) pos += this.recordCount << 2;
		// Two bytes are read, so pos must leave room for pos + 1; bad positions are clamped
		// instead of throwing.
		if ((pos < 0) || (pos >= buf.length - 1)) // just a safety
		{
			Log.log(8, "MUST not be");
			if (buf.length < 2) return 0;
			pos = (pos < 0) ? 0 : buf.length - 2;
		}
		// The entry is a big-endian unsigned 16-bit value.
		return ((buf[pos++] & 0xFF) << 8) | (buf[pos] & 0xFF);
	}

	/**
	 * Return the absoluteRecordNumber (should be the FIRST record ???) corresponding to the position in the file. It will be the
	 * record containing the position passed as parameter.
	 * 
	 * @param positionInFile
	 *            the position searched. If it is passed as virtualPosition, it will be gloabal Position. If passed as
	 *            globalFilePosition , it will be the recNum
	 * @return the absoluteRecordNumber of the record containing the position passed as parameter.
	 */
	int findRecordIndex(int positionInFile)
	{
		if (this.chunkEnds == null)
		{
			Log.log(8, "HuffdicTable not rightly initialized");
			return -1;
		}
		int chunk = 0;
		// This finds the first chunk whose recorded end reaches the position.
		while (this.chunkEnds[chunk] < positionInFile)
		{
			chunk++;
			Log.logIf(8, (chunk >= this.chunkEnds.length), "error (treated)");
			if (chunk >= this.chunkEnds.length)
			{
				// A position past every chunk end returns the total entry count.
				int res = 0;
				for (int u = 0; u < this.chunkEnds.length; u++)
					// if the position is over the table length, return
					// highest value
					res += this.chunkRecordCounts[u];
				return res;
			}
		}

		if (this.offsetTables[chunk].length == 0)
		{
			Log.log(8, "HuffdicTable not rightly initialized");
			return -1;
		}
		int pos = binarySearch(this.offsetTables[chunk], positionInFile);
		// binarySearch returns -1 when the key is below the first value; this clamps to the first
		// group.
		if (pos < 0) pos = 0;
		int val = this.offsetTables[chunk][pos];

		Log.logIf(8, (this.offsetTables[chunk][pos] > positionInFile)
				|| (((pos + 1) < this.offsetTables[chunk].length) && (this.offsetTables[chunk][pos + 1] < positionInFile)),
				"error int getOffset()");
		// The index of the first entry in the found group; the walk below adds entry lengths until
		// it passes the position.
		int detectedNumber = pos << this.bitShift; // first detected record
		// number of the chunk (the one
		// having a offset close to the
		// searched one).
		int detectedRecord = detectedNumber;
		int offset = readEntry(chunk, detectedNumber);
		while (val + offset <= positionInFile)
		{
			detectedNumber++;
			val += offset;
			Log.logIf(8, ((detectedNumber - detectedRecord) > (1 << this.bitShift)), "this is bad");
			// Past the last entry of the chunk the walk stops and the counts of earlier chunks are
			// added below.
			if (detectedNumber >= this.chunkRecordCounts[chunk]) break;
			offset = readEntry(chunk, detectedNumber);

		}
		int recordCount = 0;
		for (int u = 0; u < chunk; u++)
			recordCount += this.chunkRecordCounts[u];
		// The result is 1-based and global: the index in the chunk + 1 + the counts of all earlier
		// chunks.
		return detectedNumber + 1 + recordCount;
	}

	/**
	 * @param recordNumber
	 *            number of the entry to get the offset
	 * @return the number of bytes from start of the first recordvoid to the start of this record
	 */
	int getRecordOffset(int recordNumber)
	{
		if (this.chunkEnds == null)
		{
			Log.log(8, "HuffdicTable not rightly initialized");
			return 0;
		}
		int chunk = 0;
		recordNumber--;

		while (recordNumber > this.chunkRecordCounts[chunk]) // search the corresponding chunk
		{
			if (chunk >= this.recordCount - 1)
			{
				Log.log(8, "recordNumber too big??");
				recordNumber = this.chunkRecordCounts[chunk];
				break;
			}
			recordNumber -= this.chunkRecordCounts[chunk++];
		}
		// The group start offset comes from the table; the entries from the group start up to the
		// target are then added on.
		int arrayIndex = recordNumber >> this.bitShift; // arrayPosition of the
		// looked one.
		if (this.offsetTables[chunk].length == 0) return 0;
		if (arrayIndex < 0) arrayIndex = 0;
		else if (arrayIndex >= this.offsetTables[chunk].length) arrayIndex = this.offsetTables[chunk].length - 1;
		int result = this.offsetTables[chunk][arrayIndex];
		int lastIndex = arrayIndex << this.bitShift;
		for (int idx = lastIndex; idx < recordNumber; idx++)
		{
			result += readEntry(chunk, idx);
		}
		return result;
	}

	/**
	 * This returns the index of the largest value <= key, or -1 if every value is greater; values
	 * must be ascending.
	 */
	private int binarySearch(int[] values, int key)
	{
		int low = 0;
		int high = values.length - 1;
		int mid = 0;

		while (low < high)
		{
			mid = (low + high) >> 1;
			if (values[mid] < key)
				low = mid + 1;
			else if (values[mid] > key)
				high = mid - 1;
			else
				return mid;
		}
		// The loop can stop on a value above the key, so this steps back to keep the floor rule.
		if (values[low] > key) low--;
		return low;
	}

}
