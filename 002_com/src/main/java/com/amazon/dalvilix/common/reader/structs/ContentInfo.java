/*
 * Records which book format was loaded together with its content object; format stays null until
 * one of the two setters runs.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.dalvilix.layout.ContentSource;

public class ContentInfo
{
    private BookFormat format;
    private ContentSource mobi7Content;
    private Mobi8Content mobi8Content;

    public ContentInfo() {
        this.format = null;
        this.mobi7Content = null;
        this.mobi8Content = null;
    }

    /**
     * Each setter overwrites the format but leaves the other format's content in place, so after
     * setMobi7Content and then setMobi8Content both getters return non-null and getFormat reports
     * MOBI_8.
     */
    public void setMobi7Content(final ContentSource content) {
        this.format = BookFormat.MOBI_7;
        this.mobi7Content = content;
    }

    public void setMobi8Content(final Mobi8Content content) {
        this.format = BookFormat.MOBI_8;
        this.mobi8Content = content;
    }

    public BookFormat getFormat() {
        return this.format;
    }

    public ContentSource getMobi7Content() {
        return this.mobi7Content;
    }

    public Mobi8Content getMobi8Content() {
        return this.mobi8Content;
    }
}
