package com.dalvilix.layout;

import com.dalvilix.search.LayoutBox;
import com.dalvilix.common.util.logging.Log;

/**
 * The meaning of the fields depends on fontStyle: styles 0 and 5 take their width from the style
 * box, and style 3 keeps its size in spacing2 instead of spacing.
 */
class TextElement extends LayoutElement {
    public int fontStyle;
    int spacing2;

    public TextElement(int style, LayoutBox styleInfo, int bookPosition) {
        this(style, styleInfo, bookPosition, 0);
        // This runs after the four-argument constructor and overrides the spacing it set, so style
        // 0 gets the space width and every other style gets 0.
        if (style == 0)
            setSpacing(styleInfo.getFont().charWidth(' '));
        else
            setSpacing(0);
    }

    public TextElement(int style, LayoutBox styleInfo, int bookPosition, int spacing) {
        fontStyle = style;
        setBookPosition(bookPosition);
        Log.logIf(8, styleInfo == null, "FONT NULL");
        setStyleInfo(styleInfo);
        if (style == 5 || style == 0) {
            setWidth(styleInfo.getHeight());
            setBaseline(styleInfo.getBaseline());
            setDescent(styleInfo.getDescent());
        } else {
            setWidth(0);
        }
        if (style == 3) {
            spacing2 = spacing;
            setSpacing(0);
        } else {
            spacing2 = 0;
            setSpacing(spacing);
        }
    }

    @Override
    public boolean isBreakable() {
        return true;
    }

    /**
     * A value of -1 keeps the current width, and a negative result is clamped to 0.
     */
    public void setHeight(int value, int size) {
        Log.logIf(4, fontStyle == 5 || fontStyle == 0 || fontStyle == 4, "strange (setHeight)");
        setWidth(value != -1 ? computeRealSize(value, size, getStyleInfo().getHeight()) : getWidth());
        if (getWidth() < 0) {
            setWidth(0);
        }
    }

    public void setWidth(int value, int size) {
        Log.logIf(4, fontStyle != 3, "strange (setWidth)");
        if (value != -1) {
            spacing2 = computeRealSize(value, size, getStyleInfo().getHeight());
        }
    }

}
