package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Determine sizes for the reader window using the layouter dimensions.
 */
public class ReaderWindowSizes {

    /**
     * This padding is used only for pages without margins, in place of the chrome and margin
     * sizes.
     */
    private static int extraWidth = 18 + 18;

    private static int extraHeight = 20 + 20;

    /**
     * Determine the maximum size of the reader window for this point, including any window dressing.
     *
     * @param page      The page from which to calculate the size.
     * @param landscape If the page is turned to landscape.
     * @return The maximum reader size.
     */
    public static Size getReaderSize(final ReaderPageBase page, final boolean landscape) {
        final Size size = page.getMarginedSize(landscape, page.hasLargerZoom());

        if (page.hasMargins()) {
            size.width += getChromeWidth();
            // The margin total is added to the height.
            size.height += getMarginHeight();

            size.height += getBottomChromeHeight();
        } else {
            size.height += extraHeight;
            size.width += extraWidth;
        }

        // Scaling happens after all the padding is added, so the padding scales too.
        size.width = (int) (size.width * DpiScale.getInstance().getScale());
        size.height = (int) (size.height * DpiScale.getInstance().getScale());
        return size;
    }

    /**
     * Actual size for reader including menu bar, and limited by the screen size.
     *
     * @param page      The page on which to apply the calculation.
     * @param landscape If the page is turned to landscape.
     * @return The clamped size.
     */
    public static Size getClampedSize(final ReaderPageBase page, final boolean landscape) {
        final Size size = getReaderSize(page, landscape);
        // Menu and title heights are added after DPI scaling and are not scaled.
        size.height += getMenuAndTitleHeight();

        // Each dimension is clamped to the display's client area separately.
        if (size.height > Display.getCurrent().getClientArea().height) {

            size.height = Display.getCurrent().getClientArea().height;
        }
        if (size.width > Display.getCurrent().getClientArea().width) {
            size.width = Display.getCurrent().getClientArea().width;
        }

        return size;
    }

    /**
     * Subtract the optional chrome from the rectangle.
     *
     * @param bounds The rectangle from which to subtract the chrome.
     * @return The rectangle after the chrome is subtracted.
     */
    public static Rectangle subtractChrome(final Rectangle bounds) {
        // Changes the passed rectangle in place and also returns it.
        bounds.width -= getChromeWidth();
        bounds.height -= getBottomChromeHeight();

        return bounds;
    }

    private static int getMenuAndTitleHeight() {
        return 82
                + PlatformLauncher.getPlatform().getHeightOfMenuBar()
                + PlatformLauncher.getPlatform().getHeightOfTitleBar();
    }

    private static int getChromeWidth() {
        return 108;
    }

    private static int getMarginHeight() {
        // total margin size
        return 6 * 16;
    }

    private static int getBottomChromeHeight() {
        return 42 + 16 * 2;
    }

}
