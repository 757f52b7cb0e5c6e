/*
 * Searches a dictionary index stored in a RecordSource. The record at the base offset holds a
 * master index, the records after it hold per-record entry indexes (addressed by 1-based record
 * number), and data blocks for keywords follow those. A Cursor (record, entry) names one entry:
 * moveCursor walks it across records using the master index's record lengths, and searchChars
 * places it with the master slot search followed by the record's entry search. lookup gathers
 * equal headwords into a Vector of Match objects and, when a type-2 inflection index is loaded,
 * adds headwords reached by swapping trailing query pieces or by applying 23 rule keys that
 * rebuild words from inflection entries. One record index and one data block are cached at a time,
 * so reading calls change shared state.
 */
package com.zalratec.core.layout.dictionary.index;

import com.dalvilix.common.util.logging.Log;
import com.zalratec.core.encoding.CodePage;
import com.zalratec.core.layout.dictionary.io.DataReader;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.zalratec.core.text.CharConverter;

import java.io.EOFException;
import java.util.Vector;

/**
 * Dictionary index class.
 */
public class DictionaryIndex
{
    /**
     * Parsed from the record at offset; it supplies record lengths, slot search, character
     * conversion and the charset used by every lookup here.
     */
    final MasterIndex masterIndex;

    /**
     * String label associated with the dictionary index            
     */
    public String headword;

    private final RecordSource source;
    /**
     * Record number of the master record; record index r lives at offset + r, and data block n at
     * offset + recordCount() + 1 + n.
     */
    private int offset;
    /**
     * Single-entry cache: currentRecord names the record whose parsed RecordIndex is held in
     * recordIndex, and -1 means none is loaded yet.
     */
    private int currentRecord;
    private RecordIndex recordIndex;

    /**
     * Second index read from the same source, used only by the inflection lookups; null when none
     * was loaded or loading failed.
     */
    private DictionaryIndex inflectionIndex;

    /**
     * cachedBlock and dataBuf are shared by readKeyWord and readEntryWord, so reading a word from
     * another block replaces the buffer the other method last used.
     */
    private int cachedBlock;    /*cache for readKeyword*/
    private byte[] dataBuf;     /*cache for readKeyword*/

    /**
     * Reads and validates the master record before any search can run; an invalid master aborts
     * construction with IndexException.
     */
    public DictionaryIndex(RecordSource src, int offset)
        throws IndexException
    {
        cachedBlock = -1;
        source = src;
        byte[] b = source.read(offset);
        this.offset = offset;
        masterIndex = new MasterIndex(b);
        if(!masterIndex.isValid()) {
            throw new IndexException("error init master");
        }
        // Starting with no cached record forces the first loadRecord to read from the source.
        currentRecord = -1;
        recordIndex = null;
        inflectionIndex = null;
        headword = masterIndex.title;
    }

    /**
     * Builds a nested index at record o and keeps it only if it is valid and its master type is 2;
     * on any failure the field is cleared, so inflectionKind later reports 0.
     */
    public boolean loadInflection(int o)
    {
        if(o < 0) {
            return false;
        }
        try {
            inflectionIndex = new DictionaryIndex(source, o);
        }
        catch(IndexException ie) {
            Log.log(8, "not good", ie);
            inflectionIndex = null;
            return false;
        }
        if ( inflectionIndex.masterIndex.type != 2 ) {
            Log.log(8, "not good");
            inflectionIndex = null;
            return false;
        }
        return true;
    }

    /**
     * Loads the cursor's record and checks that its entry lies inside it, so the readers that
     * follow can index recordIndex directly.
     */
    private void seekRecord(Cursor c)
        throws IndexException
    {
        loadRecord(c.record);
        if(c.entry < recordIndex.size()) {
            return;
        }
        throw new IndexException("bad entry requested in the record index");
    }

    /**
     * Reads record offset + r only when r differs from the cached one, so consecutive lookups in
     * one record reuse the parsed index.
     */
    private void loadRecord(int r)
        throws IndexException
    {
        if(r != currentRecord) {
            currentRecord = r;
            byte[] b = source.read(offset + currentRecord);
            if( b == null) {
                throw new IndexException("bad record index");
            }
            recordIndex = new RecordIndex(b);
            if(!recordIndex.isValid()) {
                throw new IndexException("index init exception");
            }
        }
    }

