package com.amazon.epub.reader.conversion;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stores the ratio of the display's horizontal DPI to a base DPI, computed once on
 * initialization.
 */
public class DisplayScale {

    private static DisplayScale instance = null;
    private double scale;

    /**
     * A throwaway Shell is created only to reach the Display; it is not disposed.
     */
    private DisplayScale(int baseDPI) {

        Shell shell = new Shell();
        Display display = shell.getDisplay();
        Point dpi = display.getDPI();

        // With baseDPI 96 and a 144-DPI screen, scale is 1.5.
        scale = ((double) dpi.x) / baseDPI;
    }

    /**
     * Returns null until initialize has been called.
     */
    public static DisplayScale getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect; later baseDPI values are ignored.
     */
    public static void initialize(int baseDPI) {
        if (null == instance) {
            instance = new DisplayScale(baseDPI);
        }
    }

    public double getScale() {
        return scale;
    }
}
