package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;

/**
 * Base for a reader that answers some ReaderView queries under members of its own (the iPhone
 * reader): those queries are passed on to the members declared here, and the rest keep
 * ReaderBase's way of doing nothing.
 */
public abstract class BaseBookReader extends ReaderBase
{
    /**
     * Every reader built on this class is paginated or not by its own rule.
     */
    public abstract boolean isPaginated();

    public abstract void setDefaultFontSize(int defaultFontSize);

    public abstract void setUsePublisherStyles(boolean use);

    public abstract void setMaxFontSize(int maxFontSize);

    public abstract void paint(Surface surface);

    public abstract ContentInfo getContentInfo();

    public boolean isSearching() {
        return isPaginated();
    }

    public void setPadding(final int padding) {
        setDefaultFontSize(padding);
    }

    public void setInverted(final boolean inverted) {
        setUsePublisherStyles(inverted);
    }

    public void drawPage(final Surface surface) {
        paint(surface);
    }

    public ContentInfo getToc() {
        return getContentInfo();
    }

    /**
     * Never right to left unless a subclass overrides this.
     */
    public boolean isRightToLeft() {
        return false;
    }

    public void highlightMatch(final int page) {
    }

    public void markSearchFinished() {
    }

    /**
     * Null means this reader gives no fixed-layout value.
     */
    public String getFixedLayout() {
        return null;
    }
}
