package com.dalvilix.search;

import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.reader.content.search.style.StringItem;

/**
 * Stand-in for the book engine's lexer over the text of a book. The engine's compiled DFA tables
 * are absent, so the lexemes are read here by hand: tag starts and ends, names, '=', quotes,
 * entities, comments, CDATA sections, script bodies and runs of text (in a plain-text book only
 * text and line breaks). scan reads one lexeme and reports its kind; consumeAction turns the kind
 * into the action number of the current table (DfaTables), which is what the parsers switch on.
 * Positions are the book's text positions (bytes of the decompressed text).
 */
public class TokenScanner {
    static final int TAG_END = 0;
    static final int EMPTY_END = 1;
    static final int DECLARATION = 2;
    static final int INSTRUCTION = 3;
    static final int CLOSE_START = 4;
    static final int TAG_START = 5;
    static final int ENTITY = 6;
    static final int QUOTE = 7;
    static final int EQUALS = 8;
    static final int APOSTROPHE = 9;
    static final int NAME = 10;
    static final int SCRIPT_END = 11;
    static final int TEXT = 12;
    static final int LINE_BREAK = 13;
    static final int TEXT_LINE = 14;
    static final int TEXT_LINE_TABS = 15;
    static final int CDATA_START = 16;
    static final int CDATA_END = 17;

    /** States: 0 text, 1 script body, 2 and 3 inside a tag, 4 skipping to the end of a tag, 5 CDATA body. */
    private static final int CONTENT = 0;
    private static final int SCRIPT = 1;
    private static final int IN_TAG = 3;
    private static final int SKIP = 4;
    private static final int CDATA = 5;

    private final MobiBook book;
    private DfaTables.DfaData table = DfaTables.PARSER;
    private int state = CONTENT;
    private int position;
    private final TextBuffer token = new TextBuffer();
    private char quote;

    private MobiBook.TextBuffer buffer;
    private int index;

    public TokenScanner(MobiBook book) {
        this.book = book;
    }

