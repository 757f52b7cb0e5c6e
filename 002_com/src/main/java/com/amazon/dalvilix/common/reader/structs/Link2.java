/*
 * Base for serializable links: subclasses set linkType, while position, offset and a growing list
 * of hit rectangles are filled in through setters.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.dalvilix.amazon.system.drawing.Rectangle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Link2 implements Serializable
{
    protected LinkType linkType;
    private long position;
    private long offset;
    private List<Rectangle> rectangles;

    public Link2()
    {
        // Starting with an empty list lets addRectangle append without a null check.
        this.rectangles = new ArrayList<Rectangle>();
    }

    public void setPosition(final long position) {
        this.position = position;
    }

    public void setOffset(final long offset) {
        this.offset = offset;
    }

    public void addRectangle(final Rectangle rect) {
        this.rectangles.add(rect);
    }

    public enum LinkType
    {
        /**
         * Each link type carries a numeric code, 1 for internal and 2 for external.
         */
        INTERNAL_LINK(1), EXTERNAL_LINK(2);

        private int code;

        private LinkType(int linkCode) {
            this.code = linkCode;
        }
    }
}
