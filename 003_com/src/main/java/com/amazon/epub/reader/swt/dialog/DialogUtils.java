package com.amazon.epub.reader.swt.dialog;

import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.dalvilix.common.reader.BookInfo;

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

public class DialogUtils {

    /**
     * Logger to status message to the user.
     */
    private static final Logger logger = Logger.getLogger(DialogUtils.class
            .getName());

    /**
     * With every channel at 255, toGray gives (int)(255*0.8+40) = 244, a light gray.
     */
    public static final Color LIGHT_GRAY = new Color(null,
            toGray(255), toGray(255), toGray(255));

    public static final Color WHITE = new Color(null, 255, 255, 255);

    /**
     * Creates a Map with only one mapping in it with the given key and value.
     * This method is used to pass a parameter into an instance of a dialog.
     * 
     * @param key
     *            key for the Map mapping
     * @param value
     *            value for the Map mapping
     * @return a map with only key, value combination.
     */
    public static Map<String, Object> createSingletonMap(final String key,
            final Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
    
    public static BookInfo getBook(ReaderController rc) {
        if (null == rc || null == rc.getBookView())
            return null;
        
        return rc.getBookView().getBookInfo(); 
    }

    /**
     * Loads an image located at path on the classpath.
     * 
     * @param path
     *            the full path of the image
     * @param display
     *            the SWT display needed to load an image
     * @return loaded instance of SWT Image
     */
    public static Image loadImage(final String path, final Display display) {
        Image icon = null;

        // The system class loader is used, so the path is resolved from the classpath root and
        // must have no leading slash.
        InputStream in = ClassLoader.getSystemResourceAsStream(path);
        if (null != in) {
            try {
                // The stream is closed even when decoding the image throws; that exception still
                // reaches the caller.
                icon = new Image(display, in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING,
                            "Exception while closing the stream", e);
                }
            }
        } else {
            // A missing resource is logged and gives null, so the array from loadIcons may hold
            // null entries.
            logger.warning(path + " not found ");
        }
        return icon;
    }

    /**
     * Loads icons for futures kprs that wish to use a combination of all the
     * icons.
     * 
     * @param display
     *            the SWT display needed to load an image
     * @return array of SWT images loaded from kpr16.png, kpr32.png, kpr48.png, etc.
     */
    public static Image[] loadIcons(final Display display) {

        // Several sizes are supplied so the platform can pick the best one for each place an icon
        // appears.
        return new Image[] { loadImage("images/kpr16.png", display), // kpr16
                loadImage("images/kpr32.png", display), // kpr32
                loadImage("images/kpr48.png", display), // kpr48
                loadImage("images/kpr64.png", display), // kpr64
                loadImage("images/kpr128.png", display), // kpr128
                loadImage("images/kpr256.png", display)      // kpr256
        };
    }

    /**
     * Converts icon to gray scale images.
     * 
     * @param icon
     *            an SWT image to convert to gray scale
     * @param display
     *            the SWT display needed to load an image
     * @return gray scale version of icon, must be disposed by the caller
     */
    public static Image toGrayscale(final Image icon, final Display display) {
        // SWT's IMAGE_GRAY copy is remapped below so that dark tones are lifted and compressed
        // toward light gray.
        Image gray = new Image(display, icon, SWT.IMAGE_GRAY);

        ImageData imageData = gray.getImageData();

        if (imageData.palette.isDirect) {
            // Direct palettes store pixels as packed values, so each distinct value is converted
            // once and cached for repeat pixels.
            Map<Integer, Integer> oldToNew = new HashMap<Integer, Integer>(256);

            for (int x = 0; x < imageData.width; x++)
                for (int y = 0; y < imageData.height; y++) {
                    int oldVal = imageData.getPixel(x, y);
                    if (oldToNew.containsKey(oldVal)) {
                        imageData.setPixel(x, y, oldToNew.get(oldVal));
                    } else {
                        // After the IMAGE_GRAY conversion all channels are equal, so any one of
                        // them, here blue, gives the gray level.
                        int grayVal = toGray(imageData.palette.getRGB(oldVal).blue);
                        int newVal = imageData.palette.getPixel(new RGB(grayVal,
                                grayVal, grayVal));
                        imageData.setPixel(x, y, newVal);
                        oldToNew.put(oldVal, newVal);
                    }
                }
        } else {
            // Indexed images only need their palette entries changed; the pixel indices stay the
            // same.
            RGB[] rgbs = imageData.palette.colors;
            for (int i = 0; i < rgbs.length; i++) {
                int grayVal = toGray(rgbs[i].blue);
                imageData.palette.colors[i] = new RGB(grayVal, grayVal, grayVal);
            }
        }

        // A new image is built from the changed data, and the intermediate gray image is disposed
        // so it does not leak.
        Image g = new Image(gray.getDevice(), imageData);
        gray.dispose();
        return g;
    }

