/*
 * Holds one book's content as either an ElementFilter for MOBI_7 or an HTMLTableOfContents for
 * MOBI_8, with format recording which setter ran last. Callers should check getFormat before
 * choosing a getter.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.amazon.dalvilix.common.html.HTMLTableOfContents;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.dalvilix.pagination.ElementFilter;

/**
 * Simple class to hold the contents of either a Mobi7 or Mobi8 book, plus its
 * format.
 */
public class BookSource {

    private ContentFormat format;
    private ElementFilter mobi7Content;
    private HTMLTableOfContents mobi8Content;

    public BookSource() {
        this.format = null;
        this.mobi7Content = null;
        this.mobi8Content = null;
    }

    /**
     * Each setter changes only its own content field, so after both run both getters return
     * content while getFormat reports only the later one.
     */
    public void setMobi7Content(ElementFilter content) {
        this.format = ContentFormat.MOBI_7;
        this.mobi7Content = content;
    }

    public void setMobi8Content(HTMLTableOfContents content) {
        this.format = ContentFormat.MOBI_8;
        this.mobi8Content = content;
    }

    public ContentFormat getFormat() {
        return format;
    }

    public ElementFilter getMobi7Content() {
        return mobi7Content;
    }

    public HTMLTableOfContents getMobi8Content() {
        return mobi8Content;
    }
}