    public void setTable(DfaTables.DfaData table) {
        this.table = table;
        this.state = table.initialState;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void reset() {
        state = table.initialState;
        token.clear();
    }

    /** True while text is left to read. */
    public boolean hasPending() {
        return position < book.header.storyLength;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int getInitialState() {
        return table.initialState;
    }

    /**
     * Reads the next lexeme, at most limit characters of text. Returns 0 with its kind in kind[0],
     * 1 when a character inside a tag fits no lexeme (it is skipped), 2 at the end of the text.
     */
    public byte scan(int[] kind, int limit) {
        token.clear();
        load();
        if (peek() < 0) {
            return 2;
        }
        kind[0] = table.plainText ? scanPlain(limit) : scanMarkup(limit);
        position = cursorPosition();
        return (byte) (kind[0] < 0 ? 1 : 0);
    }

    /** The parser's action for a lexeme kind; false when the table gives it none. */
    public boolean consumeAction(int kind, int[] action) {
        action[0] = kind >= 0 && kind < table.accepts.length ? table.accepts[kind].action : 0;
        return action[0] != 0;
    }

    /** The id of the name just read, or 0 when the name table does not hold it. */
    public short readName() {
        return StringItem.find(token.toString());
    }

    /** Puts the text just read into target (after what it holds when append is set); 1 is the text entity. */
    public int readText(TextBuffer target, boolean append) {
        put(target, token, append);
        return 1;
    }

    /** Puts the character of the entity just read into target; 5 is the character entity. */
    public int readEntity(TextBuffer target, boolean append) {
        put(target, new TextBuffer(decodeEntity(token.toString())), append);
        return 5;
    }

    public void flush(TextBuffer target, boolean append, boolean unused) {
        put(target, token, append);
    }

    /** The next character, or 0 at the end of the text. */
    public char peekChar() {
        load();
        int c = peek();
        return c < 0 ? 0 : (char) c;
    }

    /**
     * Reads a quoted attribute value, after its opening quote, into value. Returns false when the
     * text ends first, or when a '>' comes first and acceptAngle is not set.
     */
    public boolean completeValue(TextBuffer value, boolean store, boolean acceptAngle) {
        load();
        int c;
        while ((c = peek()) >= 0 && c != quote) {
            if (c == '>' && !acceptAngle) {
                position = cursorPosition();
                return false;
            }
            index++;
            if (store) {
                value.append((char) c);
            }
        }
        if (c >= 0) {
            index++;
        }
        position = cursorPosition();
        return c >= 0;
    }

    public int getCount() {
        return 1;
    }

    public TextBuffer getTextAt(int i) {
        return new TextBuffer(token);
    }

    public int getTextLength() {
        return token.getLength();
    }

    public void copyText(TextBuffer target) {
        target.appendBuffer(token);
    }

    private int scanMarkup(int limit) {
        switch (state) {
            case SCRIPT:
                return readUntil("</") ? SCRIPT_END : TEXT;
            case CDATA:
                state = CONTENT;
                readUntil("]]>");
                return CDATA_END;
            case SKIP:
                while (peek() >= 0 && peek() != '>') {
                    take();
                }
                return endTag();
            case CONTENT:
                return scanContent(limit);
            default:
                return scanTag();
        }
    }

    private int scanContent(int limit) {
        int c = peek();
        if (c == '&') {
            take();
            while ((c = peek()) == '#' || c >= 0 && isNameChar(c) && token.getLength() < 12) {
                take();
            }
            if (peek() == ';') {
                take();
            }
            return ENTITY;
        }
        if (c != '<') {
            while ((c = peek()) >= 0 && c != '<' && c != '&' && token.getLength() < limit) {
                take();
            }
            return TEXT;
        }
        take();
        if (peek() == '/') {
            take();
            state = IN_TAG;
            return CLOSE_START;
        }
        if (peek() == '?') {
            take();
            state = SKIP;
            return INSTRUCTION;
        }
        if (peek() == '!') {
            take();
            if (lookingAt("[CDATA[")) {
                skip(7);
                state = CDATA;
                return CDATA_START;
            }
            if (lookingAt("--")) {
                skip(2);
                readUntil("--");
            }
            state = SKIP;
            return DECLARATION;
        }
        state = IN_TAG;
        return TAG_START;
    }

    private int scanTag() {
        while (peek() >= 0 && Character.isWhitespace((char) peek())) {
            index++;
        }
        int c = peek();
        if (c < 0) {
            return -1;
        }
        if (isNameChar(c)) {
            while (peek() >= 0 && isNameChar(peek())) {
                take();
            }
            return NAME;
        }
        take();
        switch (c) {
            case '>':
                state = CONTENT;
                return TAG_END;
            case '/':
                if (peek() == '>') {
                    take();
                    state = CONTENT;
                    return EMPTY_END;
                }
                return -1;
            case '=':
                return EQUALS;
            case '"':
            case '\'':
                quote = (char) c;
                return c == '"' ? QUOTE : APOSTROPHE;
            default:
                return -1;
        }
    }

    private int endTag() {
        if (peek() == '>') {
            take();
        }
        state = CONTENT;
        return TAG_END;
    }

    private int scanPlain(int limit) {
        boolean tabs = false;
        int c;
        while ((c = peek()) >= 0 && c != '\n' && token.getLength() < limit) {
            tabs |= c == '\t';
            take();
        }
        if (c != '\n') {
            return TEXT;
        }
        take();
        if (token.getLength() == 1) {
            return LINE_BREAK;
        }
        return tabs ? TEXT_LINE_TABS : TEXT_LINE;
    }

    /** Reads up to and including end; false when the text ends first. */
    private boolean readUntil(String end) {
        while (peek() >= 0) {
            take();
            int n = token.getLength() - end.length();
            if (n >= 0 && new String(token.chars, token.start + n, end.length()).equals(end)) {
                return true;
            }
        }
        return false;
    }

    private boolean lookingAt(String text) {
        MobiBook.TextBuffer savedBuffer = buffer;
        int savedIndex = index;
        boolean match = true;
        for (int i = 0; i < text.length() && match; i++) {
            match = peek() == text.charAt(i);
            index++;
        }
        buffer = savedBuffer;
        index = savedIndex;
        return match;
    }

    private void skip(int count) {
        for (int i = 0; i < count; i++) {
            take();
        }
    }

    private static boolean isNameChar(int c) {
        return Character.isLetterOrDigit(c) || c == ':' || c == '-' || c == '_' || c == '.';
    }

    private static String decodeEntity(String entity) {
        String name = entity.endsWith(";") ? entity.substring(1, entity.length() - 1) : entity.substring(1);
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return String.valueOf((char) Integer.parseInt(name.substring(2), 16));
            }
            if (name.startsWith("#")) {
                return String.valueOf((char) Integer.parseInt(name.substring(1)));
            }
        } catch (NumberFormatException e) {
            return entity;
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            default: return entity;
        }
    }

    private static void put(TextBuffer target, TextBuffer text, boolean append) {
        if (!append) {
            target.clear();
        }
        target.appendBuffer(text);
    }

    private void take() {
        token.append((char) peek());
        index++;
    }

    private void load() {
        buffer = book.getBuffer(position);
        index = buffer == null ? 0 : buffer.currentPos;
    }

    /** The character at the cursor, moving on to the next record when needed; -1 at the end. */
    private int peek() {
        while (buffer != null && index >= buffer.nbChars) {
            buffer = book.getBuffer(book.getBufferEnd(buffer));
            index = buffer == null ? 0 : buffer.currentPos;
        }
        return buffer == null ? -1 : buffer.text[index];
    }

    private int cursorPosition() {
        if (peek() < 0) {
            return book.header.storyLength;
        }
        return buffer.getAbsolutePosition(index);
    }
}
