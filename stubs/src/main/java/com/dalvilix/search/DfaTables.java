package com.dalvilix.search;

/**
 * Stand-in for the book engine's compiled lexer tables. The engine's DFA tables are not part of
 * this project; TokenScanner reads the text itself and each table here only says which action a
 * kind of lexeme stands for in the parser that uses it (see TokenScanner's kinds). An action of 0
 * means the parser gets no action for that lexeme.
 */
public final class DfaTables {

    /** A lexer table: its start state and, by lexeme kind, the accept entry reported to the parser. */
    public static class DfaData {
        public byte[][] tables;
        public int[] strides;
        public byte[][] classMaps;
        public int initialState;
        public DfaAccept[] accepts;
        /** True for a plain-text book: no markup is recognised. */
        final boolean plainText;

        DfaData(boolean plainText, int... actions) {
            this.plainText = plainText;
            this.tables = new byte[0][];
            this.strides = new int[0];
            this.classMaps = new byte[0][];
            this.accepts = new DfaAccept[actions.length];
            for (int i = 0; i < actions.length; i++) {
                accepts[i] = new DfaAccept(actions[i]);
            }
        }
    }

    /** What an accepted lexeme means to the parser. */
    public static class DfaAccept {
        public final int action;

        DfaAccept(int action) {
            this.action = action;
        }
    }

    // Kinds, in order: tag end, empty tag end, declaration, processing instruction, closing tag
    // start, tag start, entity, double quote, equals, single quote, name, script end, text,
    // line break, text line, text line with tabs, CDATA start, CDATA end.

    /** The HTML parser's table (HtmlEbookParser). */
    static final DfaData PARSER = new DfaData(false, 1, 9, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 16, 18, 0, 0, 83, 84);

    /** The search's table for HTML books (SearchThread). */
    public static final DfaData HTML_START = new DfaData(false, 1, 1, 0, 0, 4, 5, 16, 0, 0, 0, 11, 0, 17, 18, 0, 0, 0, 0);

    /** The search's table for plain-text books. */
    public static final DfaData TEXT_START = new DfaData(true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 15, 0, 0, 0, 0);

    /** The plain-text parser's table (TxtEbookParser). */
    public static final DfaData TEXT_PARSER = new DfaData(true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 15, 13, 14, 0, 0);

    private DfaTables() {
    }
}