    /**
     * Moves a cursor by delta entries, carrying across record boundaries with
     * masterIndex.recordLength(record - 1). Record r maps to length slot r - 1. Forward example:
     * lengths 5 and 3, cursor (1,4), delta 1: e = 5 is not below 5, so e = 0 and r = 2; 0 < 3
     * gives (2,0). The cursor changes only on success; running off either end or an EOFException
     * returns false.
     */
    public boolean moveCursor(Cursor cursor, int delta)
    {
        Log.log(8, cursor.record <= 0, "error");
        int r = cursor.record;
        int e = cursor.entry + delta;
        if(e < 0) {
            // Backward case: each step adds the length of the preceding record. Example: cursor
            // (3,0), delta -1, length slot 1 = 5: e = -1 + 5 = 4 and r = 2, so the cursor becomes
            // (2,4).
            for(int i = (r - 1) -1; i >= 0; i--) 
            {
                Log.log(1, "verify this part");
                try {
                    e += masterIndex.recordLength(i);
                    r--;
                    if(e >= 0) {
                        cursor.set(r, e);
                        return true;
                    }
                } catch(EOFException ex) {
                    Log.log(8, "");
                    return false;
                }
            }
        } else {
            // Forward case: subtracts whole record lengths until e fits inside a record, or stops
            // once the record count is passed.
            int i = r - 1;
            do {
                if(i >= masterIndex.recordCount()) {
                    break;
                }
                try {
                    int l = masterIndex.recordLength(i);
                    if(e >= l) {
                        e -= l;
                        r++;
                        i++;
                    } else {
                        cursor.set(r, e);
                        return true;
                    }
                } catch(EOFException ex) {
                    Log.log(8, "");
                    return false;
                }
            } while(true);
        }
        return false;
    }

    /**
     * With delta 0 the forward branch still runs, so an entry beyond its record's length carries
     * into later records: lengths 5 and 4 turn (1,7) into (2,2).
     */
    public boolean reposition(Cursor c)
        throws IndexException
    {
        // Normalizes the caller's cursor in place when the position exists.
        return moveCursor(c, 0);
    }

    public boolean moveNext(Cursor c)
    {
        return moveCursor(c, 1);
    }

    public boolean movePrevious(Cursor c)
    {
        return moveCursor(c, -1);
    }

    /**
     * Converts the query into the index's character form (Unicode conversion, transliteration when
     * transliterate is positive, or raw chars) before the shared search.
     */
    public boolean search(String s, Cursor c, boolean exact, boolean sub)
        throws IndexException
    {
        char chars[];
        if(masterIndex.unicode) {
            chars = masterIndex.toUnicodeChars(s);
        } else {
            if(masterIndex.transliterate > 0) {
                chars = masterIndex.toChars(s);
            } else {
                chars = s.toCharArray();
            }
        }
        return searchChars(chars, c, exact, sub);
    }

    /**
     * Places c at the matching or insertion position and reports an exact comparison hit. With
     * exact false it then slides c across neighbouring equal entries: backward when sub is true,
     * forward otherwise.
     */
    private boolean searchChars(char chars[], Cursor c, boolean exact, boolean sub)
        throws IndexException
    {
        boolean found = false;
        try {
            // The master slot is clamped to the last slot and then turned into a 1-based record
            // number, which is the numbering loadRecord and moveCursor use.
            int r = masterIndex.findSlot(chars, masterIndex);
            if(r >= masterIndex.entryCount) {
                r = masterIndex.entryCount - 1;
            }
            r++;
            loadRecord(r);
            int e = recordIndex.findEntry(chars, masterIndex);
            // The cursor is set even on a miss, so callers can start from the insertion point.
            c.set(r, e);
            // An entry index past the record's end means the key sorts after every entry in it, so
            // nothing compares equal.
            if(e >= recordIndex.entryCount) {
                return false;
            }
            found = recordIndex.compareAt(chars, e, masterIndex) == 0;
        } catch(EOFException ex) {
            throw new IndexException("An error occur during the search");
        }
        if(found && !exact) {
            boolean differs = false;
            // A copy is stepped with matchesAt, and c follows it only while the stepped entry
            // still equals the one before.
            Cursor mark = c.copy();
            do {
                if(differs) {
                    break;
                }
                try {
                    // An EOFException ends the walk, leaving the caller's cursor on the last
                    // equal neighbour.
                    differs = !matchesAt(mark, !sub);
                } catch(EOFException ex) {
                    Log.log(8, "must not be", ex);
                    differs = true;
                }
                if(!differs) {
                    c.reposition(mark);
                }
            } while(true);
        }
        return found;
    }

    /**
     * Search with exact false and sub true puts the cursor on the first of a run of equal
     * headwords, and collectMatches then records that run going forward. Errors in either phase
     * are logged and do not discard matches already added.
     */
    public boolean lookup(String s, Vector matchvec, boolean needInflexion)
        throws IndexException
    {
        Cursor a = new Cursor();
        boolean found = false;
        IndexCursor tmp = new IndexCursor(this);
        if(search(s, a, false, true)) {
            found = true;
            try {
                collectMatches(a, 2, matchvec, tmp);
            }
            catch(IndexException ie) {
                Log.log(8, "", ie);
            }
            catch(EOFException ie) {
                Log.log(8, "", ie);
            }
        }
        // inflectionKind chooses the strategy: 1 uses trailing-piece replacement and 2 uses the
        // numbered rule keys, while 0 adds nothing.
        if(needInflexion) {
            int inflectionType = inflectionKind();
            switch(inflectionType) {
                case 0:
                    break;

                case 1:
                    try {
                        found |= lookupInflected(s, matchvec, tmp);
                    }
                    catch(IndexException ie) {
                        Log.log(8, "", ie);
                    }
                    catch(EOFException ie) {
                        Log.log(8, "", ie);
                    }
                    break;

                case 2:
                    try {
                        found |= lookupInflections(s, matchvec, tmp);
                    }
                    catch(IndexException ie) {
                        Log.log(8, "", ie);
                    }
                    catch(EOFException ie) {
                        Log.log(8, "", ie);
                    }
                    break;

                default:
                    Log.log(8, "not allowed or not supported");
                    break;
            }
        }
        return found;
    }

