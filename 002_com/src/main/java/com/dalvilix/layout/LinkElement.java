/*
 * Models one link in laid-out text. readFrom sets a kind code from style attributes, and
 * getDisplayType maps that kind to a display code. Start and end are character positions and stay
 * -1 until set.
 */
package com.dalvilix.layout;

import com.dalvilix.command.parse.Command;
import com.dalvilix.command.parse.CommandParser;
import com.dalvilix.search.StyleStack;
import com.dalvilix.search.TextBuffer;
import com.dalvilix.common.util.logging.Log;

public class LinkElement {

    private int start = -1;

    private int end = -1;

    private final int linkType;

    private int kind = 0;

    private int index = -1;

    private String url = null;

    private String label = null;

    private String action = null;

    private Command bookRef = null;

    /*
     * constructor - PUBLIC
     */

    public LinkElement(int type) {
        super();
        linkType = type;
    }

    /**
     * Splits fromLink at position. The new link starts at 0 and keeps the remaining length, and
     * the original's end becomes position: end 50 split at 20 gives a new end of 30 and an
     * original end of 20. An unset end of -1 is copied unchanged.
     */
    public LinkElement(LinkElement fromLink, int position) {
        super();
        linkType = fromLink.linkType;
        index = fromLink.index;
        start = 0;
        end = (fromLink.end != -1) ? fromLink.end - position : fromLink.end;
        kind = fromLink.kind;
        url = fromLink.url;

        fromLink.end = position;
    }

    /*
     * public methods
     */

    public boolean readFrom(StyleStack attributes) {
        boolean continueNeeded = parseTarget(attributes);

        // The action is read even when a target was found; BUY replaces the kind with 34 and
        // forces a true result.
        action = attributes.textOf((short) 92);
        if ("BUY".equals(action)) {
            kind = 34;
            continueNeeded = true;
        }

        return continueNeeded;
    }

    /**
     * Checks in order an index attribute, then a URL by case-insensitive prefix, then a parsed
     * command; the first match sets kind and returns true. An unmatched URL stays stored.
     */
    private boolean parseTarget(StyleStack attributes) {
        index = attributes.intValueOf((short) 59);
        if (index != -1) {
            kind = 3;
            return true;
        }

        url = attributes.textOf((short) 97);
        if (url != null) {
            String linkL = url.toLowerCase();

            if (linkL.startsWith("http")) {
                kind = 1;
                return true;
            }

            if (linkL.length() > 0 && linkL.charAt(0) == '$') {
                kind = 30;
                return true;
            }

            if (linkL.startsWith("oeb:livebook")) {
                kind = 12;
                return true;
            }

        }

        String cmdLiteral = attributes.textOf((short) 117);
        if (cmdLiteral != null) {
            Command c;
            CommandParser cpcmd;

            cpcmd = new CommandParser(cmdLiteral);
            c = cpcmd.getCommand();

            if (c == null) {
                return false;
            } else {
                bookRef = c;
            }

            if (bookRef.isIndexSearch() || bookRef.isFilteredIndexSearch()
                || bookRef.isCondIndexSearch()) {
                kind = 31;
                return true;
            }

            if (bookRef.isDial()) {
                kind = 32;
                return true;
            }

            if (bookRef.isHistoryBack()) {
                kind = 33;
                return true;
            }

            // A command of no recognised kind is dropped, so bookRef stays set only after kind 31,
            // 32 or 33 was chosen.
            bookRef = null;
        }

        return false;
    }

    public void setLabel(String s) {
        label = s;
    }

    /*
     * Private and package methods
     */

    void setStart(int pVal) {
        start = pVal;
    }

    void setEnd(int pVal) {
        end = pVal;
    }

    /**
     * Keeps the length while moving the start: start 10 and end 25 moved to 40 give end 55.
     */
    void moveStart(int pVal) {
        end = end - start + pVal;
        start = pVal;
    }

    /*
     * Accessors
     */

    public int getStart() {
        return start;
    }

    public int getEndPosition() {
        return end;
    }

    public int getIndex() {
        Log.logIf(8, linkType != 0, "ERROR privAAType != LINK");
        // A negative index, including the unset -1, is stored as 0, so later calls also return 0.
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    public String getUrl() {
        return url;
    }

    public int getPageIndex() {
        TextBuffer linkRef = new TextBuffer(url);
        return linkRef.parseInt(1);
    }

    int getLinkType() {
        return linkType;
    }

    public int getDisplayType() {

        // Kinds without a case here, such as 0 and the index kind 3, fall back to linkType.
        switch (kind) {
            case 1:
                return 1;

            case 12:
                return 2;

            case 30:
                return 3;

            case 31:
                return 4;

            case 32:
                return 7;

            case 33:
                return 8;

            case 34:
                return 11;

            default:
                return linkType;
        }
    }
}
