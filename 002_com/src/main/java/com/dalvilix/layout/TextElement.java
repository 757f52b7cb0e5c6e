package com.dalvilix.layout;

import com.dalvilix.search.LayoutBox;
import com.dalvilix.common.util.logging.Log;

/**
 * The meaning of the fields depends on kind: kinds 0 and 5 take their height from the style box,
 * and kind 3 keeps its width in spacing2 instead of width.
 */
class TextElement extends LayoutElement {
    public int kind;
    int spacing2;

    public TextElement(int kind, LayoutBox styleInfo, int bookPosition) {
        this(kind, styleInfo, bookPosition, 0);
        // This runs after the four-argument constructor and overrides the width it set, so kind 0
        // gets the space width and every other kind gets 0.
        if (kind == 0)
            setWidth(styleInfo.getFont().charWidth(' '));
        else
            setWidth(0);
    }

    public TextElement(int kind, LayoutBox styleInfo, int bookPosition, int spacing) {
        this.kind = kind;
        setBookPosition(bookPosition);
        Log.logIf(8, styleInfo == null, "FONT NULL");
        setStyleInfo(styleInfo);
        if (kind == 5 || kind == 0) {
            setHeight(styleInfo.getHeight());
            setBaseline(styleInfo.getBaseline());
            setDescent(styleInfo.getDescent());
        } else {
            setHeight(0);
        }
        if (kind == 3) {
            spacing2 = spacing;
            setWidth(0);
        } else {
            spacing2 = 0;
            setWidth(spacing);
        }
    }

    @Override
    public boolean isBreakable() {
        return true;
    }

    /**
     * A value of -1 keeps the current height, and a negative result is clamped to 0.
     */
    public void setHeight(int value, int size) {
        Log.logIf(4, kind == 5 || kind == 0 || kind == 4, "strange (setHeight)");
        setHeight(value != -1 ? computeRealSize(value, size, getStyleInfo().getHeight()) : getHeight());
        if (getHeight() < 0) {
            setHeight(0);
        }
    }

    public void setWidth(int value, int size) {
        Log.logIf(4, kind != 3, "strange (setWidth)");
        if (value != -1) {
            spacing2 = computeRealSize(value, size, getStyleInfo().getHeight());
        }
    }

}
