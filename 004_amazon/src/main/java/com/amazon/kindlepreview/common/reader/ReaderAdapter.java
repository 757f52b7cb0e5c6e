package com.amazon.kindlepreview.common.reader;

import com.amazon.kindlepreview.common.api.BookControl;

/**
 * Exposes the BookControl operations by forwarding each call, unchanged, to the wrapped
 * BookViewManager_KRF; this class holds no book state of its own.
 */
public class ReaderAdapter implements BookControl {

    private BookViewManager_KRF m;

    /**
     * Package-private so only code in this package can bind an adapter to a manager; the manager
     * passed in is used as is and never checked for null.
     */
    ReaderAdapter(BookViewManager_KRF mgr) {
        m = mgr;
    }

    // Non-rendering methods
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#isOpen()
     */
    public boolean isOpen() {
        return m.isBookOpen();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#getTitle()
     */
    public String getTitle() {
        return m.getBookTitle();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#getPageCount()
     */
    public int getPageCount() {
        return m.getBookPageCount();
    }

    // Page navigation methods
    
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#nextPage()
     */
    public void nextPage() {
        m.showNextPage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#previousPage()
     */
    public void previousPage() {
        m.showPreviousPage();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#closeBook()
     */
    public void closeBook() {
        m.closeCurrentBook();
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#setPage(int)
     */
    public void setPage(int page) {
        // The page number is passed straight through; any range check or clamping is left to
        // showPage.
        m.showPage(page);
    }
}
