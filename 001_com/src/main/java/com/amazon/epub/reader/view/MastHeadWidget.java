/*
 * Draws a fixed 55-pixel-high masthead for the current book. It shows either the first image
 * resource read from the book's visitor, rendered as a centred thumbnail, or, when there is none,
 * the book title in a bold serif font, centred and shortened with an ellipsis to fit. The choice
 * and the data are settled once in the constructor, and paintContent only renders them. The width
 * follows the parent's bounds.
 */
package com.amazon.epub.reader.view;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.dither.SwtImage;
import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.epub.reader.wrapper.BookView;
import com.amazon.imaging.Canvas2;
import com.amazon.imaging.ImageSize;
import com.dalvilix.common.util.logging.Log;
import com.zalratec.core.layout.ElementVisitor;

public class MastHeadWidget extends BaseWidget {
    private final int HEIGHT = 55;
    private final String FONT_NAME = "Serif-aa";
    private final int FONT_SIZE = 23;
    private final boolean BOLD = true;
    private PreviewPane reader;
    private Composite parent3;
    protected byte[] coverImage;
    protected String title;
    protected boolean useTitle;

    public MastHeadWidget(Composite parent, PreviewPane reader) {
        super(parent, SWT.NONE);
        Log.log(2, "in side the MastHeadWidget");
        this.parent3 = parent;
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paint(e);
            }
        });
        this.reader = reader;
        // A current book must be loaded, since its title is read before any resource access.
        BookView view = reader.getCurrentBook();
        title = view.getInfo().getTitle();

        ElementVisitor visitor;
        try {
            // The defaults are set before any reading, so a null visitor or an IOException leaves
            // the widget in title mode.
            useTitle = true;
            coverImage = new byte[1];
            visitor = view.getVisitor();
            if (visitor != null) {
                // Only the first image resource of the first element read is used, and only if it
                // is non-empty.
                byte[] imgs[] = visitor.readNext().getResources("image");
                if (imgs.length > 0 && imgs[0].length > 0) {
                    useTitle = false;
                    coverImage = imgs[0];
                }
            }
            Log.log(2, " the mUseTitle = " + useTitle);
        } catch (IOException ex) {
            // On a read failure the title becomes Unknown, and title mode stays on because
            // useTitle was already true.
            title = "Unknown";
        }
        redraw();
    }

    @Override
    protected void paintContent(Canvas2 gr) {
        Log.log(2, " drawing content");

        if (useTitle == false) {
            // The thumbnail is requested at the full content width and 45 pixels high and drawn 5
            // pixels down. For centring, a width of 300 and a thumbnail 200 wide give an x offset
            // of (300 - 200) / 2 = 50.
            int contentWidth = getContentWidth();

            // Construct a thumbnail image.
            SwtImage thumb = ((SwtImage) reader.glyphRenderer.render(coverImage,
                    new ImageSize(contentWidth, 45), 2));

            // Draw the image onto canvas
            gr.drawImageInfo(thumb, (contentWidth - thumb.getWidth()) / 2, 5);

            // Thumb image is no longer in use, dispose it
            thumb.dispose();
            Log.log(2, " graphics drawn ");
        } else {
            drawText(gr);
        }
    }

    private void drawText(Canvas2 gr) {
        ReaderFont font = (ReaderFont) reader.fontManager.getFont(FONT_NAME, FONT_SIZE, BOLD, true,
                false);

        gr.setFont(font);

        // The title is trimmed first so surrounding spaces do not count toward the width.
        String toBeDrawn = ellipsize(title.trim(), font);

        int width = font.measure(toBeDrawn.toCharArray(), 0, toBeDrawn.length());

        int size = font.getAscent();
        // This centres the line box vertically: with ascent 18 and descent 5 the top is (55 - 18 -
        // 5) / 2 = 16.
        int ylocation = getContentHeight() - font.getAscent() - font.getDescent();
        ylocation = ylocation / 2;
        // For horizontal centring, a width of 300 and text 240 wide start at x = 30.
        int x = (getContentWidth() - width) / 2;

        gr.drawText(toBeDrawn.toCharArray(), 0, toBeDrawn.length(), x, ylocation, getContentWidth());

        Log.log(2, "text drawn = " + toBeDrawn);
    }

    // Truncates a string at a word boundary and appends an ellipsis if it is
    // too wide for the view.
    private String ellipsize(String str, ReaderFont font) {
        if (measureText(str, font) <= getContentWidth()) {
            return str;
        }

        // Because the text is split on spaces and the buffer starts with the first word, the first
        // word is always kept, even if it alone is wider than the view.
        String[] tokens = str.split(" ");
        StringBuffer trimmedBuffer = new StringBuffer();
        String extension = "...";
        // Add one word at a time while the text, with the ellipsis, still fits the width
        int toBeRemovedInd = 0;
        trimmedBuffer.append(tokens[toBeRemovedInd]);

        // The ellipsis width is reserved only while more words would still follow the candidate
        // text.
        int additionalLength = measureText(extension, font);

        while (toBeRemovedInd < tokens.length - 1) {
            int before = measureText(trimmedBuffer.toString() + " " + tokens[toBeRemovedInd + 1], font);
            // Example with tokens A, B and C: testing "A B" reserves the ellipsis width because C
            // would remain. Testing "A B C" reserves nothing, since all words would then fit and
            // no ellipsis is added.
            if (before + (toBeRemovedInd + 1 < (tokens.length - 1) ? additionalLength : 0) <= getContentWidth()) {
                // The next word is appended only after its width has been checked.
                trimmedBuffer.append(" ").append(tokens[++toBeRemovedInd]);
            } else {
                break;
            }
        }

        // The ellipsis is appended only when the loop stopped before the last word.
        if (toBeRemovedInd < tokens.length - 1) {
            trimmedBuffer.append(extension);
        }

        return trimmedBuffer.toString();
    }

    private int measureText(String string, ReaderFont font) {
        return font.measure(string.toCharArray(), 0, string.length());
    }

    /**
     * The height is fixed and independent of the parent, so computeSize reports 55.
     */
    @Override
    protected int getContentHeight() {
        return HEIGHT;
    }

    @Override
    protected int getContentWidth() {
        return parent3.getBounds().width;
    }
}