    // found in lookup method
    private void collectMatches(Cursor anchor, int matchWhere, Vector matchvec, IndexCursor indexcursor)
        throws IndexException, EOFException
    {
        TagSet.getInstance();
        // Adds the anchor entry, then keeps adding each following entry while matchesAt finds it
        // equal to its predecessor. The first unequal entry is not added, and duplicates are
        // filtered out by addMatch.
        Cursor cpos = anchor.copy();
        boolean keepgoing = true;
        do {
            if(keepgoing) {
                addMatch(cpos, matchvec, indexcursor, -1, matchWhere, false);
                try {
                    keepgoing = matchesAt(cpos, true);
                }
                catch(EOFException e) {
                    Log.log(4, "EOFException StoreAllEqual", e);
                    keepgoing = false;
                }
                catch(IndexException e) {
                    Log.log(4, "IndexException StoreAllEqual", e);
                    keepgoing = false;
                }
            } else {
                return;
            }
        } while(true);
    }

    // found in lookup method
    private int inflectionKind()
    {
        // Probes the inflection index for tags 7 and 11 (kind 1) and then 27 (kind 2); tags 7 and
        // 11 take precedence when several are present.
        if(inflectionIndex == null) {
            return 0;
        }
        IndexCursor cur = new IndexCursor(inflectionIndex);
        TagSet.getInstance();
        Cursor xsuffix = new Cursor();
        boolean stdType = cur.seekTag(xsuffix, (byte) 27);
        Cursor ssuffix = new Cursor();
        boolean singlePrefix = cur.seekTag(ssuffix, (byte) 11);
        Cursor msuffix = new Cursor();
        boolean multiPrefix = cur.seekTag(msuffix, (byte) 7) | singlePrefix;
        if(multiPrefix) {
            return 1;
        } else {
            if(stdType) {
                return 2;
            } else {
                Log.log(4, "strange but ok...");
                return 0;
            }
        }
    }

