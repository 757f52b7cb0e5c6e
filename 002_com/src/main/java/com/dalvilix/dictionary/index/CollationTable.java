/*
 * Reads a collation table from a byte buffer and uses it to compare and decode dictionary index
 * keys. validate() reads header fields starting at byte 28. It then checks the ligature and
 * character-map sections for their magic ints and zeroes any offset that fails, which disables
 * that feature instead of failing validation. The ligature table, character map and case map are
 * each loaded lazily on first use and are shared by later calls. compareKeys picks plain char-code
 * order or weighted order through the character map, depending on the header's encoding,
 * charMapOffset and extraField27.
 */
package com.dalvilix.dictionary.index;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.search.CharTypes;

import java.io.EOFException;

class CollationTable
    extends DictionaryIndex
{
    /**
     * Set only by readNameTable, so it stays null when the section is 164 bytes or shorter.
     */
    String name = null;
    /**
     * Four bytes per ligature, copied from just after the section's magic int; null until
     * loadLigatureTable succeeds.
     */
    byte[] ligatureTable = null;
    /**
     * Weight per character code, indexed by the char value; a zero weight makes that character
     * ignored by compareWeighted and effectiveLength.
     */
    private char[] charMap = null;
    /**
     * One 16-bit entry per case slot, indexed by char or byte value; loaded lazily by decodeString
     * and decodeChars.
     */
    private char[] caseMap = null;
    int encoding;
    int totalEntries;
    int ligatureOffset;
    int ligatureCount;
    int caseInsensitive;
    private int language;
    private int charMapOffset;
    private int baseOffset;
    private int extraField01;
    private int extraField02;
    private int extraField03;
    private int extraField04;
    private int extraField05;
    private int extraField06;
    private int extraField07;
    private int extraField08;
    private int extraField09;
    private int extraField10;
    private int extraField11;
    private int extraField12;
    private int extraField13;
    private int extraField14;
    private int extraField15;
    private int extraField16;
    private int extraField17;
    private int extraField18;
    private int extraField19;
    private int extraField20;
    private int extraField21;
    private int extraField22;
    private int extraField23;
    private int extraField24;
    private int extraField25;
    private int extraField26;
    private int extraField27;
    /**
     * True only when encoding is 65002, which selects the UTF-8 paths in loadCharMap and
     * decodeChars.
     */
    boolean useUtf8;
    private int caseCount;
    private int reservedY;
    private int caseOffset;
    private int nameLength;
    private int trailerValue;
    
    CollationTable(byte[] data)
        throws CollationException
    {
        super(data);
    }
    
    /**
     * Returns false only when the superclass check fails. A truncated header is logged and
     * tolerated, and a bad ligature or character-map section only zeroes its offset, so the table
     * still validates with that feature turned off.
     */
    @Override
    protected boolean validate()
    {
        if (!super.validate())
        {
            return false;
        }
        try
        {
            // The base header is seven ints from byte 28, ending at 56. The extended block of 27
            // ints (108 bytes) therefore ends at 164, which explains the two thresholds below.
            setPosition(28);
            readBaseHeader();
            if (sectionLength > 56)
            {
                readExtendedHeader();
            }
            if (sectionLength > 164)
            {
                readNameTable();
            }
        }
        catch (EOFException e)
        {
            // Fields read before the EOF keep their values; the rest keep their defaults of 0 or
            // null.
            Log.log(4, "not very good", e);
        }
        // Offset and count are zeroed together, so later code can test either one to see whether
        // ligatures exist.
        if ((ligatureOffset == 0) || (ligatureCount == 0))
        {
            ligatureOffset = 0;
            ligatureCount = 0;
        }
        if (ligatureOffset != 0)
        {
            setPosition(ligatureOffset);
            try
            {
                // The section must start with the expected magic int, or ligatures are disabled.
                if (super.readInt() != LIGATURE_TABLE_MAGIC)
                {
                    Log.log(4, "strange..but same comportement as in the C++ code is used");
                    ligatureOffset = 0;
                    ligatureCount = 0;
                }
            }
            catch (EOFException e)
            {
                Log.log(8, "");
                ligatureOffset = 0;
                ligatureCount = 0;
            }
        }
        // A character-map section needs a 4-byte magic plus 256 entries; if offset + 260 runs past
        // the data, the map is disabled. This check uses 256 even for UTF-8 tables, whose size
        // comes from caseCount.
        if (charMapOffset + 4 + 256 > data.length)
        {
            charMapOffset = 0;
        }
        if (charMapOffset != 0)
        {
            setPosition(charMapOffset);
            try
            {
                if (super.readInt() != CHAR_MAP_MAGIC)
                {
                    charMapOffset = 0;
                }
            }
            catch (EOFException e)
            {
                Log.log(8, "");
                charMapOffset = 0;
            }
        }
        // Always true once the superclass accepted the data; problems found above only disable
        // features.
        return true;
    }
    
    private void readBaseHeader()
        throws EOFException
    {
        encoding = readInt();
        language = readInt();
        totalEntries = readInt();
        charMapOffset = readInt();
        ligatureOffset = readInt();
        ligatureCount = readInt();
        baseOffset = readInt();
        useUtf8 = (encoding == 65002);
        Log.log(2, "type:" + type + "; subsystem:" + subsystem + "; version:" + version + "; ent_tab:" + entryTableOffset + "; nb_ent:" + entryCount + "; encoding:" + encoding + "; language:" + language + "; total_nb_ent:" + totalEntries);
    }
    
    /**
     * Reads 27 consecutive ints. In this class only extraField27 is used afterwards, by
     * compareKeys.
     */
    private void readExtendedHeader()
        throws EOFException
    {
        extraField01 = readInt();
        extraField02 = readInt();
        extraField03 = readInt();
        extraField04 = readInt();
        extraField05 = readInt();
        extraField06 = readInt();
        extraField07 = readInt();
        extraField08 = readInt();
        extraField09 = readInt();
        extraField10 = readInt();
        extraField11 = readInt();
        extraField12 = readInt();
        extraField13 = readInt();
        extraField14 = readInt();
        extraField15 = readInt();
        extraField16 = readInt();
        extraField17 = readInt();
        extraField18 = readInt();
        extraField19 = readInt();
        extraField20 = readInt();
        extraField21 = readInt();
        extraField22 = readInt();
        extraField23 = readInt();
        extraField24 = readInt();
        extraField25 = readInt();
        extraField26 = readInt();
        extraField27 = readInt();
    }
    
    /**
     * Reads six ints, decodes the name from its own offset and length, then reads one more int.
     */
    private void readNameTable()
        throws EOFException
    {
        caseInsensitive = readInt();
        caseCount = readInt();
        reservedY = readInt();
        caseOffset = readInt();
        int nameOffset = readInt();
        nameLength = readInt();
        int enc = encoding;
        // The name is decoded with 65001 whenever the table's encoding is 65002.
        if (enc == 65002)
        {
            enc = 65001;
        }
        name = readEncoded(nameOffset, nameLength, enc);
        trailerValue = readInt();
    }
    
    /**
     * Uses long arithmetic so that offset + 4 + 4 * count cannot overflow int. For example, offset
     * 1000 and count 10 need at least 1044 bytes of data. On any failure the table stays null, so
     * each caller will try again next time.
     */
    private void loadLigatureTable()
    {
        if ((ligatureOffset <= 0) || (ligatureCount <= 0) || ((long)ligatureOffset + 4L + 4L * ligatureCount > data.length))
        {
            ligatureTable = null;
            return;
        }
        // The bounds check above guarantees count * 4 fits in the data, so this shift cannot
        // overflow.
        ligatureTable = new byte[ligatureCount << 2];
        setPosition(ligatureOffset + 4);
        try
        {
            for (int i = 0; i < ligatureCount << 2; i++)
            {
                ligatureTable[i] = readByte();
            }
        }
        catch (EOFException e)
        {
            ligatureTable = null;
        }
    }
    
    /**
     * The map has 256 entries for single-byte tables and caseCount entries for UTF-8 tables.
     * Entries are two bytes wide only for case-sensitive UTF-8 tables and one byte otherwise, and
     * they follow a 4-byte magic.
     */
    private void loadCharMap()
    {
        if (charMapOffset <= 0)
        {
            charMap = null;
            return;
        }
        int mapSize = 256;
        if (useUtf8)
        {
            mapSize = caseCount;
        }
        long entryWidth = ((useUtf8) && (caseInsensitive == 0)) ? 2L : 1L;
        // caseCount comes from the file, so it may be negative or too large; either case leaves
        // the map null.
        if ((mapSize < 0) || ((long)charMapOffset + 4L + entryWidth * mapSize > data.length))
        {
            charMap = null;
            return;
        }
        charMap = new char[mapSize];
        setPosition(charMapOffset + 4);
        if ((useUtf8) && (caseInsensitive == 0))
        {
            try
            {
                for (int i = 0; i < mapSize; i++)
                {
                    charMap[i] = ((char)readShort());
                }
            }
            catch (EOFException e)
            {
                charMap = null;
            }
        }
        else
        {
            try
            {
                for (int i = 0; i < mapSize; i++)
                {
                    // Masking keeps byte weights in 0..255 instead of sign-extending values above
                    // 127.
                    charMap[i] = ((char)(readByte() & 0xFF));
                }
            }
            catch (EOFException e)
            {
                charMap = null;
            }
        }
    }
    
    /**
     * Reads caseCount 16-bit entries starting 4 bytes after caseOffset, with a bounds check in
     * long arithmetic. If the count is zero or negative, or the data is too short, the map stays
     * null.
     */
    private void loadCaseMap()
    {
        if ((caseCount <= 0) || ((long)caseOffset + 4L + 2L * caseCount > data.length))
        {
            caseMap = null;
            return;
        }
        caseMap = new char[caseCount];
        setPosition(caseOffset + 4);
        try
        {
            for (int i = 0; i < caseCount; i++)
            {
                caseMap[i] = ((char)readShort());
            }
        }
        catch (EOFException e)
        {
            caseMap = null;
        }
    }
    
    /**
     * If the ligature table cannot be loaded, the input array is returned unchanged and the next
     * call tries to load it again.
     */
    byte[] applyLigatures(byte[] ba, int charOffset, int charLength)
    {
        if (ligatureTable == null)
        {
            loadLigatureTable();
            if (ligatureTable == null)
            {
                Log.log(8, "Error initializing the ligature table");
                return ba;
            }
        }
        return CharTypes.applyLigatures(ba, charOffset, charLength, ligatureTable, false);
    }
    
    /**
     * Encodes the text to code page 1252, applies ligatures with the final flag set to true
     * (applyLigatures passes false), then widens each byte to a char in 0..255. Without a ligature
     * table the encoded bytes are widened unchanged.
     */
    char[] encodeLigatures(String text)
    {
        byte[] bytes = CharTypes.encode(text, 1252);
        if (ligatureTable == null)
        {
            loadLigatureTable();
            if (ligatureTable == null)
            {
                Log.log(8, "Error initializing the ligature table");
                char[] ca = new char[bytes.length];
                for (int i = 0; i < bytes.length; i++)
                {
                    ca[i] = ((char)(bytes[i] & 0xFF));
                }
                return ca;
            }
        }
        bytes = CharTypes.applyLigatures(bytes, 0, bytes.length, ligatureTable, true);
        char[] ca = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            ca[i] = ((char)(bytes[i] & 0xFF));
        }
        return ca;
    }
    
    int getBaseOffset()
    {
        return baseOffset;
    }
    
    /**
     * Reads the 16-bit value at entryEnd(entryIndex) as unsigned, so 0xFFFF gives 65535, not -1.
     */
    int readOffset(int entryIndex)
        throws EOFException
    {
        setPosition(entryEnd(entryIndex));
        return super.readShort() & 0xFFFF;
    }
    
    /**
     * Loads the case map on first use and passes it along with the case-insensitivity flag; the
     * map may still be null if loading failed.
     */
    String decodeString(byte[] bytes, int off, int len)
    {
        if (caseMap == null)
        {
            loadCaseMap();
        }
        return CharTypes.decodeString(bytes, off, len, caseMap, caseInsensitive != 0);
    }
    
    /**
     * Sort chars depend only on the case-insensitivity flag; no case map is passed.
     */
    char[] toSortChars(String str)
    {
        return CharTypes.toChars(str, caseInsensitive != 0, null);
    }
    
    /**
     * Characters below mapSize take their weight from charMap; others use CharTypes' mapping if it
     * has one, or else themselves. Callers must pass a mapSize no larger than charMap's length; 0
     * is used when there is no map.
     */
    final char mapChar(char c, int mapSize)
    {
        if (c < mapSize)
        {
            return charMap[c];
        }
        if (CharTypes.isMapped(c))
        {
            return CharTypes.mapped(c);
        }
        return c;
    }
    
    // Compares through the character map, skipping characters that map to zero.
    private final int compareWeighted(char[] array1, char[] array2)
    {
        if (charMap == null)
        {
            loadCharMap();
        }
        // With no map, every character falls back to the CharTypes mapping or to itself.
        int nMapSize = 0;
        if (charMap != null)
        {
            nMapSize = charMap.length;
        }
        int i1 = array1.length;
        int i2 = array2.length;
        if ((i1 == 0) && (i2 == 0))
        {
            return 0;
        }
        char c1 = '\000';
        char c2 = '\000';
        char m1 = '\000';
        char m2 = '\000';
        boolean s_stop = false;
        int s1 = 0;
        int s2 = 0;
        // Leading zero-weight characters are skipped, so keys that differ only in ignored
        // characters compare equal.
        while ((s1 < i1) && (mapChar(array1[s1], nMapSize) == 0)) {
            s1++;
        }
        while ((s2 < i2) && (mapChar(array2[s2], nMapSize) == 0)) {
            s2++;
        }
        // Each pass compares one significant character from each side and stops at the first
        // differing weight. When the loop ends, c1/c2 and m1/m2 hold the last pair compared.
        while ((s1 < i1) && (s2 < i2) && (!s_stop))
        {
            c1 = array1[s1];
            c2 = array2[s2];
            m1 = mapChar(c1, nMapSize);
            m2 = mapChar(c2, nMapSize);
            s_stop = m1 != m2;
            s1++;
            s2++;
            while ((s1 < i1) && (mapChar(array1[s1], nMapSize) == 0)) {
                s1++;
            }
            while ((s2 < i2) && (mapChar(array2[s2], nMapSize) == 0)) {
                s2++;
            }
        }
        if (s_stop)
        {
            // When weights differ, a character inside the map sorts before one outside it,
            // whatever the weights. With a 256-entry map, 'z' (122) sorts before U+0100. Otherwise
            // the lower weight wins.
            if ((c1 < nMapSize) && (c2 >= nMapSize)) {
                return -1;
            }
            if ((c1 >= nMapSize) && (c2 < nMapSize)) {
                return 1;
            }
            if (m1 < m2) {
                return -1;
            }
            return 1;
        }
        // With no differing weight, the key that runs out of significant characters first sorts
        // first; trailing ignored characters were already skipped.
        boolean e1 = s1 >= i1;
        boolean e2 = s2 >= i2;
        if ((e1) && (e2)) {
            return 0;
        }
        if (e1) {
            return -1;
        }
        if (e2) {
            return 1;
        }
        // The loop exits only when a side is exhausted or s_stop is set, so this line is not
        // reached.
        Log.log(8, "Must be impossible");
        return 0;
    }
    
    /**
     * Plain char-code order is used only for non-UTF-8 tables with no character-map offset.
     * Otherwise weighted order is used, and when extraField27 is nonzero, weighted ties are broken
     * by char codes.
     */
    final int compareKeys(char[] array1, char[] array2)
    {
        if ((!useUtf8) && (charMapOffset == 0))
        {
            return compareLiteral(array1, array2);
        }
        int result = compareWeighted(array1, array2);
        if ((result == 0) && (extraField27 != 0)) {
            return compareLiteral(array1, array2);
        }
        return result;
    }
    
    /**
     * Compares by raw char codes, with a prefix sorting first: "ab" < "abc" gives -1, "abd" vs
     * "abc" gives 1.
     */
    private final int compareLiteral(char[] array1, char[] array2)
    {
        int i1 = array1.length;
        int i2 = array2.length;
        int idx = 0;
        while ((idx < i1) && (idx < i2) && (array1[idx] == array2[idx])) {
            idx++;
        }
        if ((idx >= i1) && (idx >= i2)) {
            return 0;
        }
        if (idx >= i1) {
            return -1;
        }
        if (idx >= i2) {
            return 1;
        }
        if (array1[idx] < array2[idx]) {
            return -1;
        }
        return 1;
    }
    
    /**
     * Returns the length up to and including the last character with nonzero weight. Weights
     * [5,0,7,0,0] give 3, and all zeros give 0.
     */
    public int effectiveLength(char[] c)
    {
        if (charMap == null)
        {
            loadCharMap();
        }
        int len = 0;
        for (int ii = 0; ii < c.length; ii++)
        {
            char original = c[ii];
            char weight;
            if ((charMap != null) && (original < charMap.length)) {
                weight = charMap[original];
            } else if (CharTypes.isMapped(original)) {
                weight = CharTypes.mapped(original);
            } else {
                weight = original;
            }
            if (weight != 0) {
                len = ii + 1;
            }
        }
        return len;
    }
    
    /**
     * A nonzero ligatureCount takes priority over useUtf8, so ligature tables always widen raw
     * bytes. Case-insensitive UTF-8 maps each byte through the case map. Case-sensitive UTF-8
     * decodes first and then maps each char. Any other encoding just widens the bytes.
     */
    public char[] decodeChars(byte[] array, int offset, int length)
    {
        if (caseMap == null)
        {
            loadCaseMap();
        }
        char[] chars = null;
        if (ligatureCount > 0)
        {
            chars = new char[length];
            for (int ii = 0; ii < length; ii++) {
                chars[ii] = ((char)(array[(ii + offset)] & 0xFF));
            }
        }
        else if (useUtf8)
        {
            if (caseInsensitive != 0)
            {
                chars = new char[length];
                for (int i = 0; i < length; i++) {
                    int b = array[(i + offset)] & 0xFF;
                    if ((caseMap != null) && (b < caseMap.length)) {
                        chars[i] = caseMap[b];
                    } else {
                        chars[i] = (char)b;
                    }
                }
            }
            else
            {
                chars = CharTypes.decodeBytes(array, offset, length).toCharArray();
                // Every decoded char is passed through the case map.
                for (int i = 0; i < chars.length; i++) {
                    if ((caseMap != null) && (chars[i] < caseMap.length)) {
                        chars[i] = caseMap[chars[i]];
                    }
                }
            }
        }
        else
        {
            chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = ((char)(array[(i + offset)] & 0xFF));
            }
        }
        return chars;
    }
}
