/*
 * Draws a fixed 55-pixel-high header as wide as its parent, showing either an image from the
 * current book's content or the book title. The constructor decides which by looking for a
 * non-empty "image" entry in the table-of-contents content. drawContent then scales and centres
 * the image or hands off to paintTitle, which shortens the title word by word with fitTitle so it
 * fits the parent's width.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.dither.ImageWrapper;
import com.amazon.dalvilix.common.font.LayoutFont;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;

public class MastHeadWidget extends PaintedComposite {

    private final int titleHeight = 55;
    private final String fontName = "Serif-aa";
    private final int fontSize = 23;
    private final boolean bold = true;
    protected byte[] imageData;
    private Composite parent;
    private ReaderViewComposite reader;
    protected String title;
    /**
     * True when the title is drawn; set false only once a non-empty image entry has been found.
     */
    protected boolean useTitle;

    public MastHeadWidget(Composite parent, ReaderViewComposite reader1) {
        super(parent, SWT.NONE);
        Log.write(2, "in side the MastHeadWidget");
        this.parent = parent;
        this.addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {
                paint(e);
            }
        });
        reader = reader1;
        ReaderView book_view = reader.getCurrentBookView();
        title = book_view.getBookInfo().getName();
        try {
            useTitle = true;
            // One-byte placeholder; it is replaced in the same step that turns useTitle off, and
            // drawContent decodes only when useTitle is off.
            imageData = new byte[1];
            ContentSource contentSource = book_view.getToc().getMobi7Content();
            if (contentSource != null) {
                // check image File exist or not
                // if so replace the content else use the title
                byte[][] data = contentSource.readNext().lookupBytes("image");
                if (data.length > 0) {
                    if (data[0].length > 0) {
                        useTitle = false;
                        imageData = data[0];
                    }
                }
            }
            Log.write(2, " the mUseTitle = " + useTitle);

        } catch (IOException e) {
            title = "Unknown";
        }
        this.redraw();
    }

    @Override
    protected void drawContent(Canvas2 canvas) {
        Log.write(2, " drawing content");
        // The image is decoded on every paint, sized to the widget's width by 45 pixels, and
        // disposed right after drawing; drawn 5 pixels down, it stays inside the 55-pixel height.
        if (!useTitle) {
            // draw the image
            ImageWrapper image = (ImageWrapper) reader.imageFactory.decodeScaled(imageData, new Size(
                    getWidth(), 45), 2);
            // The image is centred across and drawn 5 pixels from the top.
            canvas.drawImage((Bitmap) image, (getWidth() - image.getWidth()) / 2, 5);
            image.disposeImage();
            Log.write(2, " graphics drawn ");
        } else {
            paintTitle(canvas);
        }
    }

    private void paintTitle(Canvas2 graphics) {
        LayoutFont font = (LayoutFont) reader.fontFactory.createFont(fontName, fontSize, bold, true, false);
        graphics.setFont(font);
        String text = fitTitle(title.trim(), font);
        int width = measureText(text, font);
        font.getHeight();
        // Vertical position is half of what remains after subtracting the font's height
        // and descent from the 55-pixel height.
        int y = (getHeight() - font.getHeight() - font.getDescent()) / 2;
        // For example, with a 400-pixel-wide parent and text measuring 300 pixels, x is (400 -
        // 300) / 2 = 50; with font height 30 and descent 7, y above is (55 - 30 - 7) / 2 = 9.
        int x = (getWidth() - width) / 2;
        graphics.drawChars(text.toCharArray(), 0, text.length(), x, y, getWidth());
        Log.write(2, "text drawn = " + text);
    }

    /**
     * fit the title to the width
     */
    private String fitTitle(String text, LayoutFont font) {
        // A title that fits whole is kept as is; otherwise whole words are kept from the start and
        // "..." marks that some were dropped.
        if (measureText(text, font) <= getWidth()) {
            return text;
        }

        String[] words = text.split(" ");
        StringBuffer buff = new StringBuffer();
        int i = 0;
        String elipsis = "...";
        int elipsisWidth = measureText(elipsis, font);
        // The first word is always kept, even when it alone is wider than the widget.
        buff.append(words[i]);

        // Each pass tests the text with the next word added and appends that word only when it
        // fits.
        while (i < words.length - 1 && measureText(buff + " " + words[i + 1], font) + ((i + 1) < (words.length - 1) ? elipsisWidth : 0) <= getWidth()) {
            // Ellipsis width is reserved only while words remain after the candidate: for words A
            // B C, testing "A B" counts it because C follows, while testing "A B C" does not.
            buff.append(" ").append(words[++i]);
        }
        // i falls short of the last index only when a word did not fit, which is when the ellipsis
        // is appended.
        if (i < words.length - 1) {
            buff.append(elipsis);
        }
        return buff.toString();
    }

    private int measureText(String text, LayoutFont font) {
        return font.measureChars(text.toCharArray(), 0, text.length());

    }

    @Override
    protected int getHeight() {
        return titleHeight;
    }

    @Override
    protected int getWidth() {
        // Width follows the parent's current bounds, so fitting and centring adapt when the parent
        // is resized while the height stays fixed.
        return parent.getBounds().width;
    }

}
