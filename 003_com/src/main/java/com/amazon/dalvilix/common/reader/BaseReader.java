/*
 * Supplies default behaviour shared by Reader implementations. It keeps the layout passed to
 * setDevice for subclasses to notify, and gives no-op or false defaults for margins, table
 * scrolling, refresh, fixed layout and page mode. It derives the maximum location and the language
 * tag from Reader methods that a subclass supplies.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.Link2;
import com.amazon.dalvilix.common.render.Renderer;

import java.util.ArrayList;

public abstract class BaseReader
        implements Reader {
    /**
     * Layout notified by subclasses; null until setDevice is called.
     */
    protected ReaderLayout listener = null;
    protected boolean isLandscape = false;
    protected ArrayList<Link2> highlights = null;
    private Renderer renderer = null;

    @Override
    public void setDevice(ReaderLayout listener) {
        this.listener = listener;
    }

    /**
     * Location of the largest position in the book.
     */
    public int getMaxLocation() {
        return getLocationForPosition(getMaxPosition());
    }

    @Override
    public void applyMargins() {
    }

    @Override
    public boolean canScrollTable(boolean animation) {
        // Table scrolling stays off unless a subclass overrides both this method and scrollTable.
        return false;
    }

    @Override
    public void scrollTable(boolean value) {
    }

    @Override
    public void refresh() {
    }

    /**
     * Tag for getLanguageCode, lowercased with the default locale.
     */
    public String getLanguageTag() {
        return LanguageTag.fromLCID(getLanguageCode()).toLowerCase();
    }

    public boolean isFixedLayout() {
        return false;
    }

    public void setPageMode(boolean enabled, int mode) {
    }
}
