package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.PreviewerComposite;

public class PageFlipTask extends AutoFlipTask {

    public PageFlipTask(PreviewerComposite reader) {
        super(reader);
    }

    /**
     * Returning false ends the task and resets the play button.
     */
    @Override
    protected boolean advanceForward() {
        // check to see if there is a next page, do not advance if last page
        if (!reader.getBookReader().canGoNext()) {
            return false;
        }

        // For right-to-left books the forward and backward requests swap, so forward sends 8
        // instead of 7.
        int req = 7;
        if (reader.getBookReader().isRightToLeft()) {
            req = 8;
        }

        reader.sendRequest(req);

        return true;
    }

    @Override
    protected boolean advanceBackward() {
        // check to see if there is a previous page, do not advance if first page
        if (!reader.getBookReader().canGoPrevious()) {
            return false;
        }

        // the page requests are inverted for right-to-left books
        int req = 8;
        if (reader.getBookReader().isRightToLeft()) {
            req = 7;
        }

        reader.sendRequest(req);

        return true;
    }
}
