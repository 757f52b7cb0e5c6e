package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.kindlegen.DpiScale;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.reader.structs.Point2;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Provides a place for all the view-specific sizing code.
 */
public class ReaderSizing {


    /**
     * Added to both dimensions when the layout has no margins, instead of the separate chrome and
     * padding sums.
     */
    private static int extraWidth = 36;
    private static int extraHeight = 40;

    /**
     * The size excluding the menu and toolbar. Includes margins.
     *
     * @param layout Reader layout instance.
     * @param fitScreen passed on to the layout size computation.
     * @return size the point for the window.
     */
    public static Point2 computeReaderSize(ReaderLayout layout, boolean fitScreen) {
        // Chrome is added in unscaled units and the whole sum is scaled afterwards. With margins
        // the extra width is 56 + 52 = 108 and the extra height is 96 + 74 = 170.
        Point2 size = layout.getLayoutSize(fitScreen, layout.hasLargerZoom());

        if (layout.hasMargins()) {
            size.x += getHorizontalChrome();

            size.y += getContentPaddingHeight();

            size.y += getVerticalChrome();
        } else {
            size.x += extraWidth;
            size.y += extraHeight;
        }
        // Scaling comes after the additions so the fixed chrome grows with the DPI factor as well.
        size.x *= DpiScale.getInstance().getScale();
        size.y *= DpiScale.getInstance().getScale();
        return size;
    }

    /**
     * The size including the menu and toolbar, limited to the display's client area.
     */
    public static Point2 computeFittedSize(ReaderLayout layout, boolean fitScreen) {
        Point2 size = computeReaderSize(layout, fitScreen);
        // Menu and title height is added after the DPI scaling inside computeReaderSize, so it is
        // not scaled.
        size.y += getMenuAndTitleHeight();

        // Each axis is clamped on its own to the display client area, so the result never exceeds
        // the screen.
        if (size.y > Display.getCurrent().getClientArea().height) {
            size.y = Display.getCurrent().getClientArea().height;
        }

        if (size.x > Display.getCurrent().getClientArea().width) {
            size.x = Display.getCurrent().getClientArea().width;
        }

        return size;
    }

    /**
     * Shrink the rect to exclude the width and height of the chrome around it.
     */
    public static Rectangle excludeChrome(Rectangle bounds) {
        // Mutates the given rectangle in place and returns it. The 108 x 74 reduction is not
        // DPI-scaled, and bounds smaller than that go negative.
        bounds.width -= getHorizontalChrome();
        bounds.height -= getVerticalChrome();
        return bounds;
    }

    /*
     * Height above the content, including the menu bar and the title bar.
     */
    private static int getMenuAndTitleHeight() {
        return 82 + PlatformServices.getInstance().getHeightOfMenuBar() + PlatformServices.getInstance().getHeightOfTitleBar();
    }

    private static int getHorizontalChrome() {
        return 56 + 52;
    }

    private static int getContentPaddingHeight() {
        return 12 + 24 + 60;
    }

    private static int getVerticalChrome() {
        return 12 + 6 + 12 + 44;
    }

}