    /**
     * For a query whose prefixLength is over 2, splits the prefix into a stem and a trailing key
     * and tries ever shorter keys. Each key found in the inflection index yields replacement
     * keywords under tag sets 7 and 11, and stem + keyword is searched in this index. Example with
     * prefixLength 6 for "walked": the first key is "lked" with stem "wa", later the key "ed" with
     * stem "walk".
     */
    private boolean lookupInflected(String s, Vector matchvec, IndexCursor deittags)
        throws IndexException, EOFException
    {
        boolean retval = false;
        boolean done = false;
        Cursor tempc = new Cursor();
        int tempData[] = new int[0];
        if(inflectionIndex == null) {
            return false;
        }
        char chars[] = s.toCharArray();
        int prefixLen = masterIndex.prefixLength(chars);
        if(prefixLen <= 2) {
            return false;
        }
        // The prefix length is capped at 256, which bounds the key array sizes.
        if(prefixLen > 256) {
            prefixLen = 256;
        }
        IndexCursor allinflections = new IndexCursor(inflectionIndex);
        IndexCursor alldeitags = new IndexCursor(inflectionIndex);
        TagSet.getInstance();
        // The loop runs from prefixLen - 2 down to 0 inclusive, so the last pass searches an empty
        // key.
        for(int multiPrefixAtSuf = prefixLen - 2; !done; multiPrefixAtSuf--) {
            char key[] = new char[multiPrefixAtSuf];
            System.arraycopy(chars, prefixLen - multiPrefixAtSuf, key, 0, multiPrefixAtSuf);
            boolean foundinfl;
            try {
                foundinfl = inflectionIndex.searchChars(key, tempc, false, true);
            }
            catch(IndexException e) {
                Log.log(8, "must not be", e);
                foundinfl = false;
            }
            if(foundinfl) {
                Cursor cpos = tempc.copy();
                alldeitags.seekTag(cpos, (byte) 24);
                // Tag set 7 is processed first and then 11, after which keepgoing ends the inner
                // loop.
                int ntagset = 7;
                boolean keepgoing = true;
                while(keepgoing) { 
                    boolean alltried = false;
                    Cursor tc = tempc.copy();
                    // Each tag set restarts from the inflection search hit; a missing tag or an
                    // empty first entry skips the set.
                    if(!allinflections.seekTag(tc, (byte)ntagset)) {
                        alltried = true;
                    }
                    if(!alltried) {
                        tempData = allinflections.nextEntry(true);
                        if(tempData == null) {
                            alltried = true;
                        }
                    }
                    boolean onlyMulti = false;
                    if(ntagset == 519 && tempData.length != 2) {
                        onlyMulti = !alltried;
                    } else {
                        if(ntagset == 779) {
                            onlyMulti = tempData.length != 3 && !alltried;
                        }
                    }
                    Log.log(8, onlyMulti, "");
                    do {
                        if(alltried) {
                            break;
                        }
                        // nextEntry data is read as {length, position}, and position packs a block
                        // number and a byte offset for readKeyWord.
                        char[] tempDeiVals = inflectionIndex.readKeyWord(tempData[1], tempData[0]);
                        if(tempDeiVals != null) {
                            // Candidate = the first prefixLen - multiPrefixAtSuf query chars
                            // followed by the stored keyword, i.e. the key is swapped for the
                            // keyword.
                            char wdiff[] = new char[(prefixLen - multiPrefixAtSuf) + tempDeiVals.length];
                            System.arraycopy(s.toCharArray(), 0, wdiff, 0, prefixLen - multiPrefixAtSuf);
                            System.arraycopy(tempDeiVals, 0, wdiff, prefixLen - multiPrefixAtSuf, tempDeiVals.length);
                            Cursor cinf = new Cursor();
                            boolean more = search(new String(wdiff), cinf, false, true);
                            do {
                                if(!more) {
                                    break;
                                }
                                // Candidates are kept only if their entry carries tag 25
                                // (needdInflTag true), and each equal headword in the run is
                                // tried.
                                if(addMatch(cinf, matchvec, deittags, ntagset, 3, true)) {
                                    retval = true;
                                }
                                try {
                                    more = matchesAt(cinf, true);
                                }
                                catch(EOFException e) {
                                    more = false;
                                }
                            } while(true);
                        }
                        tempData = allinflections.nextEntry(true);
                        if(tempData == null) {
                            alltried = true;
                        }
                    } while(true);

                    if(ntagset == 7) {
                        ntagset = 11;
                    } else {
                        keepgoing = false;
                    }
                }
            }
            if(multiPrefixAtSuf == 0) {
                done = true;
            }
        }

        return retval;
    }

    /**
     * Writes the first len chars of from backwards into to[beg .. beg+len). Example: "abc" with
     * beg 1 and len 3 gives to[1]='c', to[2]='b', to[3]='a'.
     */
    private void copyReversed(char from[], int start, char to[], int beg, int len)
    {
        for(int i = 0; i < len; i++) {
            to[(beg + len) - i - 1] = from[i];
        }
    }

    /**
     * Builds a key {10 + chop, '\002', reversed head of suff}. If suff is not longer than chop,
     * span.found is set, which makes applyRule skip the search. Example: chop 3 with a 5-char suff
     * gives length 4 and the rule {13, 2, suff[1], suff[0]}.
     */
    private void writeSuffixRule(Span span, int chop, char rule[], int buflen, char suff[], int sufflen)
    {
        boolean found = false;
        int len = 2;
        int mode = 2;
        // The marker 10 + chop is the same code reconstructWord reads as "take chop chars from the
        // context", so rule case 5 + n - 1 pairs with n copied chars.
        rule[0] = (char)(10 + chop);
        rule[1] = '\002';
        if(sufflen > chop) {
            // The length is capped at buflen so the reversed copy stays inside the 30-char rule
            // array.
            if(sufflen - chop < buflen-2) {
                len = (2 + sufflen) - chop;
            } else {
                len = buflen;
            }
            copyReversed(suff, 0, rule, 2, len-2);
        } else {
            found = true;
        }
        span.found = found;
        span.length = len;
        span.mode = mode;
    }

    /**
     * Marker characters 1 to 4 and 10 to 19 are the codes reconstructWord treats as structure
     * rather than letters.
     */
    private final boolean isControlChar(char c)
    {
        return c == '\002' || c == '\003' || c == '\001' || c == '\004' || c >= '\n' && c <= '\023';
    }

