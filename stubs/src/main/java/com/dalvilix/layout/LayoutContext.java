package com.dalvilix.layout;

import com.dalvilix.reader.content.search.style.StyleState;

import java.util.Vector;

/**
 * Stand-in for the book engine's line builder, which places the elements of a block (a table
 * cell) into a PageLayout. Elements are set left to right from the box's top left corner and go
 * to the next line when the box width is full; each line is as high as its highest element. Link
 * styles pushed before an element start an area at that element.
 */
class LayoutContext {
    final Vector elements = new Vector();
    final Box box = new Box();
    final Flow flow = new Flow();
    private final PageEngine.IntFilter limit;
    private StyleState textStyle;
    private StyleState style;
    private PageLayout layout;

    LayoutContext(PageEngine.IntFilter limit) {
        this.limit = limit;
    }

    void setTextStyle(StyleState style) {
        this.textStyle = style;
        this.style = style;
    }

    void setStyle(StyleState style) {
        this.style = style;
    }

    void setLayout(PageLayout layout, PageLayout previous) {
        this.layout = layout;
    }

    /** A link area that starts at the next element and runs to end. */
    void pushStyle(LinkElement link, int end) {
        if (layout != null) {
            PageLayout.attachArea(layout.areas, link, elements.size());
        }
    }

    /** Vertical space before the next line. */
    void setValue(int space) {
        flow.newLine();
        flow.y += space;
    }

    void addElement(LayoutElement element) {
        if (limit != null && limit.accepts(elements.size())) {
            return;
        }
        int width = element.getWidth();
        if (flow.x > box.left && flow.x + width > box.left + box.width) {
            flow.newLine();
        }
        element.setX(flow.x);
        element.setY(flow.y);
        flow.x += width;
        flow.lineHeight = Math.max(flow.lineHeight, element.getHeight());
        elements.addElement(element);
    }

    /** Hands the placed elements to the layout. */
    void finish() {
        flow.newLine();
        if (layout != null) {
            for (int i = 0; i < elements.size(); i++) {
                layout.elements.addElement(elements.elementAt(i));
            }
        }
    }

    class Box {
        int left;
        int top;
        int width;
        int height;
        int padding;
        int topPadding;
        int bottomPadding;

        void setBounds(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        void setPadding(int padding) {
            this.padding = padding;
        }

        void setTopPadding(int topPadding) {
            this.topPadding = topPadding;
        }

        void setBottomPadding(int bottomPadding) {
            this.bottomPadding = bottomPadding;
        }
    }

    class Flow {
        int x;
        int y;
        int lineHeight;

        /** Back to the box's top left corner, below its top padding. */
        void reset() {
            x = box.left;
            y = box.top + box.topPadding;
            lineHeight = 0;
        }

        void newLine() {
            if (x > box.left) {
                y += lineHeight;
            }
            x = box.left;
            lineHeight = 0;
        }
    }
}
