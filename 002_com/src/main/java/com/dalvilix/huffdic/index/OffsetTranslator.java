package com.dalvilix.huffdic.index;

import com.dalvilix.common.util.logging.Log;

/**
 * this class holds all the data about the entries to be able to make the file offsets to real char offsets translation
 * 
 */
class OffsetTranslator
{
	private byte[] flags;

	private int cachedIndex;

	private int cachedPosition;

	// leading continuation bytes of a character begun in the previous record
	private int skipped;

	// calculate the number of bytes as continuation bytes
	static int skipContinuationBytes(byte[] buffer)
	{
		int pos = 0;
		while ((pos < buffer.length) && ((buffer[pos] & 0xC0) == 0x80))
		{
			pos++;
		}
		return pos;
	}

	/**
	 * Create a TranslationTable that is adapted to translate positions from offsets to real text positions.
	 * 
	 * @param buffer
	 *            the data to process
	 * @param b_size
	 *            the size of the buffer
	 * @param translationOffset
	 *            the offset up to which the cached position is advanced while building the table
	 */
	OffsetTranslator(byte[] buffer, int b_size, int translationOffset)
	{
		this.skipped = skipContinuationBytes(buffer);
		int pos = skipped;
		int i = 0;
		// This gives one flags byte per 4 bytes of buffer, rounded up: a 9-byte buffer gives 3.
		int flagsTextLength = (buffer.length - 1 >> 2) + 1;
		this.flags = new byte[flagsTextLength];
		int couple = 0;
		byte flag = 0;
		int more = 0;
		while (pos < b_size)
		{
			more = 0;
			Log.logIf(8, ((buffer[pos] & 0xC0) != 0xC0) && ((buffer[pos] & 0x80) == 0x80), "Error : unsynchronized");
			// A lead byte 11xxxxxx is shifted left until 10 shows in the top bits; the shift count
			// is the number of continuation bytes, capped at 4.
			if ((buffer[pos] & 0xC0) == 0xC0)
			{
				flag = buffer[pos];
				do
				{
					more++;
					flag = (byte) (flag << 1);
				}
				while (((flag & 0xC0) != 0x80) && (more < 4));
				Log.logIf(8, ((byte) (flag << 1) & 0xC0) != 0x80 && (more >= 4), "strange.. more = big error");

				pos += more;
			}
			pos++;
			Log.logIf(8, i >= this.flags.length, "error !!!");
			// The count goes into the 2-bit slot for this character, the lowest bits first; a
			// count of 4 does not fit in 2 bits.
			this.flags[i] |= more << (couple << 1);
			couple++;
			if (couple > 3)
			{
				couple = 0;
				i++;
				// This keeps the last full group boundary at or before translationOffset as the
				// starting point for later lookups.
				if (translationOffset >= pos)
				{
					this.cachedIndex = i << 2;
					this.cachedPosition = pos - skipped;
				}
			}
		}
	}

	/**
	 * Do the translation between the serie of "english-like" positions.
	 * 
	 * @param offset
	 *            start of the current entry in the huffdic contents
	 * @param charIndex
	 *            the position (usually start of a word or page) searched from the client.
	 * @return the real text position as understood by non="but-sized" devices
	 */
	int computeByteOffset(int offset, int charIndex)
	{
		int position = 0;
		int i = 0;
		Log.logIf(2, (charIndex < this.cachedIndex), "not optimisated");
		// Lookups below the cached index start from zero, so calls with rising charIndex stay cheap.
		if (charIndex >= this.cachedIndex)
		{
			position = this.cachedPosition;
			i = this.cachedIndex >> 2;
		}

		int groupIndex = charIndex >> 2;
		if (groupIndex > this.flags.length)
		{
			groupIndex = this.flags.length;
			Log.log(8, "The translation table length is invalid. Will generate wrong file positions.");
		}

		for (; i < groupIndex; i++)
		{
			byte b = this.flags[i];
			// Each group of 4 characters takes 4 bytes plus its extra bytes; flags 0b00010100 adds
			// 4 + 0 + 1 + 1 + 0 = 6.
			position += 4 + (b & 0x3) + ((b >> 2) & 0x3) + ((b >> 4) & 0x3) + ((b >> 6) & 0x3);
		}

		// The cache moves to the last whole group reached by this call.
		this.cachedPosition = position;
		this.cachedIndex = i << 2;

		if (groupIndex < this.flags.length)
		{
			byte b = this.flags[groupIndex];
			// The leftover 1 to 3 characters of a partial group are added from the low bits
			// upward.
			int remaining = charIndex & 0x3;
			for (int j = 0; j < remaining; j++)
			{
				position += 1 + (b & 0x3);
				b = (byte) (b >> 2);
			}
		}
		else
		{
			Log.log(8, "The translation table length is invalid. Will generate wrong file positions.");
		}
		return offset + skipped + position;
	}

	/**
	 * @param position
	 *            the position from the "english like" that must be adjusted over the closest char boundary
	 * @return the adjusted position (matching char boundary)
	 */
	int findCharBoundary(int position)
	{

		int currentPosition = 0;
		int index = 0;
		int res = 0;
		int b = 0;
		position = Math.max(position - skipped, 0);
		Log.logIf(2, (position < this.cachedPosition), "HUFFDIC not optimisated --> normal if a jump");
		// This walks whole groups from the cache until the byte position is reached or passed.
		if (position >= this.cachedPosition)
		{
			currentPosition = this.cachedPosition;
			Log.logIf(8, (this.cachedIndex & 0x3) != 0, "ERROR");
			index = this.cachedIndex >> 2;
		}
		while ((currentPosition < position) && (index < this.flags.length))
		{
			b = this.flags[index];
			currentPosition += 4 + (b & 0x3) + ((b >>> 2) & 0x3) + ((b >>> 4) & 0x3) + ((b >>> 6) & 0x3);
			index++;
			Log.logIf(8, (index >= this.flags.length), "strange");
		}

		// This steps back one character at a time from the end of the group, the high slots first,
		// to get to the character holding the position.
		if (currentPosition > position)
		{
			currentPosition -= 1 + ((b >>> 6) & 0x3);
			res = 1;
		}
		if (currentPosition > position)
		{
			currentPosition -= 1 + ((b >>> 4) & 0x3);
			res = 2;
		}
		if (currentPosition > position)
		{
			currentPosition -= 1 + ((b >>> 2) & 0x3);
			res = 3;
		}
		if (currentPosition > position)
		{
			currentPosition -= 1 + (b & 0x3);
			res = 4;
		}

		Log.logIf(4, (currentPosition != position), "Position requested is inside a multibytes character: normal only if gotoPage/calculatePreviousPage.");
		// The result is a character index: 4 per group, minus the characters stepped back over.
		return (index << 2) - res;
	}
}
