package com.amazon.epub.reader.swt.util;

import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;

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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Static SWT helpers for images, dialogs and the clipboard; every Image or Color returned here
 * must be disposed by the caller.
 */
public class SwtUtils {
    private static final Logger logger = Logger.getLogger(SwtUtils.class.getName());

    /**
     * @param k
     *            The key
     * @param v
     *            The value
     * @return a new mutable map holding the single entry k to v.
     */
    public static Map<String, Object> mapOf(String k, Object v) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(k, v);
        return map;
    }

    /**
     * @param previewer
     *            The previewer panel
     * @return The currently opened book in the previewer.
     */
    public static TocNodeWrapper getBookFrom(PreviewerComposite previewer) {
        if (previewer != null && previewer.getBookReader() != null) {
            return previewer.getBookReader().getBookInfo();
        }
        return null;
    }

    /**
     * Map the color to 80%, and add 40 to each channel.
     * 
     * @param image
     *            A loaded image
     * @param device
     *            The display
     * @return A new gray scale image created from the image. The given image is not disposed. OWNERSHIP of the
     *         returned image is given to the caller, which must call dispose()
     */
    public static Image toGrayscale(Image image, Display device) {
        // The gray copy is only an intermediate; its pixel data is remapped, a second image is
        // built from it and the first is disposed, so only the returned image survives.
        Image newImage = new Image(device, image, SWT.IMAGE_GRAY);
        ImageData data = newImage.getImageData();

        if (data.palette.isDirect) {
            // Direct palettes are remapped per pixel with a cache keyed by pixel value, so each
            // distinct pixel value is converted once; indexed palettes only need their color
            // entries changed.
            Map<Integer, Integer> pixelsComputed = new HashMap<Integer, Integer>(256);
            // Loop through every pixel on the image.
            for (int i = 0; i < data.width; i++) {
                for (int j = 0; j < data.height; j++) {
                    Integer pixel = data.getPixel(i, j);
                    Integer gray;
                    if (pixelsComputed.containsKey(pixel)) {
                        gray = pixelsComputed.get(pixel);
                    } else {
                        RGB rgb = data.palette.getRGB(pixel);
                        //0 maps to 40, 128 to 142, 255 to 244
                        int blue = dimChannel(rgb.blue);
                        gray = data.palette.getPixel(new RGB(blue, blue, blue));
                        pixelsComputed.put(pixel, gray);
                    }
                    data.setPixel(i, j, gray);
                }
            }
        } else {
            // Change the palette to gray.
            RGB[] palette = data.palette.colors;
            for (int i = 0; i < palette.length; i++) {
                int blue = (dimChannel(palette[i].blue));
                data.palette.colors[i] = new RGB(blue, blue, blue);
            }
        }

        // Retrieve Image by using ImageData
        Image result = new Image(newImage.getDevice(), data);
        newImage.dispose();
        return result;

    }

    private static int dimChannel(int blue) {
        // Linear dim that lifts blacks and softens whites, e.g. 100 gives 120; results stay within
        // 40..244 for inputs 0..255.
        return (int) (blue * 0.8 + 40);
    }

    /**
     * Keeps the calling thread for one second, dispatching pending UI events so the dialog is
     * painted; when interrupted the dialog is left open and the interrupt status is not restored.
     */
    public static void showTimedMessage(final String message, Shell parent) {
        final int duration = 1000;
        ShellDialog dialog = new ShellDialog() {
            @Override
            protected void buildContent(Shell s) {
                s.setLayout(new MigLayout("fill"));
                Label text = new Label(s, SWT.CENTER);
                text.setText(message);
            }

        };
        dialog.open(parent, true);
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + duration;
        try {
            while (System.currentTimeMillis() < end) {
                if (display == null || !display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Update thread interrupted ", e);
            return; //Do not close, just leave it open
        }
        dialog.close();
    }

    /**
     * Copy 'str' both in RTF and in Plain text to the clipboard.
     * 
     * @param str
     */
    public static void copyToClipboard(String str, Display display) {
        // The string goes out as plain text and, converted to RTF markup, as RTF.
        Clipboard clipboard = new Clipboard(display);
        String textData = str;
        String richData = toRtf(str);
        Transfer[] types = new Transfer[] { TextTransfer.getInstance(), RTFTransfer.getInstance() };
        Object[] data = new Object[] { textData, richData };
        clipboard.setContents(data, types);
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

    /**
     * Draws through a scaling transform rather than ImageData.scaledTo, e.g. a 400-wide image
     * drawn at 100 uses factor 0.25; the caller owns and disposes the returned image, and the
     * source image is not disposed.
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight, Shell popUpDialog) {
        Rectangle rect = new Rectangle(0, 0, newWidth, newHeight);
        final Image smallerImage = new Image(popUpDialog.getDisplay(), rect);

        final GC gc = new GC(smallerImage);
        Transform transform = new Transform(popUpDialog.getDisplay());
        transform.scale(((float) newWidth) / image.getBounds().width, ((float) newHeight) / image.getBounds().height);
        gc.setTransform(transform);
        gc.drawImage(image, 0, 0);
        transform.dispose();
        gc.dispose();
        return smallerImage;
    }

    /** Light gray background color */
    public final static Color LIGHT_GRAY = new Color(null, dimChannel(255), dimChannel(255), dimChannel(255));
    /** White background color */
    public final static Color WHITE = new Color(null, 255, 255, 255);

    /**
     * @param path
     *            the path in the classpath
     * @param device
     *            The display
     * @return The loaded image, or null if not found. Make sure to dispose it.
     */
    public static Image loadImage(String path, Display device) {
        // Looked up on the system class loader, so the path is relative to the classpath root with
        // no leading slash.
        InputStream is = ClassLoader.getSystemResourceAsStream(path);
        if (is == null) {
            logger.warning(path + " not found ");
            return null;
        }
        try {
            return new Image(device, is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Exception while closing the stream", e);
            }
        }

    }

    /**
     * @return all the icons from 16x16 to 256*256
     */
    public static Image[] loadIcons(Display device) {
        // Entries are null for any icon not found, and the caller owns the loaded images;
        // ShellDialog hands them to each new shell and never disposes them.
        return new Image[] { loadImage("images/kpr16.png", device), loadImage("images/kpr32.png", device),
                loadImage("images/kpr48.png", device), loadImage("images/kpr64.png", device),
                loadImage("images/kpr128.png", device), loadImage("images/kpr256.png", device) };
    }

}
