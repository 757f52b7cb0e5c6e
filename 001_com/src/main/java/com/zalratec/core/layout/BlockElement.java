/*
 * Wraps a LineBlock child as a block layout element with zero height, ascent and descent; the
 * constructor stores blockHeight as its position.
 */
package com.zalratec.core.layout;

import com.zalratec.text.Style;

/**
 * Element holding a block
 *
 */
class BlockElement extends LayoutElement {
    public LineBlock child;

    public BlockElement(LineBlock child, Style style, int blockHeight) {
        this.child = child;
        setStyle(style);

        super.setHeight(0);
        super.setAscent(0);
        super.setDescent(0);
        super.setPosition(blockHeight);
    }

    @Override
    public boolean isBlock() {
        return true;
    }
}
