package com.dalvilix.search;

import com.dalvilix.common.util.logging.Log;

/**
 * Table-driven DFA over compiled lexer tables.
 */
public class DfaMatcher {
    /**
     * Per-state transition arrays, row widths and character class maps, indexed by state.
     */
    private byte[][] tables;
    private int[] strides;
    private byte[][] classMaps;

    private int state;
    private int initialState = 0;
    private byte[] transitions;
    private int stride;
    private byte[] classes;
    /**
     * Current DFA node within the selected table; negative means a dead transition.
     */
    private int current;
    /**
     * -1 after resetAccept; otherwise the accept id read from the last column of a table row, or
     * -2 - node when input ran out mid-token.
     */
    private int lastAccept;
    private DfaTables.DfaAccept[] accepts;

    /**
     * Cursor advanced in place by {@link #matchChars}: {@code offset} moves as
     * characters are consumed and {@code remaining} counts down the
     * characters still available.
     */
    public static class Cursor {
        public int offset;
        public int remaining;
    }

    /** Load a scanner's compiled tables and enter its initial state. */
    public void load(DfaTables.DfaData nt) {
        tables = nt.tables;
        strides = nt.strides;
        classMaps = nt.classMaps;
        state = nt.initialState;
        initialState = state;
        transitions = tables[state];
        stride = strides[state];
        classes = classMaps[state];
        accepts = nt.accepts;
    }

    /**
     * Swaps tables only when the state changes.
     */
    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            this.transitions = tables[this.state];
            this.stride = strides[this.state];
            this.classes = classMaps[this.state];
        }
    }

    public int getInitialState() {
        return initialState;
    }

    public int getCurrentState() {
        return state;
    }

    /**
     * Must be called before a new match; matchChars continues from the current node.
     */
    public void resetAccept() {
        current = 0;
        lastAccept = -1;
    }

    public int getAccepted() {
        return lastAccept;
    }


    /**
     * Walk the DFA across at most {@code inLength} characters starting at
     * {@code cursor.offset}, advancing {@code cursor} in place. Word characters
     * and U+200C ZERO WIDTH NON-JOINER map to class 0x81, every other character
     * at or above 0x80 to class 0x80. Returns whether the DFA hit a dead
     * transition or the cursor ran out of characters.
     */
    public boolean matchChars(char[] buf, int inLength, Cursor cursor) {
        // Last live node, used to read the accept column after a dead transition.
        byte saved = (byte) current;
        int alive = 1;
        Log.log(4, inLength < 0, "strange (follow_transitions_ex)");
        while (inLength > 0) {
            // No bounds check on buf; cursor.offset plus inLength must stay within the array.
            char ch = buf[cursor.offset];
            boolean isword = CharTypes.isWordChar(ch);
            if (ch == '\u200c') isword = true; // ZERO WIDTH NON-JOINER counts as a word character

            if (isword) {
                // Characters below 0x80 index the class map directly, so each map needs at least
                // 0x82 entries.
                ch = (char)0x81;
            } else if (ch >= 0x80) {
                ch = (char)0x80;
            }
            current = transitions[current * stride + classes[ch]];
            alive = (current >= 0) ? 1 : 0;
            if (alive == 0) {
                break;
            }
            saved = (byte) current;
            cursor.remaining--;
            cursor.offset++;
            // Running out of the cursor forces the loop to stop, leaving inLength 0 so the accept
            // is read from the table.
            if (cursor.remaining == 0) {
                inLength = 0;
                continue;
            }
            inLength--;
        }
        // Reached only when the loop ends without running out; the node is encoded as -2 -
        // current, so node 3 gives -5.
        if (inLength != 0 && current != -1) {
            cursor.offset++;
            inLength--;
            lastAccept = -2 - current;
        } else {
            // The last column of each row holds the accept id for that node.
            lastAccept = transitions[saved * stride + stride - 1];
        }
        return alive == 0 || cursor.remaining == 0;
    }

    public DfaTables.DfaAccept getAcceptEntry(int accepted) {
        return accepts[accepted];
    }
}