    /**
     * Computes the gray value that we wish to make the color.
     * 
     * @param color
     *            8-bit value (usually R, G or B)
     * @return an int that represent the gray value
     */
    private static int toGray(int color) {
        // Maps 0..255 to 40..244, e.g. 100 gives 120, so no pixel ends up darker than 40.
        return (int) ((color * 0.8) + 40);
    }

    /**
     * Shows a dialog that gives feedback to user on a long running operation.
     * 
     * @param message
     *            message of the progress dialog
     * @param shell
     *            parent shell.
     */
    public static void showProgressDialog(final String message,
            final Shell shell) {
        ShellDialog dialog = new ShellDialog() {

            @Override
            protected void initContent(final Shell shellContent) {
                shellContent.setLayout(new MigLayout("fill"));
                Label warningLabel = new Label(shellContent, SWT.CENTER);
                warningLabel.setText(message);
            }
        };
        dialog.open(shell, true);

        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 1000;
        try {
            // This keeps the calling thread for a second before closing; pending UI events are
            // dispatched meanwhile, so the dialog is painted during the wait.
            while (System.currentTimeMillis() < end) {
                if (display == null || !display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Update thread interrupted ", e);
            // If the sleep is interrupted, the method returns without closing the dialog.
            return;
        }

        dialog.close();
    }

    /**
     * Copies the text to the clipboard. This function will copy the text in both
     * a text and a RTF format, so the user can choose which one he wants.
     * 
     * @param text
     *            The text to insert into the clipboard
     * @param display
     *            Current Display object
     */
    public static void copyToClipboard(final String text, final Display display) {
        Clipboard clipboard = new Clipboard(display);

        // The string goes to the text format as it is and to RTF converted to RTF markup; the data
        // and transfer arrays have to line up index by index.
        Object[] data = new Object[] { text, toRtf(text) };
        Transfer[] types = new Transfer[] { TextTransfer.getInstance(),
                RTFTransfer.getInstance() };
        clipboard.setContents(data, types);

        // The contents are set before the clipboard object is disposed.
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
     * For a given Image, creates a new Image from it of the width and the
     * height given.
     * 
     * @param image
     *            The image to scale
     * @param rw
     *            The required width for the new image
     * @param rh
     *            The required heigth for the new image
     * @param shell
     *            The shell to put the image into. This is necessary to
     *            synchronize SWT resources.
     * @return The new image. The object must be disposed after use.
     */
    public static Image scaleImage(final Image image, final int rw,
            final int rh, final Shell shell) {
        // Create an org.eclipse.swt.graphics.Rectangle object specifying
        // the dimensions of the image
        Rectangle rect = new Rectangle(0, 0, rw, rh);
        Image newImage = new Image(shell.getDisplay(), rect);

        GC gc = new GC(newImage);
        Transform tr = new Transform(shell.getDisplay());

        // The float ratio is the factor that maps the source onto the target, e.g. 200 to 50 wide
        // gives 0.25; a zero-sized source makes it infinite.
        float xScale = (float) rw / image.getBounds().width;
        float yScale = (float) rh / image.getBounds().height;

        tr.scale(xScale, yScale);
        gc.setTransform(tr);
        gc.drawImage(image, 0, 0);

        tr.dispose();
        // The transform and the GC are freed here; the returned image belongs to the caller.
        gc.dispose();

        return newImage;
    }
}