    /**
     * Builds the rule key for ruleno and searches the inflection index for it, then for shorter
     * heads of it. Every entry whose leading chars equal the key, and which ends or hits a marker
     * right after it, is handed to collectInflected. Returns true if any such entry produced a
     * match.
     */
    private boolean applyRule(int ruleno, char suffix[], Cursor cur, Vector matchvec, IndexCursor deittags, IndexCursor xdeittags)
        throws IndexException, EOFException
    {
        int sufflen = suffix.length;
        boolean retval = false;
        char rule[] = new char[30];
        Span span = new Span();
        span.found = false;
        span.mode = 1;
        switch(ruleno) {
        // Case 0: marker 2 followed by the input reversed. Case 2 below: marker 1 followed by it
        // in order. Both are capped at 30 chars.
        case 0:
            rule[0] = '\002';
            if(sufflen < rule.length-1) {
                span.length = sufflen + 1;
            } else {
                span.length = rule.length;
            }
            copyReversed(suffix, 0, rule, 1, span.length-1);
            break;

        case 1:
            rule[0] = '\003';
            span.length = 1;
            break;

        case 2:
            rule[0] = '\001';
            if(sufflen < rule.length-1) {
                span.length = 1 + sufflen;
            } else {
                span.length = rule.length;
            }
            System.arraycopy(suffix, 0, rule, 1, span.length-1);
            break;

        case 3:
            rule[0] = '\004';
            span.length = 1;
            break;

        case 4:
            rule[0] = '\n';
            span.length = 1;
            break;

        case 5:
            writeSuffixRule(span, 1, rule, rule.length, suffix, sufflen);
            break;

        case 6:
            writeSuffixRule(span, 2, rule, rule.length, suffix, sufflen);
            break;

        case 7:
            writeSuffixRule(span, 3, rule, rule.length, suffix, sufflen);
            break;

        case 8:
            writeSuffixRule(span, 4, rule, rule.length, suffix, sufflen);
            break;

        case 9:
            writeSuffixRule(span, 5, rule, rule.length, suffix, sufflen);
            break;

        case 10:
            writeSuffixRule(span, 6, rule, rule.length, suffix, sufflen);
            break;

        case 11:
            writeSuffixRule(span, 7, rule, rule.length, suffix, sufflen);
            break;

        case 12:
            writeSuffixRule(span, 8, rule, rule.length, suffix, sufflen);
            break;

        case 13:
            writeSuffixRule(span, 9, rule, rule.length, suffix, sufflen);
            break;

        // Cases 14 to 22 are fixed two-char keys {11..19, 3} with mode 2, so the shrinking loop
        // runs only once.
        case 14:
            rule[0] = '\013';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 15:
            rule[0] = '\f';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 16:
            rule[0] = '\r';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 17:
            rule[0] = '\016';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 18:
            rule[0] = '\017';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 19:
            rule[0] = '\020';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 20:
            rule[0] = '\021';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 21:
            rule[0] = '\022';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        case 22:
            rule[0] = '\023';
            rule[1] = '\003';
            span.length = 2;
            span.mode = 2;
            break;

        default:
            break;
        }
        if(!span.found) {
            // The do-while always searches at least once and then shrinks the key while its length
            // exceeds mode. Example: case 0 with input "ab" searches {2,'b','a'} and then {2,'b'}.
            do {
                char key[] = new char[span.length];
                System.arraycopy(rule, 0, key, 0, span.length);
                inflectionIndex.searchChars(key, cur, false, true);
                // Normalizes the cursor left by searchChars; a position past the last entry fails
                // here and skips the scan.
                boolean trymore = inflectionIndex.reposition(cur);
                do {
                    if(!trymore) {
                        break;
                    }
                    char inf[] = CharConverter.toChars(inflectionIndex.getBytes(cur));
                    int inflen = inf.length;
                    // Accepts an entry only when the key covers it entirely or the next stored
                    // char is a marker, so a key cannot match partway into a longer run of
                    // letters.
                    if(span.length <= span.mode || span.length >= inflen || isControlChar(inf[span.length])) {
                        int clen = inflen;
                        if(span.length < inflen) {
                            clen = span.length;
                        }
                        char matchinf[] = new char[clen];
                        System.arraycopy(inf, 0, matchinf, 0, clen);
                        // Entries are sorted, so the first whose head differs from the key ends
                        // the scan for this key length.
                        if(masterIndex.compareChars(matchinf, key) != 0) {
                            break;
                        }
                        if(collectInflected(suffix, matchvec, cur, xdeittags, deittags)) {
                            retval = true;
                        }
                        trymore = inflectionIndex.moveNext(cur);
                    } else {
                        break;
                    }
                } while(true);
                span.length--;
            } while(span.length > span.mode);
        }
        return retval;
    }

    /**
     * Reverses wd in place by swapping mirrored pairs; the middle char of an odd length stays put.
     */
    private void reverse(char wd[])
    {
        for(int i = 0; i < wd.length / 2; i++) {
            char temp = wd[wd.length - i - 1];
            wd[wd.length - i - 1] = wd[i];
            wd[i] = temp;
        }
    }

