/*
 * Steps through the images of the reader's current book one at a time. currentIndex remembers the
 * last image found; while it is -1 the search starts from the book's current start position, and
 * the find methods move it only when an image is found. The show methods turn a search result into
 * a display request or, when asked, a message dialog.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ColorScheme;
import com.amazon.epub.reader.swt.Dialogs;
import com.amazon.epub.reader.swt.PreviewerPanel;
import com.amazon.epub.reader.swt.SWTReader;

public class ImageNavigator {

    enum ImageStatus {
        NO_NEXT_IMAGE,
        NO_PREVIOUS_IMAGE,
        BOOK_STILL_DOWNLOADING,
        IMAGE_AVAILABLE
    };

    PreviewerPanel reader;
    /**
     * -1 means this navigator has not found an image yet, either since construction or since
     * reset().
     */
    private int currentIndex  = -1;

    public ImageNavigator(PreviewerPanel reader) {
        this.reader = reader;
        reset();
    }

    public void reset() {
        currentIndex = -1;
    }

    /**
     * Shows the next image. If there is none and a message should be displayed
     * then it is displayed
     * @param showMessage True if a message should be displayed
     * @return True if it was able to find a next image
     */
    public boolean showNextImage(boolean showMessage) {
        ImageResult result = findNext();
        boolean imageShown = false;
        if(result.getStatus() == ImageStatus.IMAGE_AVAILABLE) {
            showImage(result.getIndex());
            imageShown = true;
        } else if(result.getStatus() == ImageStatus.NO_NEXT_IMAGE) {
            // The message appears only when showMessage is true; ScreenFlipTask passes false, so
            // auto flip runs without dialogs.
            showMessage(showMessage, SWTReader.getKprMessages().getString("no_image"), SWTReader.getKprMessages().getString("no_image_ahead"));
        } else if(result.getStatus() == ImageStatus.BOOK_STILL_DOWNLOADING) {
            com.amazon.epub.reader.asin.AsinDetails asin = reader.getReader().getAsin().getDetails();
            String asinStr = "";
            // An empty name is used when the book details are missing, so the message can still be
            // built.
            if(asin != null){
                asinStr = asin.getDisplayName();
            }
            showMessage(showMessage, SWTReader.getKprMessages().getString("no_image"), SWTReader.getKprMessages().getString("book_still_downloading") + "\n" + asinStr + "\n" + SWTReader.getKprMessages().getString("try_after_some_time"));
        }
        return imageShown;
    }

    public boolean showPreviousImage(boolean showMessage) {
        boolean imageShown = false;
        ImageResult result = findPrevious();
        if(result.getStatus() == ImageStatus.IMAGE_AVAILABLE) {
            showImage(result.getIndex());
            imageShown = true;
        } else {
            showMessage(showMessage, SWTReader.getKprMessages().getString("no_image"), SWTReader.getKprMessages().getString("no_image_behind"));
        }
        return imageShown;
    }

    ImageResult findPrevious() {
        int startIndex = currentIndex;
        if(currentIndex == -1) {
            startIndex = reader.getCurrentBook().getCurrentStartPosition();
        }
        int previousIndex = reader.getCurrentBook().getPreviousImagePosition(startIndex);
        // When the book returns -1, currentIndex stays unchanged, so a later call searches from
        // the same place.
        if(previousIndex == -1) {
            return new ImageResult(previousIndex, ImageStatus.NO_PREVIOUS_IMAGE);
        }
        // Later calls continue from this image: after image 120 is found from start position 100,
        // the next search begins at 120.
        currentIndex = previousIndex;
        return new ImageResult(previousIndex, ImageStatus.IMAGE_AVAILABLE);
    }

    ImageResult findNext() {
        int startIndex = currentIndex;
        if(currentIndex == -1) {
            startIndex = reader.getCurrentBook().getCurrentStartPosition();
        }
        int nextIndex = reader.getCurrentBook().getNextImagePosition(startIndex);
        if(nextIndex == -1) {
            return new ImageResult(nextIndex, ImageStatus.NO_NEXT_IMAGE);
        }
        currentIndex = nextIndex;
        return new ImageResult(nextIndex, ImageStatus.IMAGE_AVAILABLE);
    }

    private void showMessage(boolean showMessage, String title, String message) {
        if(!showMessage) {
            return;
        }
        Dialogs.showMessage(reader.getShell(), message, title);
    }

    private void showImage(int imageIndex) {
        // Asks the reader to show the image's position, passed under the FileLocKey parameter.
        reader.handleRequest(36, ColorScheme.ParamMap.of("FileLocKey", Integer.valueOf(imageIndex)));
    }

    /**
     * Pairs a position with its status; when no image is found the index is -1.
     */
    class ImageResult {
        int index;
        ImageStatus status;
        ImageResult(int index, ImageStatus status) {
            this.index = index;
            this.status = status;
        }
        int getIndex() {
            return index;
        }
        ImageStatus getStatus() {
            return status;
        }
    }

}
