/*
 * Keeps at most one drawing surface for a reader and flushes the previous one before a new one is
 * attached. The maximum location is derived from the maximum position through the reader's own
 * position-to-location conversion.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.dalvilix.common.display.Surface;

public abstract class AbstractPageRenderer implements BookReader
{

    private Surface page = null;

    public int getMaxLocation()
    {
        // The location of the largest position.
        return getLocationForPosition(getMaxPosition());
    }

    public Surface attachToPage(Surface p, ReaderPage readerPage, boolean landscape)
    {
        if (page != null)
            releasePage();
        page = p;
        if(!readerPage.isPrepared()){
            return page;
        }
        // The stored field keeps the unshifted surface; only the returned surface is shifted, by
        // the pair from getPageSize(landscape, false).
        return page.offsetBy(
                        readerPage.getPageSize( landscape, false).first,
                        readerPage.getPageSize(landscape, false).second);
    }

    public void releasePage()
    {
        if (page != null)
        {
            page.flush();
            page = null;
        }
    }
}
