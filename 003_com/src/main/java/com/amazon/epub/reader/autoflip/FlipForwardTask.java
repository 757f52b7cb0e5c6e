package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ReaderController;

/**
 * Flip task that scrolls through the book page by page
 */
public class FlipForwardTask extends FlipTask {
    /**
     * Construct a new FlipForwardTask
     * 
     * @param reader
     *            reader controller
     */
    public FlipForwardTask(final ReaderController reader) {
        super(reader);
    }

    /**
     * Step in forward direction
     * @return    true if step scrolling
     */
    @Override
    protected boolean stepForward() {
        // Returning false here ends the task as finished, so the dialog's play button is reset
        // rather than left paused.
        if (!reader.getBookView().canFlipForward()) {
            return false;
        }

        // action codes 7 and 8 swap roles when the view's direction is reversed
        int scrollCommand = 7;
        if (reader.getBookView().isDirectionReversed()) {
            scrollCommand = 8;
        }

        // The same action code is sent for every step; only its direction swap depends on the
        // view.
        reader.performAction(scrollCommand);

        return true;
    }

    /**
     * Step in backward direction
     * @return    true if step scrolling
     */
    @Override
    protected boolean stepBackward() {
        if (!reader.getBookView().canFlipBackward()) {
            return false;
        }

        // Mirror of stepForward: 8 is the normal backward code and 7 replaces it when the
        // direction is reversed.
        int scrollCommand = 8;
        if (reader.getBookView().isDirectionReversed()) {
            scrollCommand = 7;
        }

        reader.performAction(scrollCommand);

        return true;
    }
}