    /**
     * Applies the instruction string nd to context and builds the result back to front before
     * reversing it. A null nd returns a copy of context, and a null context returns null. With
     * checkfix true, any literal that must match context but does not makes the result null.
     */
    private char[] reconstructWord(boolean xmode, char context[], char nd[], boolean checkfix)
    {
        boolean differs = false;
        int conti = 0;
        if(context == null) {
            return null;
        }
        if(nd == null) {
            char rebuilt[] = new char[context.length];
            System.arraycopy(context, 0, rebuilt, 0, context.length);
            return rebuilt;
        }
        int len = context.length;
        int ndlen = nd.length;
        int prefixLen = 0;
        int rootLen = 0;
        int suffixLen = ndlen;
        boolean prefixMode = false;
        // The first pass finds where the first marker 2, 3 or 10..19 starts the tail part. Before
        // it, markers 4 and 1 switch between counting prefixLen and rootLen chars.
        for(int ndi = 0; ndi < suffixLen; ndi++) {
            if(nd[ndi] == '\002' || nd[ndi] == '\003' || nd[ndi] >= '\n' && nd[ndi] <= '\023')
            {
                suffixLen = ndi;
                break;
            }
            if(nd[ndi] == '\004') {
                prefixMode = xmode;
            }
            else
            if(nd[ndi] == '\001') {
                prefixMode = !xmode;
            }
            else
            if(prefixMode) {
                prefixLen++;
            } else {
                if (!prefixMode) {
                    rootLen++;
                }
            }
        }

        // The second pass walks the tail. Markers 3 and 2 switch between appending nd chars
        // literally and consuming chars that must equal context's end, and 10..19 copies code - 10
        // chars from context's end. Example (xmode false): context "abcd" with nd {2,'d',3,'x'}
        // matches 'd', appends 'x', then keeps "cba", giving "abcx".
        StringBuffer rebuilt = new StringBuffer();
        int recon = 0;
        prefixMode = false;
        for(int ndi = suffixLen; ndi < ndlen; ndi++) {
            if(nd[ndi] == '\003') {
                prefixMode = !xmode;
            }
            else if(nd[ndi] == '\002') {
                prefixMode = xmode;
            }
            else if(nd[ndi] >= '\n' && nd[ndi] <= '\023') {
                // The copy stops early if context runs out, so a large code cannot read past its
                // start.
                int cdel = nd[ndi] - 10;
                int pdel = 0;
                while(pdel < cdel && len > recon) {
                    pdel++;
                    rebuilt.append(context[len - recon++ - 1]);
                }
            } else if(prefixMode) {
                rebuilt.append(nd[ndi]);
            } else {
                if(checkfix && (recon >= len || context[len - recon - 1] != nd[ndi])) {
                    differs = true;
                }
                recon++;
            }
        }
        if(checkfix && differs) {
            return null;
        }
        // Keeps the rest of context, moving backwards, but leaves out its first prefixLen chars.
        for(int keeplen = recon; (keeplen + prefixLen) < len; keeplen++) {
            rebuilt.append(context[len - keeplen - 1]);
        }
        boolean restoreprefix = false;
        // The loop stops just past the first marker that enables restoring, so conti indexes the
        // chars after it. Those rootLen chars are appended in reverse and end up forward after the
        // final reversal.
        for(conti = 0; conti < suffixLen && !restoreprefix; conti++) {
            if(nd[conti] == '\001') {
                restoreprefix = xmode;
            }
            else if(nd[conti] == '\004') {
                restoreprefix = !xmode;
            }
        }
        if(restoreprefix) {
            for(int prei = 0; prei < rootLen; prei++) {
                rebuilt.append(nd[conti + rootLen - prei - 1]);
            }
        }
        // The check after the marker compares context's first prefixLen chars with the nd chars
        // after it; any mismatch discards the word.
        if(checkfix) {
            boolean inttripped = false;
            for(conti = 0; conti < suffixLen && !inttripped; conti++) {
                if(nd[conti] == '\001') {
                    inttripped = !xmode;
                }
                else if(nd[conti] == '\004') {
                    inttripped = xmode;
                }
            }
            if(inttripped) {
                for(int i = 0; i < prefixLen; i++) {
                    if(i >= len || context[i] != nd[conti + i]) {
                        differs = true;
                    }
                }
            }
            if(differs) {
                return null;
            }
        }
        char ret[] = rebuilt.toString().toCharArray();
        reverse(ret);
        return ret;
    }

    /**
     * Runs reconstructWord with xmode false and checkfix true, so an instruction string that does
     * not fit the context yields null.
     */
    private char[] reconstruct(char context[], char suffix[])
    {
        return reconstructWord(false, context, suffix, true);
    }

