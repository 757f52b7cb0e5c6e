/*
 * Flips from image to image through the reader's highlights, passing false so no message dialog
 * interrupts play when no image is left.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.PreviewerPanel;

public class ScreenFlipTask extends FlipTask {

    public ScreenFlipTask(PreviewerPanel reader) {
        super(reader);
    }

    @Override
    protected boolean flipForward() {
        return reader.getHighlights().showNextImage(false);
    }

    @Override
    protected boolean flipBackward() {
        return reader.getHighlights().showPreviousImage(false);
    }
    
}
