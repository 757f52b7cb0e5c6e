/*
 * Represents a text direction as two flags, vertical and right-to-left. Four shared instances
 * cover every combination of the two, and fromName maps a mode name to one of them.
 */
package com.amazon.dalvilix.common.reader.structs;

public class WritingMode {

    public boolean isVertical() {
        return vertical;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    private final String name;
    private final boolean vertical;
    private final boolean rightToLeft;

    private static WritingMode HORIZONTAL_LR = new WritingMode(
            "horizontal-lr", false, false);
    private static WritingMode HORIZONTAL_RL = new WritingMode(
            "horizontal-rl", false, true);
    private static WritingMode VERTICAL_LR = new WritingMode("vertical-lr",
            true, false);
    private static WritingMode VERTICAL_RL = new WritingMode("vertical-rl",
            true, true);

    @Override
    public String toString() {
        return this.name;
    }

    WritingMode(String name, boolean vertical, boolean rightToLeft) {
        this.name = name;
        this.vertical = vertical;
        this.rightToLeft = rightToLeft;
    }

    /**
     * Matching ignores case, so "Vertical-RL" gives VERTICAL_RL; null, "horizontal-lr" and any
     * unrecognised string all fall through to HORIZONTAL_LR, so the result is never null.
     */
    public static WritingMode fromName(String s) {
        if (s == null) {
            return HORIZONTAL_LR;
        }
        if (HORIZONTAL_RL.toString().equalsIgnoreCase(s)) {
            return HORIZONTAL_RL;
        }
        if (VERTICAL_LR.toString().equalsIgnoreCase(s)) {
            return VERTICAL_LR;
        }
        if (VERTICAL_RL.toString().equalsIgnoreCase(s)) {
            return VERTICAL_RL;
        }
        return HORIZONTAL_LR;
    }
}
