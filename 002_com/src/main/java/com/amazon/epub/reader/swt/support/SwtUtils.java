package com.amazon.epub.reader.swt.support;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.util.ShellDialog;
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
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SwtUtils {
    private static final Logger LOG = Logger.getLogger(SwtUtils.class.getName());

    /**
     * OFF_WHITE uses the same lighten() formula as toGrayscale: 255 * .8 + 40 = 244, so each
     * channel is 244.
     */
    public static final Color OFF_WHITE = new Color(null, lighten(255), lighten(255), lighten(255));
    public static final Color WHITE = new Color(null, 255, 255, 255);
    
    /**
     * Returns a mutable HashMap, so callers may add further entries to it.
     */
    public static Map<String, Object> singletonMap(String name, Object val) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(name, val);
        return m;
    }
    
    /**
     * Returns null when there is no composite or it has no current book view.
     */
    public static BookInfo getBookInfo(ReaderViewComposite composite) {
        BookInfo bookInfo = null;
        if (composite != null && composite.getCurrentBookView() != null) {
            bookInfo = composite.getCurrentBookView().getBookInfo();
        }
        return bookInfo;
    }
    
    /**
     * Looks the path up on the class path of the program; returns null and logs a warning when absent,
     * so callers must handle null.
     */
    public static Image loadImage(String path, Display display) {
        InputStream is = SwtUtils.class.getClassLoader().getResourceAsStream(path);
        if (is == null) {
            LOG.warning(path + " not found ");
            return null;
        }
        try {
            return new Image(display, is);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Exception while closing the stream", ex);
            }
        }
    }
    

    
   
    /**
     * Entries are null for any icon file that is not found; callers receive one array slot per
     * size.
     */
    public static Image[] loadIcons(Display display){
    	return new Image[]{loadImage("images/kpr16.png", display), loadImage("images/kpr32.png", display), 
    			loadImage("images/kpr48.png", display), loadImage("images/kpr64.png", display), loadImage("images/kpr128.png", display),loadImage("images/kpr256.png", display)};
    	
    }
    
    /**
     * Returns a new image that the caller must dispose; the source image is not modified.
     */
    public static Image toGrayscale(Image image, Display display) {
        // Work on a gray copy so the passed image stays untouched
        Image workingImage = new Image(display, image, SWT.IMAGE_GRAY);
        ImageData data = workingImage.getImageData();
        if (data.palette.isDirect) {
            // Direct palette - do full pass
            Map<Integer, Integer> pixelMap = new HashMap<Integer, Integer>(256);
            for (int x = 0; x < data.width; x++) {
                for (int y = 0; y < data.height; y++) {
                    int pixel = data.getPixel(x, y);
                    int targetPixel = -1;
                    if (pixelMap.containsKey(pixel)) {
                        targetPixel = pixelMap.get(pixel);
                        data.setPixel(x, y, targetPixel);
                    } else {
                        RGB color = data.palette.getRGB(pixel);
                        // Only the blue channel drives the gray level, lightened into the 40..244
                        // range.
                        int blueLevel = lighten(color.blue);
                        RGB grayscale = new RGB(blueLevel, blueLevel, blueLevel);
                        targetPixel = data.palette.getPixel(grayscale);
                        data.setPixel(x, y, targetPixel);
                        pixelMap.put(pixel, targetPixel);
                    }
                }
            }
        } else {
            // Indexed palette, just recolor once
            RGB[] colors = data.palette.colors;
            for (int i = 0; i < colors.length; i++) {
                RGB color = colors[i];
                int blueLevel = lighten(color.blue);
                RGB grayscale = new RGB(blueLevel, blueLevel, blueLevel);
                data.palette.colors[i] = grayscale;
            }
            }
        // Building from the modified data is needed because getImageData returns data that is not
        // tied back to workingImage.
        Image toRet = new Image(workingImage.getDevice(), data);
        workingImage.dispose();
        return toRet;
    }
    
    /**
     * Maps 0..255 to 40..244, e.g. 100 becomes 120; the cast truncates the fraction.
     */
    private static int lighten(int num) {
        return (int) ((num * .8) + 40);
    }
    
    

    /**
     * Keeps the calling thread for one second while the dialog shows, dispatching pending UI
     * events so the dialog is painted, then closes it; if interrupted, the dialog is left open.
     */
    public static void showMessageDialog(final String message, Shell parent) {
        ShellDialog dialog = new ShellDialog() {
            
            @Override
            protected void buildContent(Shell contentArea) {
                contentArea.setLayout(new MigLayout("fill"));
                Label messageLabel = new Label(contentArea, SWT.CENTER);
                messageLabel.setText(message);
            }
        };
        dialog.open(parent, true);
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 1000;
        try {
            while (System.currentTimeMillis() < end) {
                if (display == null || !display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            LOG.log(Level.INFO, "Update thread interrupted ", e);
            return;
        }
        dialog.close();
    }
    
    public static void copyToClipboard(String text, Display d) {
        Clipboard clipboard = new Clipboard(d);
        // The text is offered as plain text and, converted to RTF markup, as RTF, in matching
        // order with the data array.
        Transfer[] datatypes = new Transfer[] {TextTransfer.getInstance(), RTFTransfer.getInstance()};
        Object[] data = new Object[] {text, toRtf(text)};
        clipboard.setContents(data, datatypes);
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
     * Creates a new Image out of the provided Image Resource and returns it
     * resized 
     * 
	* @param origImage
	*            - ImageResource from which the new Image would be created
	* @param wt
	*            - Width required to which the original image would scale
	* @param ht
	*            - Height required to which the original image would scale
	* @param parent
	*            - Shell whose display is used for the new Image
	* @return The new scaled image
	*/
    public static Image scaleImage(Image origImage, int wt, int ht, Shell parent){
    	
    	org.eclipse.swt.graphics.Rectangle clientArea = new org.eclipse.swt.graphics.Rectangle(0, 0, wt, ht);
	    // Caller owns the returned image and must dispose it.
	    Image scaledImage = new Image(parent.getDisplay(), clientArea);
	    GC gc = new GC(scaledImage);
	    // scale the original image to the requested size
	    Transform transform = new Transform(parent.getDisplay());
	    // Scale factors map the source bounds onto wt by ht, e.g. 200 wide to 50 gives 0.25.
	    transform.scale((float) wt / origImage.getBounds().width,
	            (float) ht / origImage.getBounds().height);
	    gc.setTransform(transform);

	    gc.drawImage(origImage, 0, 0);
	    transform.dispose();
	    gc.dispose();
	    return scaledImage;
    }

    
    
}
