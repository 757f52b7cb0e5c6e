package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.PreviewerComposite;

/**
 * This task automatically flips over images while the auto flip dialog is open and "Image" is selected in the "Flip"
 * group
 */
public class ImageFlipTask extends AutoFlipTask {

    public ImageFlipTask(PreviewerComposite reader) {
        super(reader);
    }

    @Override
    protected boolean advanceForward() {
        return reader.getNoteManager().flipForward(false);
    }

    @Override
    protected boolean advanceBackward() {
        return reader.getNoteManager().flipBackward(false);
    }
}
