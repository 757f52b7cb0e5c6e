package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.book.Titled;
import com.amazon.epub.reader.swt.Dialogs;
import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.support.SwtUtils;

/**
 * Helps to navigate through the book image by image
 * 
 */
public class ImageNavigator {
    /** Reader controller */
    ReaderViewComposite reader;
    /** Current index of image displayed */
    private int currentIndex = -1;

    /**
     * Construct a new ImageNavigator
     * 
     * @param reader
     *            reader controller
     */
    public ImageNavigator(ReaderViewComposite reader) {
        this.reader = reader;
        // -1 means no image visited yet, so the next search starts from the book view's current
        // position.
        reset();
    }

    /**
     * Resets the current image index
     */
    public void reset() {
        currentIndex = -1;
    }

    /**
     * Moves to the next image
     * @param showError
     *            show an error if no next image can be found
     * @return true if next image was found
     */
    public boolean nextImage(boolean showError) {
        ImageResult result = this.findNext();
        boolean nextImageAvailable = false;
        if (ImageStatus.IMAGE_AVAILABLE == result.getStatus()) {
            this.showImage(result.getIndex());
            nextImageAvailable = true;
        }else if (ImageStatus.NO_NEXT_IMAGE == result.getStatus()) {
            // The book-still-downloading branch is never reached from findNext, which only returns
            // NO_NEXT_IMAGE or IMAGE_AVAILABLE.
            showMessage(showError, SWTReader.getKprMessages().getString("no_image"),
                    SWTReader.getKprMessages().getString("no_image_ahead"));
        } else if (ImageStatus.BOOK_STILL_DOWNLOADING == result.getStatus()) {
            Titled currentTitle = reader.getSwtReader().getAsin().getTitleProvider();
            String title = "";
            // Metadata may be null; the message then has an empty title line.
            if (currentTitle!=null)
                title = currentTitle.getTitle();
            showMessage(showError, SWTReader.getKprMessages().getString("no_image"), 
                     SWTReader.getKprMessages().getString("book_still_downloading")+"\n"+
                     title + "\n"+
                     SWTReader.getKprMessages().getString("try_after_some_time"));
        }
        return nextImageAvailable;
    }

    /**
     * Moves to the previous image
     * @param showError
     *            show an error if no previous image can be found
     * @return true if previous image was found
     */
    public boolean previousImage(boolean showError) {
        boolean prevImageAvailable = false;
        ImageResult result = this.findPrevious();
        if (ImageStatus.IMAGE_AVAILABLE == result.getStatus()) {
            this.showImage(result.getIndex());
            prevImageAvailable = true;
        } else {
            showMessage(showError, SWTReader.getKprMessages().getString("no_image"),
                    SWTReader.getKprMessages().getString("no_image_behind"));
        }

        return prevImageAvailable;
    }

    /**
     * Find the previous image
     * @return ImageResult object with its index and presence information  
     */
    ImageResult findPrevious() {
        int index = this.currentIndex;
        // Once an image has been found, later searches continue from that image index instead of
        // the view position, until reset() is called.
        if (index == -1) {
            index = reader.getCurrentBookView().getCurrentStartPosition();
        }

        int prev = reader.getCurrentBookView().getPreviousImagePosition(index);
        // A miss leaves currentIndex unchanged, so a repeated call searches from the same place.
        if (prev == -1) {
            return new ImageResult(prev, ImageStatus.NO_PREVIOUS_IMAGE);
        }

        this.currentIndex = prev;
        return new ImageResult(prev, ImageStatus.IMAGE_AVAILABLE);
    }

    /**
     * Find the next image
     * @return ImageResult object with its index and presence information  
     */
    ImageResult findNext() {
        int index = this.currentIndex;
        if (index == -1) {
            index = reader.getCurrentBookView().getCurrentStartPosition();
        }

        int next = reader.getCurrentBookView().getNextImagePosition(index);
        if (next == -1) {
            return new ImageResult(next, ImageStatus.NO_NEXT_IMAGE);
        }

        // currentIndex is updated before the image is shown, so the next search starts from this
        // image.
        this.currentIndex = next;
        return new ImageResult(next, ImageStatus.IMAGE_AVAILABLE);
    }

    /**
     * Show a message
     * 
     * @param showError
     *            whether the message is shown at all
     * @param title
     *            title of the message
     * @param message
     *            text of the message
     */
    private void showMessage(boolean showError, String title, String message) {
        // Autoflip passes false here, so reaching a limit never opens a modal dialog during
        // flipping.
        if (!showError) {
            return;
        }
        Dialogs.showErrorMessage(reader.getShell(), message, title);
    }

    /**
     * Render the image with the given index
     * 
     * @param index
     *            index of the image to show
     */
    private void showImage(int index) {
        // action 35 jumps to the file location given in the parameters
        reader.handleRequest(35, 
                SwtUtils.singletonMap("FileLocKey", index));
    }

    /**
     * Describes the result of a next/previous image operation
     * 
     * 
     */
    enum ImageStatus {
        /**
         * Indicates that the next image does not exist.<br>
         */
        NO_NEXT_IMAGE, /**
         * Indicates that the previous image does not exist.<br>
         */
        NO_PREVIOUS_IMAGE, /**
         * Indicates that the book is still downloading.<br>
         */
        BOOK_STILL_DOWNLOADING,
        /**
         * Indicates that the requested image is available.<br>
         */
        IMAGE_AVAILABLE
    }

    /**
     * Keeps the index and result status of a next/previous image operation
     * 
     * 
     */
    class ImageResult {
        /** Index of the image to show */
        int index;
        /** Presence of the image */
        ImageStatus status;

        /**
         * Construct a new ImageResult
         * 
         * @param index
         *            Index of the image to show
         * @param status
         *            Presence of the image
         */
        ImageResult(int index, ImageStatus status) {
            this.index = index;
            this.status = status;
        }

        /**
         * Get the image index
         * @return image index
         */
        int getIndex() {
            return index;
        }

        /**
         * Get image availability
         * @return image availability status
         */
        ImageStatus getStatus() {
            return status;
        }
    }
}
