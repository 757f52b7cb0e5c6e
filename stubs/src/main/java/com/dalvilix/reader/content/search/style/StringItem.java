package com.dalvilix.reader.content.search.style;

/**
 * Stand-in for the book engine's table of HTML names and of what each tag does to the text style.
 * A name's id is its index in NAMES; the lexer (TokenScanner.readName) and attribute values
 * (TextUtil.parseShortIndex) look names up here. Ids are those the parsers and CharTables use:
 * 1 html, 2 body, 44 table, 49 script, 65 head. The engine's full name list and its per-tag style
 * rows (TAG_ROWS, ACTION_TABLE) are not part of this project, so no tag changes the style yet; the
 * tags that end a paragraph of text (p, div, br, the headings, list items and table rows) take
 * ids that CharTables marks as tags: the block ids 7 to 12 for the headings, 31, 34 and 35 for
 * div, p and blockquote, 13 for br, 42 for li and 45 for tr.
 */
public final class StringItem {

    public static final int FONT_ACTION_INDEX = 0;
    public static final int HEIGHT_ACTION_INDEX = 1;
    public static final int HEIGHT_COUNT_INDEX = 2;
    public static final int BOLD_ACTION_INDEX = 3;
    public static final int BOLD_FLAG_INDEX = 4;
    public static final int ITALIC_ACTION_INDEX = 5;
    public static final int ITALIC_FLAG_INDEX = 6;
    public static final int UNDERLINE_ACTION_INDEX = 7;
    public static final int UNDERLINE_FLAG_INDEX = 8;
    public static final int STRIKE_OUT_ACTION_INDEX = 9;
    public static final int STRIKE_OUT_FLAG_INDEX = 10;
    public static final int FONT_FACE_INDEX = 11;
    public static final int FONT_FACE_ACTION_INDEX = 12;
    public static final int TEXT_ACTION_INDEX = 13;
    public static final int DEFAULT_ALIGN_INDEX = 14;
    public static final int MARGIN_SCALE_INDEX = 15;
    public static final int ALIGN_VALUE_INDEX = 16;
    public static final int ALIGN_MODE_INDEX = 17;

    /** For each tag id, its row in ACTION_TABLE, or -1 when the tag leaves the style alone. */
    public static final short[] TAG_ROWS = new short[0];

    /** One row of actions per styling tag, indexed by the *_INDEX columns. */
    public static final short[][] ACTION_TABLE = new short[0][];

    static final String[] NAMES = new String[150];

    static {
        NAMES[1] = "html";
        NAMES[2] = "body";
        NAMES[44] = "table";
        NAMES[49] = "script";
        NAMES[65] = "head";
        for (int level = 1; level <= 6; level++) {
            NAMES[6 + level] = "h" + level;
        }
        NAMES[13] = "br";
        NAMES[31] = "div";
        NAMES[34] = "p";
        NAMES[35] = "blockquote";
        NAMES[42] = "li";
        NAMES[45] = "tr";
    }

    private StringItem() {
    }

    /** The id of a name (case is ignored), or 0 when the table does not hold it. */
    public static short find(String name) {
        for (short i = 1; i < NAMES.length; i++) {
            if (name.equalsIgnoreCase(NAMES[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Non-zero when the tag starts or ends a block of text (html, body, head, table and the
     * paragraph tags above), which the search reads as a paragraph break. The encoding does not
     * change the answer.
     */
    public static int getFlags(short tag, boolean closing, int encoding) {
        return tag == 1 || tag == 2 || tag == 44 || tag == 65 || (tag >= 7 && tag <= 13) || tag == 31 || tag == 34
                || tag == 35 || tag == 42 || tag == 45 ? 1 : 0;
    }
}
