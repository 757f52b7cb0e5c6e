/*
 * Implements the Surface drawing calls on an offscreen SWT image instead of drawing directly on
 * the canvas. The methods that start a drawing (createBitmap, drawImage, drawImageScaled and
 * drawImageFile) first call allocateBuffer. It replaces the image, its GC and the GcCanvas wrapper
 * that the other drawing methods write through. Those other methods return without drawing until a
 * buffer exists. The caller then reads the result through createScaledImage and releases the image
 * and GC with disposeBuffer.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.dither.GcCanvas;
import com.amazon.epub.reader.dither.ImageFactory;
import com.amazon.epub.reader.dither.ImageWrapper;
import com.amazon.epub.reader.font.SwtFontFactory;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;

/**
 * Surface that renders into an offscreen SWT image sized for a canvas.
 */
public class CanvasDrawer implements Surface {
    /**
     * Supplies the display, the bounds and the shell used for new images, transforms and scaling;
     * nothing is drawn on it here.
     */
    Canvas canvas;
    SwtFontFactory fontManager;
    ImageFactory imageDecoder;
    /**
     * Wraps gc and is null until the first allocateBuffer call; each drawing method that is not a
     * buffer-starting one checks it before drawing.
     */
    private GcCanvas gcDrawer;
    private Image image;
    /**
     * Holds the bounds of the last file loaded by drawImageFile and stays null until that method
     * runs.
     */
    private Rectangle imageBounds;
    private GC gc;

    /**
     * Create a drawer for the given canvas.
     * 
     * @param fontManager factory for the fonts used to draw text
     * @param imageDecoder decoder for image data
     * @param toDraw canvas the offscreen image is made for
     */
    CanvasDrawer(SwtFontFactory fontManager, ImageFactory imageDecoder, Canvas toDraw )
    {
        this.fontManager = fontManager;
        this.imageDecoder = imageDecoder;
        this.canvas = toDraw;

    }

    private void allocateBuffer(int width, int height )
    {
        // The canvas bounds are copied only to get a Rectangle, whose width and height are then
        // overwritten with the requested size.
        Rectangle bounds = canvas.getBounds();
        bounds.width = width;
        bounds.height = height;
        image = new Image( canvas.getDisplay(), bounds );
        gc = new GC( image );
        // Fills the new image with the GC's current background colour, so areas that are never
        // drawn later hold no stale pixels.
        gc.fillRectangle( 0, 0, width, height );
        gcDrawer = new GcCanvas( this.gc );
    }