    /**
     * For an inflection entry carrying tag 27, rebuilds a headword from the query prefix and the
     * entry and searches it in this index. It then looks for a tag-42 value on that headword equal
     * to one of the inflection entry's tag-27 values. On the first link found it adds the
     * headword; otherwise it moves on through later equal headwords.
     */
    private boolean collectInflected(char suffix[], Vector matchvec, Cursor atIxPos, IndexCursor xdeittags, IndexCursor deittags)
        throws IndexException, EOFException
    {
        boolean retval = false;
        Cursor cinf = new Cursor();
        TagSet.getInstance();
        int sufflen = suffix.length;
        Cursor stdRuleXref = atIxPos.copy();
        boolean stdRule = xdeittags.seekTag(stdRuleXref, (byte) 27);
        if(stdRule) {
            // The rebuilt chars are turned back into bytes and decoded with code page 65001 or
            // 1252, matching how lookupInflections encoded the prefix.
            char country[] = reconstruct(suffix, CharConverter.toChars(inflectionIndex.getBytes(atIxPos)));
            boolean searchHit = false;
            if(country != null && country.length > 0) {
                String test;
                byte chars[] = CharConverter.toBytes(country);
                if(masterIndex.unicode) {
                    test = CodePage.decode(chars, 0, chars.length, 65001);
                } else{
                    test = CodePage.decode(chars, 0, chars.length, 1252);
                }
                searchHit = search(test, cinf, false, true);
            }
            boolean endFound = false;
            do {
                if(!searchHit) {
                    break;
                }
                Cursor stdRuleFound = cinf.copy();
                if(deittags.seekTag(stdRuleFound, (byte) 42)) {
                    do {
                        if(endFound) {
                            break;
                        }
                        int nextData[] = deittags.nextEntry(true);
                        if(nextData == null) {
                            break;
                        }
                        // Each tag-42 value on the candidate is merged against the entry's tag-27
                        // list. The inner walk stops once a listed value exceeds it, so that list
                        // is read as ascending.
                        int linkage = nextData[0];
                        do {
                            if(endFound) {
                                break;
                            }
                            int nextSuffix[] = xdeittags.nextEntry(true);
                            if(nextSuffix == null) {
                                break;
                            }
                            int linkage2 = nextSuffix[0];
                            if(linkage == linkage2) {
                                endFound = true;
                            }
                            if(linkage2 > linkage) {
                                break;
                            }
                        } while(true);
                        // Re-seeking tag 27 on a fresh copy rewinds xdeittags so the next tag-42
                        // value is compared from the start of the list.
                        Cursor deiPos = atIxPos.copy();
                        xdeittags.seekTag(deiPos, (byte) 27);
                    } while(true);
                }
                // Advances to the next equal headword only while no link was found; on success
                // cinf stays on the linked entry.
                searchHit = !endFound && matchesAt(cinf, true);
            } while(true);
            if(endFound) {
                collectEntries(cinf, matchvec, deittags);
                retval = true;
            }
        }
        return retval;
    }

    private boolean collectEntries(Cursor anchor, Vector matchvec, IndexCursor deittags)
        throws IndexException, EOFException
    {
        return addMatch(anchor, matchvec, deittags, -1, 3, false);
    }

