package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.display.PlatformScaler;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.kindlepreview.common.reader.PreviewReader;
import com.amazon.kindlepreview.common.utils.PlatformUtils;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Returns pixel dimensions for components of the Previewer so that
 * the previewer can expand or shrink appropriately.
 */
public class ReaderLayout {

    /**
     * Padding is applied only on Windows.
     */
    private static int widthPadding = 20;
    private static int heightPadding = 12;

    // Added to the width when the height gets clamped to the screen
    private static int clampPadding = 18;

    /**
     * Returns the size of the Reader, including the title offset when the title is shown
     */
    public static com.dalvilix.amazon.system.drawing.Size getReaderSize(PreviewReader reader, boolean landscape) {
        // The returned Size is changed in place below; later steps add to it.
        com.dalvilix.amazon.system.drawing.Size size = reader.getSize(landscape, reader.getViewSettings());

        if (reader.isTitleShown()) {
            size.height += getTitleOffset();
        }

        return size;
    }

    /**
     * Returns the size of the Reader with the chrome added, clamped to the screen's client area
     */
    public static com.dalvilix.amazon.system.drawing.Size getClampedSize(PreviewReader reader, boolean landscape) {
        // The clamped size is the reader size plus title offset plus chrome height plus Windows
        // padding, limited to the client area. For example, with a 600x800 reader, title shown,
        // and a combined menu and title bar height of 40, the height is 800+82+82+40 = 1004 before
        // clamping.
        com.dalvilix.amazon.system.drawing.Size size = getReaderSize(reader, landscape);
        size.height += getChromeHeight();

        /*
         * If OS is Windows, pad the size with scaled padding values.
         */
        if(PlatformUtils.isPlatformWindows())
        {
        	size.width += PlatformScaler.scale(widthPadding);
        	size.height += PlatformScaler.scale(heightPadding);
        }

        // If the height is greater than the screen's client area, clamp it and pad the width
        if (size.height > Display.getCurrent().getClientArea().height) {
                size.height = Display.getCurrent().getClientArea().height;
                // The width padding is added only when the height is clamped. It comes before the
                // width clamp, so the result still stays within the client area.
                size.width += PlatformUtils.isPlatformWindows() ? PlatformScaler.scale(clampPadding) : clampPadding;
        }
        // If the width is greater than the screen's client area, width gets clamped as well
        if (size.width > Display.getCurrent().getClientArea().width) {
                size.width = Display.getCurrent().getClientArea().width;
        }
        return size;
    }

    /**
     * @return Rectangle - the given rectangle reduced by the chrome
     */
    public static Rectangle shrinkForChrome(Rectangle size) {

        // This changes the passed Rectangle in place and returns that same object. Only the title
        // offset is taken from the height, not the chrome height.
        size.width -= getChromeWidth();
        size.height -= getTitleOffset();

        return size;
    }


    /**
     * @return int - the size that the toolbar and menu bar take up
     */
    private static int getChromeHeight() {
        return 82 + Platform.getInstance().getHeightOfMenuBar()+Platform.getInstance().getHeightOfTitleBar();
    }

    /**
     * @return int - the width that the chrome takes up
     */
    private static int getChromeWidth() {
        // 36 scaled units on each side.
        return 2 * PlatformScaler.scale(36);
    }

    /**
     * @return int - the offset needed for height
     */
    private static int getTitleOffset() {
        // This must stay equal to the fixed 82 in getChromeHeight if the two are meant to match
        // the same bar height.
        return  82;
    }
}
