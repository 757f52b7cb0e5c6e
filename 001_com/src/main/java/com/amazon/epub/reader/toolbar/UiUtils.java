package com.amazon.epub.reader.toolbar;

import com.amazon.epub.reader.view.PreviewPane;
import com.ebook.reader.core.layout.BookModel;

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
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UiUtils {
    private static final Logger logger = Logger.getLogger(UiUtils.class.getName());

    /**
     * Created without a Device and never disposed; it lives for the whole process. toGray(255) =
     * 244, so this is a light gray rather than pure white.
     */
    public static final Color SOFT_WHITE = new Color(null, toGray(255), toGray(255), toGray(255));
    public static final Color WHITE = new Color(null, 255, 255, 255); 

    /** Converts a position to its location number (150 positions a location, from 1). */
    public static int toLocation(int i) {
        // Integer arithmetic. For example, 0..149 give 1 and 150..299 give 2, so
        // toPosition(toLocation(i)) generally does not return i.
        return (i*2/3 + 100)/100;
    }

    /** Converts a location number back to the position it starts at. */
    public static int toPosition(int i) {
        // toPosition(1) = 0 and toPosition(2) = 150.
        return (i*100-100)*3/2;
    }

    /**
     * This is a utility property to reduce syntax noise when building java.util.Map documents on the fly.
     */
    public static Map<String,Object> singletonMap(String key, Object value)
    {
        Map<String,Object> res = new HashMap<String,Object>();
        res.put(key, value);
        return res;
    }

    /**
     * Returns null when the pane or its current book is null.
     */
    public static BookModel getBookModel(PreviewPane previewPane)
    {
        return previewPane != null && previewPane.getCurrentBook() != null ? previewPane.getCurrentBook().getCurrentBook() : null;

    }
    /**
     * This method loads an image from the resource pack and put it in an SWT <code>Image</code>
     * 
     * @param url - the resource path of the image
     * @param display - the display that is responsible for drawing the image.
     * @return loaded image or <code>null</code> if not found, in case the caller must dispose the Image when he is done with it
     */
    public static Image loadImage(String url, Display display) {
        // Resolves the path through the system class loader, so the image must be on the
        // application classpath.
        InputStream is = ClassLoader.getSystemResourceAsStream(url);

        if (is == null) {
            logger.warning(url + " not found ");
            return null;
        }

        // The stream is closed even when Image construction throws; that exception still
        // propagates.
        try {
            return new Image(display, is);
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Exception while closing the stream", ioe);
            }
        }
    }

    /**
     * Any missing icon becomes a null element in the array rather than being left out.
     */
    public static Image[] loadIcons(Display d) {
        return new Image[] { loadImage("images/kpr16.png", d), loadImage("images/kpr32.png", d),
                loadImage("images/kpr48.png", d), loadImage("images/kpr64.png", d),
                loadImage("images/kpr128.png", d), loadImage("images/kpr256.png", d), };
    }

    /**
     * Returns a new Image; the caller owns it and must dispose it. The intermediate IMAGE_GRAY
     * copy is disposed here.
     */
    public static Image grayscale(Image src, Display display) {
        Image res = new Image(display, src, SWT.IMAGE_GRAY);
        ImageData data = res.getImageData();
        if (data.palette.isDirect) {
            // For direct palettes, the cache maps each source pixel value to its gray pixel, so
            // each distinct color is converted only once.
            Map<Integer, Integer> grayedPixels = new HashMap<Integer, Integer>(256);
            for (int x = 0; x < data.width; x++) {
                for (int y = 0; y < data.height; y++) {
                    int pixel = data.getPixel(x, y);
                    if (grayedPixels.containsKey(pixel)) {
                        data.setPixel(x, y, grayedPixels.get(pixel));
                    } else {
                        // Only the blue channel is used, which is already gray after
                        // SWT.IMAGE_GRAY. It is then lightened by toGray.
                        int gray = toGray(data.palette.getRGB(pixel).blue);
                        int grayPixel = data.palette.getPixel(new RGB(gray, gray, gray));
                        data.setPixel(x, y, grayPixel);
                        grayedPixels.put(pixel, grayPixel);
                    }
                }
            }
        } else {
            RGB[] colors = data.palette.colors;
            for (int i = 0; i < colors.length; i++) {
                int gray = toGray(colors[i].blue);
                data.palette.colors[i] = new RGB(gray, gray, gray);
            }
        }
        Image gray = new Image(res.getDevice(), data);
        res.dispose();
        return gray;
    }

    /**
     * Maps 0..255 into 40..244. For example, 0 gives 40, 128 gives 142, and 255 gives 244.
     */
    private static int toGray(int value) {
        return (int) (value * 0.80 + 40);
    }

    /**
     * Keeps the calling thread for a second, dispatching pending UI events so the dialog is
     * painted. When it is interrupted, the dialog is not closed.
     */
    public static void showMessage(final String message, Shell parent)
    {
        ShellDialog msg = new ShellDialog()
        {
            @Override
            protected void buildContent(Shell shell)
            {
                shell.setLayout(new MigLayout("fill"));
                new Label(shell, SWT.CENTER).setText(message);
            }
        };
        msg.show(parent, true);
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 1000;
        try
        {
            while (System.currentTimeMillis() < end)
            {
                if (display == null || !display.readAndDispatch())
                {
                    Thread.sleep(10);
                }
            }
        }
        catch (InterruptedException e)
        {
            logger.log(Level.INFO, "Update thread interrupted ", e);
            return;
        }
        msg.close();

    }
    
    public static void copyToClipboard(String text,Display display) {
        Clipboard clipboard = new Clipboard(display);
        
        //copy to clipboard
        String textContent = text;
        // The plain string is offered as text, and wrapped in a minimal RTF document for RTF.
        String rtfContent = toRtf(text);
        Object[] datas = new Object[2];
        datas[0] = textContent;
        datas[1] = rtfContent;
        Transfer[] transfers = new Transfer[2];
        transfers[0] = TextTransfer.getInstance();
        transfers[1] = RTFTransfer.getInstance();
        
        clipboard.setContents(datas, transfers);
        clipboard.dispose();
    }

    private static String toRtf(String text) {
        StringBuilder sb = new StringBuilder("{\\rtf1\\ansi ");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\par ");
            } else if (c == '\r') {
                if (i + 1 >= text.length() || text.charAt(i + 1) != '\n') {
                    sb.append("\\par ");
                }
            } else if (c == '\t') {
                sb.append("\\tab ");
            } else if (c > 127) {
                sb.append("\\u").append((int) (short) c).append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.append('}').toString();
    }
}