    public Canvas2 createBitmap( int width, int height )
    {
        allocateBuffer( width, height );
        return gcDrawer;
    }
    public void drawTextWithFont( String fontFamily, String text, int size, int margin, int y )
    {
        if (gcDrawer == null) {
            return;
        }
        Font2 font = fontManager.createFont( "SansSerif-aa", size, false, false, false );
        gcDrawer.setFont( font );
        // imageBounds is set only by drawImageFile; until then the bounds of the current buffer are
        // used.
        Rectangle bounds = imageBounds != null ? imageBounds : image.getBounds();
        // The text is cut to fit the bounds width less one margin on each side: a 300 pixel width
        // with margin 20 leaves 260 pixels.
        String reducedText = TextTruncator.truncate( text, font, bounds.width
                - (margin * 2) );
        int width = font.stringWidth( reducedText );
        char[] chars = reducedText.toCharArray();
        // Centres the text horizontally: a 300 pixel image with 200 pixel text starts at x = 50.
        gcDrawer.drawChars( chars, 0, chars.length, (bounds.width - width) / 2, y, width );
    }
    public void drawImageFile( String fileName, int width, int height, int x, int y )
    {

        // Each call starts with a new buffer of the requested size, so nothing drawn earlier
        // carries over.
        allocateBuffer( width, height );

        // The loaded image's bounds become imageBounds.
        Image src = new Image( canvas.getDisplay(), fileName );
        imageBounds = src.getBounds();
        ImageWrapper img = new ImageWrapper( src, imageBounds.width, imageBounds.height );
        gcDrawer.drawImage( img, x, y );
    }
    public void fillRect( com.dalvilix.amazon.system.drawing.Rectangle rectangle, HighlightColor color )
    {
        if (gcDrawer == null) {
            return;
        }
        // The current colour is saved and set back after the translucent fill, so later outline
        // and text drawing keeps the colour it had before the highlight.
        int oldcolor = gcDrawer.getColor();
        // GRAY fills in dark gray and every other colour in yellow.
        if (color == HighlightColor.GRAY) {
            gcDrawer.fillRectTranslucent( rectangle.x, rectangle.y, rectangle.width, rectangle.height, SWT.COLOR_DARK_GRAY );
        }
        else {
            gcDrawer.fillRectTranslucent( rectangle.x, rectangle.y, rectangle.width, rectangle.height, SWT.COLOR_YELLOW );
        }
        gcDrawer.setColor( oldcolor );
    }
    public void drawShape( int x, int y, int width, int height, int startAngle, int arcAngle,
            HighlightColor color )
    {
        if (gcDrawer == null) {
            return;
        }
        // As in fillRect, the colour is chosen from the highlight and the previous drawing colour
        // is restored afterwards.
        int oldColor = gcDrawer.getColor();
        if (color == HighlightColor.GRAY) {
            gcDrawer.fillArcTranslucent( x, y, width, height, startAngle, arcAngle, SWT.COLOR_DARK_GRAY );
        }
        else {
            gcDrawer.fillArcTranslucent( x, y, width, height, startAngle, arcAngle, SWT.COLOR_YELLOW );
        }
        gcDrawer.setColor( oldColor );
    }
    public void clipRect( com.dalvilix.amazon.system.drawing.Rectangle rect )
    {
        if (gcDrawer == null) {
            return;
        }
        gcDrawer.drawRect( rect.x, rect.y, rect.width, rect.height );
    }
    public void invalidate( com.dalvilix.amazon.system.drawing.Rectangle rect )
    {
        if (gcDrawer == null) {
            return;
        }
        gcDrawer.clearRect( rect.x, rect.y, rect.width, rect.height );
    }
    public void refreshRect( com.dalvilix.amazon.system.drawing.Rectangle bounds )
    {
        if (gcDrawer == null) {
            return;
        }
        // The rectangle is outlined in a fixed colour, and the previous colour is put back so this
        // marker does not change later drawing.
        int oldColor = gcDrawer.getColor();
        gcDrawer.setColor( 0x007f00 );
        gcDrawer.drawRect( bounds.x, bounds.y, bounds.width, bounds.height );
        gcDrawer.setColor( oldColor );
    }
    /**
     * For disposing the offscreen image and any other resource after the image has been copied to the actual
     * graphics resource
     */
    void disposeBuffer()
    {
        // The null checks let this run before any buffer exists or run twice in a row without
        // failing.
        if (gc != null) {
            gc.dispose();
        }
        if (image != null) {
            image.dispose();
        }
        gc = null;
        image = null;
    }
    public SwtFontFactory getFontFactory()
    {
        return fontManager;
    }
    public ImageFactory getImageFactory()
    {
        return imageDecoder;
    }
    public float[] transformPoints( float[] points, int fromX, int fromY, int toX, int toY )
    {
        // The scale factors are the target size over the source size: going from 600x800 to
        // 300x400 gives 0.5 on both axes. The points array is changed in place and returned. The
        // Transform is disposed because it holds a native resource.
        Transform tr = new Transform( canvas.getDisplay() );
        float[] finalPts = points;
        float scaleToX = (float) toX / (float) fromX;
        float scaleToY = (float) toY / (float) fromY;
        tr.scale( scaleToX, scaleToY );
        tr.transform( finalPts );
        tr.dispose();
        return finalPts;
    }

    public void drawImageScaled( byte[] data, int width, int height, boolean fillHeight )
    {
        allocateBuffer( width, height );
        ImageWrapper image = (ImageWrapper) imageDecoder.decodeScaled( data,
                new com.dalvilix.amazon.system.drawing.Size( width, height ), 1 );
        // A narrower image is centred horizontally: a width of 600 and a 400 pixel image give x =
        // 100, while a wider image stays at 0. Vertical centring happens only when fillHeight is
        // set; otherwise the image sits at the top.
        int x = 0;
        int y = 0;
        if (width > image.getWidth()) {
            x = (width - image.getWidth()) / 2;
        }
        if (fillHeight) {
            if (height > image.getHeight()) {
                y = (height - image.getHeight()) / 2;
            }
        }
        gcDrawer.drawImage( image, x, y );
    }

    Image createScaledImage( int width, int height, boolean isNook )
    {
        // Returns null before any buffer has been drawn or after disposeBuffer has released it.
        if (image == null) {
            return null;
        }
        Image newImage = SwtUtils.scaleImage( image, width, height, canvas.getShell() );
        // When isNook is set, the scaled image is converted to grayscale before it is returned.
        if (isNook) {
            return SwtUtils.toGrayscale( newImage, canvas.getDisplay() );
        }
        return newImage;
    }

    public void drawImage( byte[] data, int width, int height, int x, int y )
    {
        // Unlike drawImageScaled, the decoded image is placed at the given x and y with no
        // centring.
        allocateBuffer( width, height );
        ImageWrapper image = (ImageWrapper) imageDecoder.decodeScaled( data,
                new com.dalvilix.amazon.system.drawing.Size( width, height ), 1 );
        gcDrawer.drawImage( image, x, y );

    }
}