    /**
     * Appends cursor's entry as a Match with matchdir unless an equal cursor is already listed;
     * needdInflTag additionally requires tag 25 on the entry. Returns true only when something was
     * appended.
     */
    private boolean addMatch(Cursor cursor, Vector matchvec, IndexCursor deittags, int ntagno, int matchdir, boolean needdInflTag)
        throws IndexException, EOFException
    {
        boolean processed = false;
        TagSet.getInstance();
        Cursor dditags = cursor.copy();
        boolean deinfltags = deittags.hasTag(dditags, (byte) 25);
        if(!needdInflTag || deinfltags) {
            for(int i = 0; i < matchvec.size(); i++) {
                if(dditags.sameAs(((Match)matchvec.elementAt(i)).cursor)) {
                    processed = true;
                }
            }
            if(!processed) {
                matchvec.addElement(new Match(dditags, matchdir));
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the query's prefix in the index's code page, then applies every rule 0 to 22 to it.
     * xdeittags walks the inflection index and matchIxPos walks this index.
     */
    private boolean lookupInflections(String s, Vector matchvec, IndexCursor matchIxPos)
        throws IndexException, EOFException
    {
        Cursor csuffix = new Cursor();
        boolean retval = false;
        if(inflectionIndex == null) {
            Log.log(8, "inflection index not loaded");
            return false;
        }
        char chars[] = s.toCharArray();
        int prefixLen = masterIndex.prefixLength(chars);
        IndexCursor dditags = new IndexCursor(inflectionIndex);
        char prefix[];
        if(masterIndex.unicode) {
            String prefixStr = s.substring(0, prefixLen);
            prefix = CharConverter.toChars(CodePage.encode(prefixStr, 65001));
        } else {
            String prefixStr = s.substring(0, prefixLen);
            prefix = CharConverter.toChars(CodePage.encode(prefixStr, 1252));
        }
        for(int rule = 0; rule < 23; rule++) {
            if(applyRule(rule, prefix, csuffix, matchvec, matchIxPos, dditags)) {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Steps cursor a one entry forward (after) or backward and reports whether the new entry
     * compares equal to the word it left. The cursor is left moved even when the words differ; a
     * failed move leaves it unchanged and returns false.
     */
    private boolean matchesAt(Cursor a, boolean after)
        throws IndexException, EOFException
    {
        seekRecord(a);
        String s = recordIndex.readWord(a.entry, masterIndex);
        if(s == null) {
            return false;
        }
        char chars[] = s.toCharArray();
        if(after) {
            if(!moveNext(a)) {
                return false;
            } else {
                seekRecord(a);
                return recordIndex.compareAt(chars, a.entry, masterIndex) == 0;
            }
        }
        if(!movePrevious(a)) {
            return false;
        } else {
            seekRecord(a);
            return recordIndex.compareAt(chars, a.entry, masterIndex) == 0;
        }
    }

    /**
     * datapos packs a block number in its high 16 bits and a byte offset in its low 16. Example:
     * offset 10, recordCount 4 and datapos 0x00020010 read record 10 + 4 + 1 + 2 = 17 at byte 16.
     * A negative length or an out-of-range block returns null.
     */
    private char[] readKeyWord(int datapos, int datalen)
    {
        char keyword[] = null;
        int blockno = datapos >>> 16;
        int in = datapos & 0xffff;
        if(datalen < 0 || blockno >= masterIndex.blockCount()) {
            return null;
        }
        blockno += masterIndex.recordCount() + 1 + offset;
        // Rereads the block only when it differs from the cached one, which also serves
        // readEntryWord.
        if(blockno != cachedBlock) {
            cachedBlock = blockno;
            byte bbuf[] = source.read(cachedBlock);
            dataBuf = bbuf;
        }
        // Keeps the copy inside the buffer; a length that ends exactly at the buffer end is
        // allowed.
        if(dataBuf == null || datalen > dataBuf.length - in) {
            Log.log(8, "must not be");
            return null;
        }
        byte used[] = new byte[datalen];
        for(int i = 0; i < datalen; i++) {
            used[i] = dataBuf[in + i];
        }

        // Bytes are decoded with the master index's charset before returning chars.
        String s = CodePage.decode(used, 0, datalen, masterIndex.charset);
        keyword = s.toCharArray();
        return keyword;
    }

    /**
     * Uses the same packed block/offset addressing as readKeyWord, but the length and data offset
     * are read from a header at pos. Out-of-range values are logged and return null.
     */
    char[] readEntryWord(int word)
        throws EOFException
    {
        char chars[] = null;
        int block = word >>> 16;
        int pos = word & 0xffff;
        if(block >= masterIndex.blockCount()) {
            return null;
        }
        block += masterIndex.recordCount() + 1 + offset;
        if(block != cachedBlock) {
            cachedBlock = block;
            byte b[] = source.read(cachedBlock);
            dataBuf = b;
        }
        DataReader s = new DataReader(dataBuf, true);
        s.seek(pos);
        int len = s.readLength();
        int offs = s.readOffset();
        String str = null;
        if(offs < 0 || len < 0 || len > dataBuf.length - offs) {
            Log.log(8, "must not be");
        } else {
            str = s.readString(offs, len, masterIndex.charset);
            chars = str.toCharArray();
        }
        return chars;
    }

    /**
     * Unlike loadRecord, returns a freshly parsed RecordIndex for any other record without
     * replacing the cached one.
     */
    RecordIndex loadIndex(int r)
        throws IndexException
    {
        if(r == currentRecord) {
            return recordIndex;
        }
        byte b[] = source.read(offset + r);
        if(b != null) {
            RecordIndex rec = new RecordIndex(b);
            if(!rec.isValid()) {
                throw new IndexException("index init exception");
            }
            return rec;
        } else {
            throw new IndexException("bad record index");
        }
    }

    /**
     * Returns the headword at a, or null if the record read hits end of data; it also loads a's
     * record into the shared cache.
     */
    public String getWord(Cursor a)
        throws IndexException
    {
        seekRecord(a);
        try {
            return recordIndex.readWord(a.entry, masterIndex);
        }
        catch(EOFException e) {
            Log.log(8, "error");
        }
        return null;
    }

    /**
     * Raw-byte form of getWord, used by applyRule and collectInflected to read inflection entries.
     */
    public byte[] getBytes(Cursor a)
        throws IndexException
    {
        seekRecord(a);
        try {
            return recordIndex.readBytes(a.entry, masterIndex);
        }
        catch(EOFException e) {
            Log.log(8, "error");
        }
        return null;
    }

    /**
     * Moves a new cursor pos entries from its starting position and returns null when that lies
     * outside the index.
     */
    public Cursor cursorAt(int pos)
    {
        Cursor a = new Cursor();
        if(!moveCursor(a, pos)) {
            a = null;
        }
        return a;
    }

    public int getOffset()
    {
        return offset;
    }

    byte[] readBlock(int n)
    {
        return source.read(n);
    }

    /**
     * Holds the key state shared by applyRule and writeSuffixRule: found set means no key could be
     * built, length is the current key length, and mode is the shortest length still searched and
     * the bound used by the acceptance test.
     */
    private class Span
    {

        public boolean found;
        public int length;
        public int mode;

    }

}
