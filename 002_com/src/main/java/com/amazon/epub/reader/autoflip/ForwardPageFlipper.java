package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ReaderViewComposite;

/**
 * Flips pages by broadcasting a page-turn command. Commands 7 and 8 are swapped for right-to-left
 * books, so the same direction maps to the opposite command.
 */
public class ForwardPageFlipper extends FlipTask {

    public ForwardPageFlipper(ReaderViewComposite reader) {
        super(reader);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.epub.reader.autoflip.FlipTask#stepForward()
     */
    @Override
    protected boolean stepForward() {

        // Returning false tells the caller that no further page exists in this direction.
        if (!reader.getCurrentBookView().canGoNext()) {
            return false;
        }

        // id of the page turn command sent to the reader
        int id = 7;

        if (reader.getCurrentBookView().isRightToLeft()) {
            id = 8;
        }

        reader.sendRequest(id);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.epub.reader.autoflip.FlipTask#stepBackward()
     */
    @Override
    protected boolean stepBackward() {
        if (!reader.getCurrentBookView().canGoPrevious()) {
            return false;
        }

        // id of the page turn command sent to the reader
        int id = 8;
        // This is the mirror of stepForward: 8 normally and 7 for right-to-left books.
        if (reader.getCurrentBookView().isRightToLeft()) {
            id = 7;
        }

        reader.sendRequest(id);

        return true;
    }

}
