/*
 * Carries out Canvas2 drawing calls on an SWT GC. Text goes through the ReaderFont chosen by
 * setFont, and colors travel as 0xRRGGBB integers. setColor creates SWT Colors that this object
 * disposes when they are replaced or on release. An image drawn with drawImageInfo is disposed
 * right after drawing, while a render session is left alive.
 */
package com.amazon.epub.reader.dither;

import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.imaging.Canvas2;
import com.amazon.imaging.ImageInfo;
import com.amazon.imaging.RenderSession;
import com.amazon.imaging.Sequence;

import java.util.logging.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;

public class SwtGraphics implements Canvas2 {
    /**
     * Owned here: release disposes it and sets it to null, so no drawing call may follow release.
     */
    private GC gc;
    private ReaderFont font;
    private Color color;
    private Logger logger = Logger.getLogger(SwtGraphics.class.getPackage().getName());
    
    
    public SwtGraphics(GC gc) {
        super();
        if (gc == null) {
            throw new IllegalArgumentException("GC cannot be null");
        }
        this.gc = gc;
    }
    
    public void drawImageInfo(ImageInfo image, int x, int y) {
        // Drawing consumes the image, which is disposed along with its canvas right after, so an
        // ImageInfo can be drawn once.
        gc.drawImage(((SwtImage)image).image, x, y);
        ((SwtImage)image).dispose();
    }

    public void drawRenderSession(RenderSession renderSession, int x, int y) {
        gc.drawImage(((SwtImage)renderSession).image, x, y);
    }

    /**
     * Nothing is drawn until setFont has set a ReaderFont.
     */
    public void drawText(char[] text, int start, int length, int x, int y, int maxWidth) {
    	// Null or empty text returns before the bounds check.
    	if (text == null || text.length <= 0) {
			return;
    	}
		if (start + length > text.length) {
	    	throw new IndexOutOfBoundsException("offest + length exceeds text.length");
		}
        if (font != null) {
            font.draw(gc, text, start, length, x, y);
            if (font.hasUnderline()) {
				int baseline = font.getBaseline();
				// The underline box starts one underline gap below the baseline and spans
				// maxWidth, with the thickness as its height.
				gc.drawRectangle(x, y + baseline + font.getUnderlineGap(), maxWidth, font.getUnderlineThickness());
            }
        }
    }

    public void fillOval(int x, int y, int width, int height) { /* nop */ }
    
    public void drawLine(int x1, int y1, int x2, int y2) {
        gc.drawLine(x1, y1, x2, y2);
    }
    
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        gc.drawArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // SWT fills with the background color, so the foreground is swapped in and the old
        // background restored afterwards.
        Color color = gc.getBackground();
        gc.setBackground(gc.getForeground());
        gc.fillArc(x, y, width, height, startAngle, arcAngle);
        gc.setBackground(color);
    }

    public void drawRect(int x, int y, int width, int height) {
        gc.drawRectangle(x, y, width, height);
    }

    /**
     * Same swap as fillArc: fill in the foreground color, then restore the background.
     */
    public void fillRect(int x, int y, int width, int height) {
        Color bg = gc.getBackground();
        Color fg = gc.getForeground();
        gc.setBackground(fg);
        gc.fillRectangle(x, y, width, height);
        gc.setBackground(bg);
        gc.setForeground(fg);
    }

    public void setFont(Sequence seq) {
        if (seq instanceof ReaderFont) {
            font = (ReaderFont)seq;
        } else {
        	// Any other type keeps the previous font, and a null seq throws NullPointerException
        	// at getClass.
        	logger.warning("Unsupported font class " + seq.getClass().getName());
        }
    }

    public int getColor() {
        RGB rgb = gc.getForeground().getRGB();
        // Example: RGB(16, 32, 48) packs to 0x102030.
        return (rgb.red << 16) + (rgb.green << 8) + rgb.blue;
    }

    public void setColor(int i) {
        // Bits above the low 24 are masked off.
        RGB rgb = new RGB((i & 0xff0000) >>> 16, (i & 0xff00) >>> 8, i & 0xff);
        // The old Color is disposed only after the GC has switched to the new one.
        Color old = color;
        color = new Color(gc.getDevice(), rgb);
        gc.setForeground(color);
        if (old != null) {
            old.dispose();
        }
    }

    void release() {
        gc.dispose();
        gc = null;
        if (color != null) {
            color.dispose();
            color = null;
        }
    }

}
