/*
 * Implements BookControl by forwarding each call one to one, with its arguments unchanged, to the
 * BookViewManager_KRF given at construction. The adapter keeps no other state and adds no checks,
 * so open state, page bounds and errors are whatever the manager reports.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.kindlepreview.common.api.BookControl;

public class ReaderAdapter implements BookControl {

    private BookViewManager_KRF viewManager;

    /**
     * Package-private, so only classes in this package create adapters; the manager is stored as
     * given, and a null one fails only when the first method is called.
     */
    ReaderAdapter(BookViewManager_KRF viewManager) {
        this.viewManager = viewManager;
    }

    // Non-rendering methods
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#isOpen()
     */
    public boolean isOpen() {
        return viewManager.isBookOpen();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#getTitle()
     */
    public String getTitle() {
        return viewManager.getBookTitle();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#getPageCount()
     */
    public int getPageCount() {
        return viewManager.getBookPageCount();
    }

    // Page navigation methods
    
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#nextPage()
     */
    public void nextPage() {
        viewManager.showNextPage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#previousPage()
     */
    public void previousPage() {
        viewManager.showPreviousPage();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#closeBook()
     */
    public void closeBook() {
        viewManager.closeCurrentBook();
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.kindlepreview.common.api.BookControl#setPage(int)
     */
    public void setPage(int page) {
        viewManager.showPage(page);
    }
}
