/*
 * Turns plain text read by a TokenScanner into a stream of entities. getNextEntity is a state
 * machine held in tokenState: the first two calls yield opening tags 1 and 2. After that, each
 * accepted scan yields text in the shared buffer, a type-3 entity or the single tag 32. Once a
 * scan returns 2 or 3, closing tags 2 and 1 follow, and then type 0 is returned for good.
 * getEntityType, getTag and getEntityText describe what the last getNextEntity call produced, so
 * they are read after it and before the next one. offset is the column used for tab stops.
 */
package com.dalvilix.search;

import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.reader.content.search.style.StyleState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TxtEbookParser extends Parser {
    /**
     * Reset to 0 by tag 15 and advanced by the length of emitted text.
     */
    private int offset;
    /**
     * The value names the entity last produced. 1 and 2 are the opening tags, 3 and 4 the closing
     * tags, 5 a scanned token, 6 tag 32, 7 text, 8 a type-3 entity after text, and 9 the end.
     */
    private int tokenState; // state of the entity state machine
    private StyleState handler;
    private final TextBuffer buffer = new TextBuffer();
    private final TextBuffer scratch = new TextBuffer();
    private final TextBuffer scratchTail = new TextBuffer();
    private int readResult;
    private int[] tagValue = {0};
    /**
     * Eight spaces, the most one tab can expand to; expandTabs copies a prefix of this array.
     */
    public static final char[] SPACES = {' ', ' ', ' ', ' ', ' ', ' ',
            ' ', ' '};

    public TxtEbookParser(MobiBook book) {
        engine = new TokenScanner(book);
        engine.setTable(DfaTables.TEXT_PARSER);
    }

    /**
     * Position 0 starts at state 0 so the opening tags are emitted, and any other position goes
     * straight to scanning in state 5. On a resume from a non-zero position, one entity is read
     * and its result dropped before returning.
     */
    @Override
    public boolean startParse(int position, boolean isResume,
                              StyleState state) {
        handler = state;
        if (position == 0) {
            tokenState = 0;
            readResult = 1;
        } else {
            tokenState = 5;
            readResult = 1;
        }
        engine.setPosition(position);
        if (isResume && (position != 0)) {
            getNextEntity();
        }
        return true;
    }

    @Override
    public void setTableForced(boolean newValue) {
    }

    @Override
    public void resumeParse(int position, int endPos,
                            StyleState context, ShortStack nodeStack,
                            com.dalvilix.reader.content.search.style.StyleStack attributeStack) {
        startParse(position, false, context);
    }

    @Override
    public int getPosition() {
        return engine.getPosition();
    }

    /**
     * Loops only while a scan must be retried, which happens when consumeAction refuses a token or
     * nothing was accepted. Every other path moves tokenState and returns one entity type.
     */
    @Override
    public int getNextEntity() {
        int[] accepted = {0};
        boolean skipNext;
        do {
            skipNext = false;
            switch (tokenState) {
                case 0:
                    tokenState = 1;
                    return getEntityType();
                case 1:
                    tokenState = 2;
                    return getEntityType();
                case 2:
                case 5:
                case 6:
                case 8:
                    tokenState = 5;
                    // Stays in state 5 unless a tag below moves it, so a plain token is classified
                    // from readResult and tagValue.
                    readResult = engine.scan(accepted, 30);
                    switch (readResult) {
                        case 0:
                            if (!engine.consumeAction(accepted[0], tagValue)) {
                                skipNext = true;
                                break;
                            }
                            switch (tagValue[0]) {
                                case 13:
                                    // A token of at most one char counts as one column and is
                                    // reported as type 3 without text.
                                    if (engine.getTextLength() <= 1) {
                                        offset++;
                                        break;
                                    }
                                    // For a longer token, the text minus its last char is returned
                                    // now as type 1. State 7 makes the next call emit type 3 and
                                    // count one more column.
                                    tokenState = 7;
                                    flushBuffer();
                                    buffer.setRange(0,
                                            buffer.getLength() - 1);
                                    offset += buffer.getLength();
                                    break;
                                case 14:
                                    tokenState = 7;
                                    flushBuffer();
                                    // Tabs are expanded from the current column before the last
                                    // char is dropped, so the tab stops follow text already
                                    // emitted on this line.
                                    expandTabs(offset);
                                    buffer.setRange(0,
                                            buffer.getLength() - 1);
                                    // If only the last char remained, the text entity is skipped
                                    // and type 3 is reported directly.
                                    if (buffer.getLength() == 0) {
                                        tokenState = 8;
                                        offset++;
                                        break;
                                    }
                                    offset += buffer.getLength();
                                    break;
                                case 15:
                                    // Emits the single tag 32 and resets the column.
                                    tokenState = 6;
                                    offset = 0;
                                    break;
                                case 17:
                                    flushBuffer();
                                    offset += buffer.getLength();
                                    break;
                                default:
                                    Log.log(8, "error TXTEBookParser");
                                    break;
                            }
                            return getEntityType();
                        case 1:
                            // nothing accepted: retry one character later
                            engine.setPosition(engine.getPosition() + 1);
                            skipNext = true;
                            break;
                        case 2:
                        case 3:
                            // The next calls emit closing tags 2 and 1, then type 0 from then on.
                            tokenState = 3;
                            break;
                        default:
                            Log.log(8, "error TXTEBookParser");
                            break;
                    }
                    if (!skipNext) {
                        return getEntityType();
                    }
                    break;
                case 3:
                    tokenState = 4;
                    return getEntityType();
                case 4:
                    tokenState = 9;
                    return getEntityType();
                case 7:
                    tokenState = 8;
                    offset++;
                    return getEntityType();
                case 9:
                    return getEntityType();
                default:
                    Log.log(8, "error TXTEBookParser");
                    break;
            }
        } while (skipNext);
        return 0;
    }

    @Override
    public int getEntityType() {
        // return current Type-Id
        switch (tokenState) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return 2;
            case 5:
                switch (readResult) {
                    case 0:
                        switch (tagValue[0]) {
                            case 13:
                            case 14:
                                return 3;
                            case 15:
                                return 2;
                            case 17:
                                return 1;
                            default:
                                Log.log(8, "error TXTEBookParser");
                                return 0;
                        }
                    case 1:
                    case 2:
                    case 3:
                        return 0;
                    default:
                        Log.log(8, "error TXTEBookParser");
                        return 0;
                }
            case 7:
                return 1;
            case 8:
                return 3;
            case 9:
                return 0;
            default:
                Log.log(8, "error TXTEBookParser");
                break;
        }
        return 0;
    }

    /**
     * Returns the parser's own buffer, which the next getNextEntity overwrites or repoints, so a
     * caller needing the text later must copy it.
     */
    @Override
    public TextBuffer getEntityText() {
        Log.log(4, buffer.getLength() > 50, "must not be --> slow!");
        // return the complete buffer
        return buffer;
    }

    /**
     * Fills isEnd and isSingle only in states 1 to 4 and 6. Other states return 0 and leave both
     * arrays unchanged.
     */
    @Override
    public short getTag(boolean[] isEnd, boolean[] isSingle) {
        // return current Type-Tag
        switch (tokenState) {
            case 1:
                isEnd[0] = false;
                isSingle[0] = false;
                return 1;
            case 2:
                isEnd[0] = false;
                isSingle[0] = false;
                return 2;
            case 3:
                isEnd[0] = true;
                isSingle[0] = false;
                return 2;
            case 4:
                isEnd[0] = true;
                isSingle[0] = false;
                return 1;
            case 5:
                Log.log(8, "PB in get_tag in TXTEBOOKPARSER");
                break;
            case 6:
                isEnd[0] = false;
                isSingle[0] = true;
                return 32;
            default:
                break;
        }
        return 0;
    }

    @Override
    public StyleState getCurrentNode() {
        return handler;
    }

    /**
     * When getCount() is 1, the buffer shares the view from getTextAt(0) without copying.
     * Otherwise it gets a fresh array of getTextLength() chars that copyText fills.
     */
    private void flushBuffer() {
        if (engine.getCount() == 1) {
            buffer.assign(engine.getTextAt(0));
        } else {
            int len = engine.getTextLength();
            buffer.clear();
            buffer.ensureCapacity(len);
            engine.copyText(buffer);
        }
    }

    /** Expands the tabs in the buffer to spaces, up to the next multiple of 8. */
    private void expandTabs(int offset) {
        // The offset parameter is a local copy of the column, so the field is unchanged. Each tab
        // pads to the next multiple of 8 and needs at most 7 extra chars, which sizes the new
        // array. From column 0, the chars a, b, tab, c become a, b, six spaces and c.
        int tabs = 0;
        int oldpos = 0;
        int pos = 0;
        boolean flag = false;
        int len = buffer.getLength();
        // count the tabs
        while (oldpos < len && !flag) {
            pos = buffer.indexOf('\t', oldpos, -1);
            flag = pos == -1;
            if (!flag) {
                tabs++;
                oldpos = pos + 1;
            }
        }
        // scratch keeps the old array, since clear() only drops buffer's reference and
        // ensureCapacity then allocates a new one.
        scratch.assign(buffer);
        len = buffer.getLength() + 7 * tabs;
        buffer.clear();
        buffer.ensureCapacity(len);
        pos = scratch.getLength() - 1;
        oldpos = 0;
        flag = false;
        int size = scratch.getLength();
        while (oldpos < size && !flag) {
            int tab = scratch.indexOf('\t', oldpos, -1);
            flag = tab == -1;
            if (!flag) {
                pos = tab;
                scratchTail.assignSlice(scratch, oldpos, pos - oldpos);
                buffer.appendRaw(scratchTail);
                offset += pos - oldpos;
                // Column is advanced by the spaces added here.
                int spaces = 8 - (offset & 7);
                buffer.appendChars(SPACES, spaces);
                offset += spaces;
                oldpos = pos + 1;
            }
        }
        // After the loop, pos holds the index of the last tab, so this appends the text that
        // follows it.
        scratchTail.assignSlice(scratch, pos + 1, scratch.getLength()
                - (pos + 1));
        buffer.appendRaw(scratchTail);
    }

    @Override
    public StyleStack getAttributes() {
        return new StyleStack();
    }

    /**
     * Writes 16 bytes: the count 12, then position, tokenState and offset as big-endian ints.
     * readResult and tagValue are not saved.
     */
    @Override
    public byte[] serialize(TagAndAttributeStack stack, int position)
            throws IOException {
        // serialize necessary data to recreate a similar parser later
        ByteArrayOutputStream bos = new ByteArrayOutputStream(12 + 4);
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(12); // size of the following data
        out.writeInt(getPosition());
        // write our params
        out.writeInt(tokenState);
        out.writeInt(offset);
        byte[] result = bos.toByteArray();
        Log.log(8, result.length != 12 + 4, "wrong size");
        return result;
    }

    /**
     * Accepts exactly 8 bytes, tokenState then offset, which are the last two ints serialize
     * writes. Any other length throws IOException.
     */
    @Override
    public void loadData(byte[] data) throws IOException {
        Log.log(8, data.length != 8, "WRONG FORMAT");
        if (data.length != 8) {
            throw new IOException("wrong parser state data");
        }
        ByteReader in = new ByteReader(data, true);
        tokenState = in.readInt();
        offset = in.readInt();
    }
}
