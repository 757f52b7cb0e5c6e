/*
 * Turns whole pages for auto flip by asking the reader for a page action, for as long as the book
 * has another page in the chosen direction.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.PreviewerPanel;

public class PageFlipTask extends FlipTask {

    public PageFlipTask(PreviewerPanel reader) {
        super(reader);
    }

    @Override
    protected boolean flipForward() {
        if(!reader.getCurrentBook().hasNextPage()) {
              return false;
        } else {
        	// Left-to-right books use action 7 here and 8 in flipBackward; right-to-left books
        	// swap the two.
        	int action = 7;
            if(reader.getCurrentBook().isRightToLeft()) {
              action = 8;
            }
            reader.requestAction(action);
            return true;
        }
    }

    @Override
    protected boolean flipBackward() {
        if(!reader.getCurrentBook().hasPreviousPage()) {
              return false;
        } else {
            int action = 8;
            if(reader.getCurrentBook().isRightToLeft()) {
              action = 7;
            }
            reader.requestAction(action);
            return true;
        }
    }

}
