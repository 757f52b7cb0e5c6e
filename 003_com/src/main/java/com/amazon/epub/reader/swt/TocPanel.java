/*
 * Draws a 55 px high masthead across the parent's full width, showing either a cover image or the
 * book's title text. The constructor decides the mode once: it reads the book description as the
 * title, then uses the first "image" entry of the first table-of-contents element if it is
 * non-empty. An IOException while probing replaces the title with "Unknown". On each paint,
 * drawContent draws the image scaled into a 45 px band, or else the title centred and cut at word
 * boundaries with an ellipsis when it is too wide.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.image.PageImage;
import com.amazon.dalvilix.common.font.TextFont;
import com.amazon.dalvilix.common.reader.Reader;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.Indexer;
import com.dalvilix.common.util.logging.Log;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;

/**
 * This class creates the masthead for the toc panel.
 *
 */
public class TocPanel extends PaintPanel {

    /**
     * 45 px for the image band plus 10 px of spacing, giving 55.
     */
    private final int headerHeight = 45 + 10;
    private final String fontName = "Serif-aa";
    private final int fontSize = 23;
    private final boolean useTruncation = true;
    /**
     * Holds a one-byte placeholder until a cover image is found.
     */
    protected byte[] imageBytes;
    protected boolean useTitle;
    private Composite parent;
    private ReaderController reader;

    public TocPanel(Composite parent, ReaderController readerController) {
        super(parent, SWT.NONE);
        Log.write(2, "in side the MastHeadWidget");
        this.parent = parent;
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent paint) {
                onPaint(paint);
            }

        });
        reader = readerController;
        Reader bookReader = reader.getDocument();
        // Set before the try so that title mode has text even when no image exists; an IOException
        // overwrites it.
        title = bookReader.getBookInfo().getDescription();
        try {
            useTitle = true;

            imageBytes = new byte[1];
            ElementFilter filteredTocItr = bookReader.getToc().getElementFilter();
            if (filteredTocItr  != null) {
                Indexer section = filteredTocItr.next();
                // Only the first element is checked, and only the first entry of its image data is
                // used, provided it is non-empty.
                byte[][] byteCovers = section.getBinaryMetadata("image");
                if ((byteCovers.length > 0) &&
                    (byteCovers[0].length > 0)) {
                    useTitle = false;
                    imageBytes = byteCovers[0];
                }
            }

            Log.write(2, " the mUseTitle = " + useTitle);
        } catch (IOException exception) {
            title = "Unknown";
        }
        redraw();
    }

    protected String title;

    @Override
    protected void drawContent(Canvas2 graphics) {
        Log.write(2, " drawing content");

        // The image is decoded to fit the width by 45 px, centred horizontally 5 px below the top,
        // and disposed after drawing, so it is decoded again on every paint.
        if (!useTitle) {
            PageImage image =
                (PageImage) reader.imageFactory.createImage(imageBytes,
                                                            new Size(getContentWidth(),
                                                                            45), 2);
            graphics.drawImage((Bitmap) image,
                                 (getContentWidth() - image.getWidth()) / 2,
                                 5);
            image.dispose();
            Log.write(2, " graphics drawn ");
            return;
        }
        drawTitle(graphics);

    }



    private void drawTitle(Canvas2 graphics) {
        TextFont font =
            (TextFont) reader.fonts.getFont(fontName,
                                                     fontSize, true, true, false);
        graphics.setFont(font);
        String displayedTitle =
            truncateTitle(title.trim(), font);
        int width =
            font.charsWidth(displayedTitle.toCharArray(), 0,
                        displayedTitle.length());
        font.getAscent();
        // center in content area
        int yoffset = (getContentHeight() - font.getAscent() - font.getDescent())/2;
        int xoffset = (getContentWidth() - width)/2;
        graphics.drawChars(displayedTitle.toCharArray(), 0,
                           displayedTitle.length(), xoffset, yoffset,
                           getContentWidth());
        Log.write(2, 
         "text drawn = " + displayedTitle);
    }

    /*
     * Cuts the title at word boundaries and appends an ellipsis when it does
     * not fit into the content width.
     */
    private String truncateTitle(String initialTitle, TextFont font) {

        if (!useTruncation) {
            return initialTitle;
        }

        // A title that already fits is returned unchanged.
        if (measureText(initialTitle, font) <= getContentWidth()) {
            return initialTitle;
        }

        // Splits on single spaces, so runs of spaces give empty words that are rejoined as they
        // were.
        String[] unConciseTerms = initialTitle.split(" ");

        StringBuffer dumbTruncation = new StringBuffer();
        String ellipsis = "...";
        int ellipsisWidth = measureText(ellipsis, font);

        int i = 0;
        // The first word is always kept, even when it is wider than the content on its own.
        dumbTruncation.append(unConciseTerms[i]);

        // Ellipsis width is reserved only while words remain after the candidate word. The loop cannot step
        // past the last word, because the full rejoined title was already found too wide.
        while (i < unConciseTerms.length - 1 &&
               measureText(dumbTruncation.toString() + " " + unConciseTerms[i + 1], font) +
               (i + 1 < unConciseTerms.length - 1 ? ellipsisWidth : 0) <= getContentWidth()) {
            i += 1;
            dumbTruncation.append(" ").append(unConciseTerms[i]);
        }

        // The ellipsis is added only when some words were dropped.
        if (i < unConciseTerms.length - 1) {  // 0..n - 1 is valid index range
            dumbTruncation.append(ellipsis);
        }

        return dumbTruncation.toString();
    }

    private int measureText(String text, TextFont font) {
        return font.charsWidth(text.toCharArray(), 0, text.length());
    }


    @Override
    protected int getContentHeight() {
        return headerHeight;
    }

    @Override
    protected int getContentWidth() {
        // Tracks the parent's current width, so truncation and centring follow resizes.
        return parent.getBounds().width;
    }

}
