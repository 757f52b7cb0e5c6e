/*
 * Each test starts its own program, does its widget work in one program.on call on the UI thread,
 * and exits the program in finally. The first test draws a book's cover at the margined page size
 * on the e-ink device kind. It then measures the margins around all pixels that differ from the
 * corner. The second test decodes a flat grey JPEG scaled for that device and reads back its
 * centre pixel.
 */
package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.dither.ImageWrapper;

import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.epub.reader.Program;
import com.dalvilix.amazon.system.drawing.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.jupiter.api.Test;

/**
 * A book's cover, as Go to > Cover draws it (src/test/resources/cover.mobi, made by calibre from a
 * text and a grey picture with black bands at top and bottom): it stands whole in the middle of
 * the page.
 */
class CoverTest {

    @Test
    void theCoverIsDrawnWholeInTheMiddleOfThePage() throws Exception {
        String book = new File(CoverTest.class.getResource("/cover.mobi").toURI()).getPath();
        Program program = Program.start();
        try {
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            int[] box = program.on(() -> {
                // Set before opening, so the cover is drawn for the e-ink device's page.
                composite.setDeviceKind(DeviceKind.EINK);
                composite.swtReader.createBookOpener().openAndRemember(book, false);
                // the page canvas draws the cover this way while it shows the cover
                composite.getCurrentBookView().showCover(composite.canvasDrawer);
                Size page = composite.getSkin().getMarginedSize(composite.isLandscape(), false);
                Image drawn = composite.canvasDrawer.createScaledImage(page.width, page.height, false);
                // getImageData returns a copy, so disposing the image and the buffer at once
                // leaves the scan below working on the data alone.
                ImageData data = drawn.getImageData();
                drawn.dispose();
                composite.canvasDrawer.disposeBuffer();
                // the cover's bounds: where the pixels differ from the page's corner
                int[] bounds = {data.width, data.height, -1, -1, data.width, data.height};
                for (int y = 0; y < data.height; y++) {
                    for (int x = 0; x < data.width; x++) {
                        if (data.getPixel(x, y) != data.getPixel(0, 0)) {
                            bounds[0] = Math.min(bounds[0], x);
                            bounds[1] = Math.min(bounds[1], y);
                            bounds[2] = Math.max(bounds[2], x);
                            bounds[3] = Math.max(bounds[3], y);
                        }
                    }
                }
                return bounds;
            });
            // On a 600-wide page with the cover from x 50 to 549, left is 50 and right is 600 - 1
            // - 549 = 50.
            int left = box[0], top = box[1], right = box[4] - 1 - box[2], bottom = box[5] - 1 - box[3];
            String where = "left " + left + ", top " + top + ", right " + right + ", bottom " + bottom;
            // One pixel of difference between opposite margins allows for an odd leftover, and
            // box[2] > 0 fails when nothing was drawn.
            assertTrue(box[2] > 0 && Math.abs(left - right) <= 1 && Math.abs(top - bottom) <= 1, where);
        } finally {
            program.exit();
        }
    }

    @Test
    void aCameraSizedPhotoKeepsItsGreyOnAnEInkPage() throws Exception {
        // a plain grey photo of 4000 x 3000 pixels, as a camera takes them
        ImageData photo = new ImageData(4000, 3000, 24, new PaletteData(0xff0000, 0xff00, 0xff));
        // Every byte of the 24-bit data is 200, so each channel is 200, which gives a flat grey.
        Arrays.fill(photo.data, (byte) 200);
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] {photo};
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        loader.save(jpeg, SWT.IMAGE_JPEG);
        Program program = Program.start();
        try {
            ReaderViewComposite composite = program.on(() -> Program.all(program.window, ReaderViewComposite.class).get(0));
            int grey = program.on(() -> {
                composite.setDeviceKind(DeviceKind.EINK);
                ImageWrapper shown = (ImageWrapper) composite.imageFactory.decodeScaled(jpeg.toByteArray(), new Size(600, 800), 1);
                ImageData data = shown.image.getImageData();
                shown.disposeImage();
                return data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2)).red;
            });
            // Allows 20 levels either way for what JPEG encoding and the scaling change.
            assertTrue(Math.abs(grey - 200) <= 20, "grey " + grey);
        } finally {
            program.exit();
        }
    }
}
