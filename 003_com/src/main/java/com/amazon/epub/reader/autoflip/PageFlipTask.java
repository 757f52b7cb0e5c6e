package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ReaderViewComposite;

/**
 * Flip task that moves through the book image by image
 * 
 */
public class PageFlipTask extends FlipTask {
    /**
     * Construct a new PageFlipTask
     * 
     * @param reader
     *            reader controller
     */
    public PageFlipTask(final ReaderViewComposite reader) {
        super(reader);
    }

    /**
     * Step in forward direction by showing the next image
     * @return    true if step scrolling, false if reached limit
     */
    @Override
    protected boolean stepForward() {
        // Passing false suppresses the error dialog at the last image, so autoflip just stops
        // quietly.
        return reader.getImageNavigator().nextImage(false);
    }

    /**
     * Step in backward direction by showing the previous image
     * @return    true if step scrolling, false if reached limit
     */
    @Override
    protected boolean stepBackward() {
        // As with stepForward, no error dialog is shown when there is no earlier image.
        return reader.getImageNavigator().previousImage(false);
    }
}
