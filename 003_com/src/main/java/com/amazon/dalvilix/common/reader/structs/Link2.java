/*
 * Base for three link kinds: each subclass constructor sets type, and callers then fill in page,
 * offset and any number of regions through the setters.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.dalvilix.amazon.system.drawing.Rectangle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Link2 implements Serializable {

    protected LinkType type;
    private long page;
    private long offset;
    /**
     * Starts empty so addRegion works at once; regions accumulate in call order.
     */
    private List<Rectangle> regions = new ArrayList<Rectangle>();

    public void setPage(long pageNo) {
        this.page = pageNo;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void addRegion(Rectangle rect) {
        regions.add(rect);
    }

    public enum LinkType {
        INTERNAL_LINK(1), EXTERNAL_LINK(2), TOGGLABLE(3);

        private int code;

        LinkType(int code) {
            this.code = code;
        }
    }
}
