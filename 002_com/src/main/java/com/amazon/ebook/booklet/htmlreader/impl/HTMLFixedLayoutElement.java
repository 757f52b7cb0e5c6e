/*
 * Builds page-level elements that cover either the whole viewport or one half of it for two-page
 * spreads. No display info or list is passed to the base element.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.dalvilix.amazon.system.drawing.Rectangle;

public class HTMLFixedLayoutElement extends HTMLElement {

    public HTMLFixedLayoutElement(final HtmlBook book, final int startPosition, final int endPosition, final boolean isLeftPage,
            final Rectangle viewportSize) {
        super(startPosition, endPosition, book, null, null, getBoundingRect(isLeftPage,viewportSize));
    }

    public HTMLFixedLayoutElement(final HtmlBook book, final int startPosition, final int endPosition, final Rectangle viewportSize) {
        super(startPosition, endPosition, book, null, null, viewportSize);
    }

    /**
     * The halves are split with integer division. For example, a viewport at (0,0) sized 1025x768
     * gives a left half of (0,0,512,768) and a right half of (512,0,512,768), so an odd width
     * leaves the last pixel column uncovered.
     */
    private static Rectangle getBoundingRect(final boolean isLeftPage, final Rectangle viewportSize) {
        return isLeftPage ? new Rectangle(viewportSize.x,
            viewportSize.y,
            viewportSize.width / 2,
            viewportSize.height
            )
            : new Rectangle(viewportSize.x + viewportSize.width / 2, viewportSize.y,
                viewportSize.width / 2,
                viewportSize.height
            );
    }
}
