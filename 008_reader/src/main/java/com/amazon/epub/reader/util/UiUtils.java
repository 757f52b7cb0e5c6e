/*
 * Shared SWT helpers for the reader's windows. They cover the fixed paper and white colors,
 * loading icon images from the classpath, graying images, and placing a shell over its parent.
 * They also show a briefly displayed message dialog and copy text to the clipboard as both plain
 * text and RTF. showMessage builds on ModalDialog, whose open in turn calls loadIcons and centerOn
 * from here. Besides the logger, the only state is the two colors, created once when the class
 * loads.
 */
package com.amazon.epub.reader.util;

import com.amazon.epub.reader.view.ReaderPanel;
import com.mobi.lib.book.model.BookMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UiUtils {

    private static final Logger logger = Logger.getLogger(UiUtils.class
            .getName());

    /** This is a constant light gray color
     * (approximating a piece of paper) */
    public final static Color paperColor = new Color(null, darken(255),
            darken(255), darken(255));
    /** This is a constant color representing white */
    public final static Color pureWhite = new Color(null, 255, 255, 255);

    /**
     * Example: scaleDown(300) = (200 + 100) / 100 = 3, and scaleUp(3) = (300 - 100) * 3 / 2 = 300;
     * integer division drops any remainder.
     */
    public static int scaleDown(int val) {
        return (2 * val / 3 + 100)/ 100;
    }
    
    public static int scaleUp(int val) {
        return (val * 100 - 100) * 3 / 2;
    }

    /**
     * Returns a new mutable HashMap holding the one entry, so callers may add more entries
     * afterwards.
     */
    public static Map<String, Object> singletonMap(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    /**
     * See {@link BookMetadata}.
     * 
     * @param panel
     * @return the BookMetadata, or {@literal null} if this doesn't have one.
     */
    public static BookMetadata getBook(ReaderPanel panel) {
        return (panel == null || panel.getCurrentView() == null)
                ? null
                : panel.getCurrentView().getBookMetadata();
    }

    /**
     * Looks the file up through the system class loader; a missing resource is logged and gives
     * null. The stream is closed whether or not the Image constructor throws, and a failure to
     * build the image still propagates to the caller.
     */
    public static Image loadImage(String fileName, Display display) {
        InputStream icons16in = ClassLoader.getSystemResourceAsStream(fileName);
        if (icons16in == null) {
            logger.warning(fileName + " not found ");
            return null;

        }
        Image image = null;
        try {
            image = new Image(display, icons16in);
        } finally {
            try {
                icons16in.close();
            } catch (IOException ex) {
                logger.log(Level.WARNING,
                        "Exception while closing the stream", ex);
            }
        }
        return image;
    }

    /**
     * Each of the six sizes is loaded on its own, so a missing file leaves null in its slot rather
     * than shortening the array.
     */
    public static Image[] loadIcons(Display display) {
        return new Image[] {
                loadImage("images/kpr16.png", display),
                loadImage("images/kpr32.png", display),
                loadImage("images/kpr48.png", display),
                loadImage("images/kpr64.png", display),
                loadImage("images/kpr128.png", display),
                loadImage("images/kpr256.png", display),
        };
    }

    // returns a grayscale copy of the image with softened contrast
    public static Image toGrayscale(Image image, Display display) {
        // The caller keeps ownership of the passed image; only the intermediate gray copy is
        // disposed here, and the returned image is a new resource for the caller to dispose.
        Image grayImage = new Image(display, image, SWT.IMAGE_GRAY);
        ImageData imageData = grayImage.getImageData();

        // Both branches set each gray level to darken of its blue component, which compresses
        // 0..255 into 40..244, so black turns dark gray and white turns off-white.
        if (imageData.palette.isDirect) {
            // direct palette: remap each pixel's gray level,
            // caching the result per original pixel value
            Map<Integer, Integer> threasholdMap = new HashMap<Integer, Integer>(256);
            for (int x = 0; x < imageData.width; x++) {
                for (int y = 0; y < imageData.height; y++) {
                    int pix = imageData.getPixel(x, y);
                    // The map caches the new pixel per original pixel value, so each distinct
                    // value goes through the palette lookups only once.
                    if (threasholdMap.containsKey(pix)) {
                        imageData.setPixel(x, y, threasholdMap.get(pix));
                    } else {
                        RGB rgb = imageData.palette.getRGB(pix);
                        int val = darken(rgb.blue);
                        rgb = new RGB(val, val, val);
                        int newPix = imageData.palette.getPixel(rgb);
                        imageData.setPixel(x, y, newPix);
                        threasholdMap.put(pix, newPix);
                    }
                }
            }
        } else {
            // indexed palette: remap the gray level of each palette entry
            RGB[] palette = imageData.palette.colors;
            // With an indexed palette only the color table changes; the pixel indices stay as they
            // are.
            for (int i = 0; i < palette.length; i++) {
                int val = darken(palette[i].blue);
                imageData.palette.colors[i] = new RGB(val, val, val);
            }
        }

        Image newImage = new Image(grayImage.getDevice(), imageData);
        grayImage.dispose();
        return newImage;
    }

    /**
     * Maps 0..255 linearly onto 40..244: 0 gives 40, 128 gives 142 (the cast truncates 142.4), and
     * 255 gives 244.
     */
    private static int darken(int val) {
        return (int) (val * 0.8 + 40);
    }

    public static void centerOn(Shell window, Shell parent) {
        // Centres the window horizontally and places it a quarter of the spare height down, then
        // clamps it into the parent's monitor client area. Example: a parent at (0,0) sized
        // 800x600 with a 400x200 window gives (200, 100).
        Rectangle bounds = parent.getBounds();
        Point size = window.getSize();
        Point location = new Point(bounds.x + (bounds.width - size.x) / 2,
                bounds.y + (bounds.height - size.y) / 4);
        Rectangle device = parent.getMonitor().getClientArea();

        // If the window is wider than the client area, the first check pins it to the left edge;
        // otherwise an overflow on the right shifts it back so it ends at the right edge. The
        // vertical checks work the same way.
        if (location.x < device.x) {
            location.x = device.x;
        } else if (location.x + size.x > device.x + device.width) {
            location.x = device.x + device.width - size.x;
        }
        if (location.y < device.y) {
            location.y = device.y;
        } else if (location.y + size.y > device.y + device.height) {
            location.y = device.y + device.height - size.y;
        }

        window.setLocation(location);
    }

    public static void showMessage(final String message, Shell parent) {
        // The anonymous dialog only puts the message into a centred label under a fill layout.
        ModalDialog dialog = new ModalDialog() {
            @Override
            protected void buildContent(Shell shell) {
                shell.setLayout(new MigLayout("fill"));
                Label label = new Label(shell, SWT.CENTER);
                label.setText(message);
            }
        };
        // Opens the dialog and keeps the calling thread for one second before closing it; during
        // that time pending UI events are still dispatched so the dialog is painted.
        dialog.open(parent, true);
        // With no current display on this thread the loop just sleeps in 10 ms steps until the
        // second is up; otherwise it sleeps only when no event was waiting.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 1000;
        try {
            while (System.currentTimeMillis() < end) {
                if (display == null || !display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException ex) {
            logger.log(Level.INFO, "Update thread interrupted ", ex);
            return;
        }
        dialog.close();
    }

    public static void copyToClipboard(String selectedText, Display display) {
        Clipboard clipboard = new Clipboard(display);

        String plainText = selectedText;
        String rtfText = toRtf(selectedText);

        // The text is offered as plain text and, converted to RTF markup, as RTF.
        clipboard.setContents(new Object[] { plainText, rtfText }, new Transfer[] {
                        TextTransfer.getInstance(), RTFTransfer.getInstance() });
        clipboard.dispose();
    }

    private static String toRtf(String text) {
        StringBuilder sb = new StringBuilder("{\\rtf1 ");
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\par ");
            } else if (c == '\r') {
                continue;
            } else if (c > 127) {
                sb.append("\\u").append((int) (short) c).append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.append('}').toString();
    }

}
