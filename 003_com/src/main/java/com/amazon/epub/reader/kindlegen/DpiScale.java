package com.amazon.epub.reader.kindlegen;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Ratio between the display's horizontal DPI and a reference DPI,
 * used to scale drawing activities manually.
 *
 */

public class DpiScale {

    private static DpiScale instance;

    private double scale;

    private DpiScale(int minDPI) {
        // Creates a new Shell only to reach the Display; it must be called on the SWT display
        // thread.
        Display display = new Shell().getDisplay();
        Point point = display.getDPI();
        // Only horizontal DPI is used; for example a 144 DPI display with minDPI 96 gives a scale
        // of 1.5.
        scale = (double) point.x/minDPI;
    }

    public static DpiScale getInstance() {
        // Returns null until initialize() has been called.
        return instance;
    }

    public static void initialize(int minDpi) {
        // Later calls are ignored, so the first minDpi given stays in effect; the check is not
        // synchronized.
        if (null == instance) {
            instance = new  DpiScale(minDpi);
        }
    }

    public double getScale() {
        return scale;
    }
}
