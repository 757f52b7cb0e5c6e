/*
 * Carries out the Renderer drawing calls by painting into an off-screen SWT image through a
 * GraphicsContext; callers read the result back through getScaledImage. createBitmap, drawText,
 * drawBytes and drawImage each start a fresh buffer of the requested size and dispose the previous
 * image and GC, so only the latest buffer remains. The other drawing methods draw onto the current
 * buffer and do nothing before the first one is created. drawLabeledText takes the width it
 * centers within from the image last loaded by drawText.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.font.SwtFontFactory;
import com.amazon.epub.reader.graphics.GraphicsContext;
import com.amazon.epub.reader.graphics.ImageDecoderFactory;
import com.amazon.epub.reader.graphics.PageImage;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;

public class OffscreenRenderer implements Renderer {

    Canvas canvas;

    SwtFontFactory fonts;

    ImageDecoderFactory decoder;

    private GraphicsContext graphics;

    /**
     * Bounds of the image last loaded by drawText; its width sets the truncation and centering of
     * labels.
     */
    private Rectangle bounds;

    private GC gc;

    private org.eclipse.swt.graphics.Image image;

    OffscreenRenderer(SwtFontFactory fonts, ImageDecoderFactory decoder, Canvas canvas) {
        this.fonts = fonts;
        this.decoder = decoder;
        this.canvas = canvas;
    }

    /**
     * Copies the canvas bounds to keep its origin and replaces only the size; the earlier gc and
     * image are disposed first.
     */
    private void createBuffer(int width, int height)  {
        // Disposing first keeps each new buffer from leaving the previous native image and GC
        // undisposed.
        disposeResources();
        Rectangle original = canvas.getBounds();
        original.width = width;
        original.height = height;
        image = new org.eclipse.swt.graphics.Image(canvas.getDisplay(), original);
        gc = new GC(image);
        // Fills the whole new buffer with the GC's background color, so each buffer starts blank.
        gc.fillRectangle(0, 0, width, height);
        graphics = new GraphicsContext(gc);
    }

    @Override
    public Canvas2 createBitmap(int width, int height) {
        this.createBuffer(width, height);
        return graphics;
    }

    @Override
    public void drawLabeledText(String fontFace, String text, int fontSize, int weight, int y) {

        if(graphics == null) {
            return;
        }
        Font2 font = fonts.createFont(fontFace, fontSize, false, false, false);
        graphics.setFont(font);
        // Truncates the text to the bounds width minus weight on each side, then centers it.
        // Example: with bounds width 600 and weight 20 the text is cut to 560 px; a 400 px result
        // is drawn at x = 100.
        String title = TextTruncator.truncate(text, font, bounds.width - weight * 2);
        int width = font.stringWidth(title);
        char[] arr = title.toCharArray();
        graphics.drawChars(arr, 0, arr.length, (bounds.width - width) / 2, y, width);
    }

    @Override
    public void drawText(String file, int width, int height, int x, int y) {
        // The buffer takes width and height, but the file's image is drawn at x, y at its own
        // size, and its bounds replace those used by drawLabeledText. The loaded image is disposed
        // once its pixels are in the buffer.
        this.createBuffer(width, height);
        org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(canvas.getDisplay(), file);
        bounds = image.getBounds();

        Bitmap target = new PageImage(image, bounds.width, bounds.height);
        graphics.drawImage(target, x, y);
        image.dispose();
    }

    @Override
    public void highlight(com.dalvilix.amazon.system.drawing.Rectangle rect, HighlightColor highlightColor) {
        if(graphics == null) {
            return;
        }
        // The context's cursor value is saved and restored around the fill; the mode number passed
        // depends only on whether the color is GRAY.
        int cursor = graphics.getCursor();
        if(highlightColor == HighlightColor.GRAY)
        {
            graphics.fillRectMode(rect.x, rect.y, rect.width, rect.height, 16);
        }
        else{
            graphics.fillRectMode(rect.x, rect.y, rect.width, rect.height, 7);
        }
        graphics.setCursor(cursor);
    }

    @Override
    public void highlightRegion(int cornerX, int cornerY, int edge1X, int edge1Y, int edge2X, int edge2Y, HighlightColor highlightColor) {
        if(graphics == null) {
            return;
        }
        // Same pattern as highlight: the fill mode depends on GRAY, and the cursor value is
        // restored afterwards.
        int cursor = graphics.getCursor();
        if(highlightColor == HighlightColor.GRAY)
        {
            graphics.fillTriangle(cornerX, cornerY, edge1X, edge1Y, edge2X, edge2Y, 16);
        }
        else{
            graphics.fillTriangle(cornerX, cornerY, edge1X, edge1Y, edge2X, edge2Y, 7);
        }
        graphics.setCursor(cursor);        
    }

    @Override
    public void fillRect(com.dalvilix.amazon.system.drawing.Rectangle rect) {
        if(graphics == null) {
            return;
        }
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void drawRect(com.dalvilix.amazon.system.drawing.Rectangle rect) {
        if(graphics == null) {
            return;
        }
        graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void clipRect(com.dalvilix.amazon.system.drawing.Rectangle rect) {
        if(graphics == null) {
            return;
        }
        int cursor = graphics.getCursor();
        // Fills the rectangle while a fixed cursor value is set, then restores the previous one.
        graphics.setCursor(32512);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        graphics.setCursor(cursor);
    }

    void disposeResources() {
        if (gc != null) {
            gc.dispose();
        }
        if (image != null) {
            image.dispose();
        }
        // Nulling the fields turns a repeat call into a no-op and lets getScaledImage report that
        // no buffer exists.
        gc = null;
        image = null;
    }
    
    @Override
    public void drawBytes(byte[] imageData, int width, int height, boolean vCenter) {

      this.createBuffer(width, height);
      
      // Decodes to the requested size, then centers horizontally when the image is narrower, and
      // vertically only when vCenter is set. Example: a 400 px wide image in a 600 px buffer is
      // drawn at x = 100.
      PageImage image = ((PageImage)decoder.decode(imageData, new Size(width, height), 1));
      int x = 0;
      if(width > image.getWidth()) {
          x = (width - image.getWidth()) / 2;
      }
      int y = 0;
      if(vCenter&&height > image.getHeight()) {
          y = (height - image.getHeight()) / 2;
      }
      graphics.drawImage((Bitmap) image, x, y);

    }
    
    @Override
    public void drawPixels(int[] bytes, int width, int height){	
    	// Intentionally left empty.
    }


    /**
     * Returns null before any buffer exists or after disposeResources; otherwise it returns a
     * scaled copy, converted to grayscale when gray is set.
     */
    Image getScaledImage(int width, int height, boolean gray) {
        if (image == null) {
            return null;
        }
        Image scaled = DialogUtils.scaleImage(image, width, height, canvas.getShell());
        if (!gray) {
            return scaled;
        }
        return DialogUtils.toGrayscale(scaled, canvas.getDisplay());
    }

    @Override
    public void drawImage(byte[] imageData, int width, int height, int x, int y) {
        this.createBuffer(width, height);
        // Unlike drawBytes, this draws the decoded image at the given x, y with no centering.
        PageImage image = (PageImage) decoder.decode(imageData, new Size(width, height), 1);
        graphics.drawImage((Bitmap) image, x, y);
    }

    @Override
    public ImageDecoderFactory getPaint() {
        return decoder;
    }

    @Override
    public SwtFontFactory getCanvas() {
        return fonts;
    }

    @Override
    public float[] transformPoints(float[] points, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // Scales each coordinate by the ratio of new to old size; the array is changed in place
        // and returned. Example: from 800x600 to 400x300 the point (200, 100) becomes (100, 50).
        // The Transform holds a native resource, so it is disposed after use.
        Transform transform = new Transform(canvas.getDisplay());
        transform.scale((float)newWidth/oldWidth, (float)newHeight/oldHeight);
        transform.transform(points);
        transform.dispose();
        return points;
    }
}
