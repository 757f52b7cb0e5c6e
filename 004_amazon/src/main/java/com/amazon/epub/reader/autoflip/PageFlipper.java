package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.DialogHelper;
import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.SwtUtils;

/**
 * Flips through the images of a book, forwards or backwards, and keeps track of the index of the image currently
 * viewed in {@link #currentIndex}.
 */
public class PageFlipper {

    enum FlipStatus {
        NO_NEXT_IMAGE, NO_PREVIOUS_IMAGE, BOOK_STILL_DOWNLOADING, IMAGE_AVAILABLE,
    }

    /**
     * Pairs the found index with a status; index is -1 for any status other than IMAGE_AVAILABLE.
     */
    class FlipResult {
        int index;
        FlipStatus status;

        FlipResult(int index, FlipStatus status) {
            this.index = index;
            this.status = status;
        }

        int getIndex() {
            return index;
        }

        FlipStatus getStatus() {
            return status;
        }
    }

    /**
     * Index of the image currently viewed, or -1 if none has been found yet. Each successful flip (backwards or
     * forwards) updates this index.
     */
    private int currentIndex = -1;

    /**
     * The parent reader object.
     */
    PreviewerComposite reader;

    /**
     * Construct a new PageFlipper; resets {@link #currentIndex}.
     *
     * @param reader parent reader.
     */
    public PageFlipper(PreviewerComposite reader) {
        this.reader = reader;
        reset();
    }

    /**
     * Reset the current index to -1.
     */
    public void reset() {
        currentIndex = -1;
    }

    /**
     * Flip forwards.
     *
     * @param showMessages indicate if any messages can be reported.
     * @return true if an image was flipped to
     */
    public boolean flipForward(boolean showMessages) {
        FlipResult result = findNext();
        boolean flipped = false;

        // Only IMAGE_AVAILABLE moves the view; the other statuses only show a message when
        // showMessages is true.
        if (result.getStatus() == FlipStatus.IMAGE_AVAILABLE) {
            showImage(result.getIndex());
            flipped = true;
        } else if (result.getStatus() == FlipStatus.NO_NEXT_IMAGE) {
            showMessage(showMessages, SWTReader.getKprMessages().getString("no_image"),
                    SWTReader.getKprMessages().getString("no_image_ahead"));
        } else if (result.getStatus() == FlipStatus.BOOK_STILL_DOWNLOADING) {
            // The identifier is left empty when no book details are available, so the message
            // still shows.
            com.amazon.epub.reader.book.BookDetails bookDetails = reader.getSwtReader().getAsin().getDetails();
            String asin = "";
            if (bookDetails != null) {
                asin = bookDetails.getAsin();
            }

            showMessage(showMessages, SWTReader.getKprMessages().getString("no_image"), SWTReader.getKprMessages()
                    .getString("book_still_downloading") + "\n" + asin + "\n"
                    + SWTReader.getKprMessages().getString("try_after_some_time"));
        }

        return flipped;
    }

    /**
     * Flip backwards.
     *
     * @param showMessages indicate if any messages can be reported.
     * @return true if an image was flipped to
     */
    public boolean flipBackward(boolean showMessages) {
        boolean flipped = false;

        FlipResult result = findPrevious();

        if (result.getStatus() == FlipStatus.IMAGE_AVAILABLE) {
            showImage(result.getIndex());
            flipped = true;
        } else {
            showMessage(showMessages, SWTReader.getKprMessages().getString("no_image"),
                    SWTReader.getKprMessages().getString("no_image_behind"));
        }

        return flipped;
    }

    /**
     * Find a previous index starting from the {@link #currentIndex} for the current book. If the index is not set,
     * the reader's current location is used as a starting point. The {@link #currentIndex} will be updated if a
     * previous index is found.
     *
     * @return the result holding the new image index, or -1 if no previous image is available.
     */
    FlipResult findPrevious() {
        int index = currentIndex;
        // With no image seen yet, the search starts from the reader's current location instead of
        // an image index.
        if (index == -1) {
            index = reader.getBookReader().getCurrentStartPosition();
        }

        int previousIndex = reader.getBookReader().getPreviousImagePosition(index);

        // currentIndex is left alone when nothing is found, so a later flip retries from the same
        // place.
        if (previousIndex == -1) {
            return new FlipResult(previousIndex, FlipStatus.NO_PREVIOUS_IMAGE);
        }

        currentIndex = previousIndex;
        return new FlipResult(previousIndex, FlipStatus.IMAGE_AVAILABLE);
    }

    /**
     * Find the next index starting from the {@link #currentIndex} for the current book. If the index is not set, the
     * reader's current location is used as a starting point. The {@link #currentIndex} will be updated if a next
     * index is found.
     *
     * @return the result holding the new image index, or -1 if no next image is available.
     */
    FlipResult findNext() {
        int index = currentIndex;
        // Same start-from-location rule as findPrevious.
        if (index == -1) {
            index = reader.getBookReader().getCurrentStartPosition();
        }

        int nextIndex = reader.getBookReader().getNextImagePosition(index);

        if (nextIndex == -1) {
            return new FlipResult(nextIndex, FlipStatus.NO_NEXT_IMAGE);
        }

        currentIndex = nextIndex;
        return new FlipResult(nextIndex, FlipStatus.IMAGE_AVAILABLE);
    }

    /**
     * Show error message dialog.
     *
     * @param showMessages whether the message may be shown
     * @param title title of the message dialog
     * @param message message to display
     */
    private void showMessage(boolean showMessages, String title, String message) {
        // Auto flip tasks pass false, so reaching the last image ends the task without a dialog.
        if (!showMessages) {
            return;
        }

        DialogHelper.showErrorMessage(reader.getShell(), message, title);
    }

    /**
     * Show image represented by indexed location.
     *
     * @param index index of the image
     */
    private void showImage(int index) {
        reader.handleRequest(35, SwtUtils.mapOf("FileLocKey", index));
    }
}
