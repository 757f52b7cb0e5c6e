package com.amazon.epub.reader.compile;

import org.eclipse.swt.widgets.Shell;

/**
 * A singleton class that defines the DPI scaling ratio of the display relative to a given original DPI.
 */
public class DpiScale {
    private double scale;
    private static DpiScale instance;

    /**
     * Constructor. Note that the default shell is only used here to grab the one display that is default
     * 
     * @param orgDpi
     *            the original DPI value that is used when calculating the scale
     */
    private DpiScale(int orgDpi) {
        // Creating a Shell needs an SWT Display, so this must run on the UI thread; the ratio is
        // horizontal DPI over orgDpi, e.g. 144 / 96 = 1.5.
        this.scale = (new Shell().getDisplay().getDPI().x / (double) orgDpi);
    }

    /**
     * Retrieves the instance of this object; it is null until init has been called.
     * 
     * @return the instance, or null if uninitialized
     */
    public static DpiScale getInstance() {
        return instance;
    }

    /** Initializes the scale. If this has been called before, this will do nothing */
    public static void init(int orgDpi) {
        // Later calls with a different orgDpi are ignored; the first value stays.
        if (null == instance) {
            instance = new DpiScale(orgDpi);
        }
    }

    /**
     * Get the scale
     * 
     * @return the scale value
     */
    public double getScale() {
        return scale;
    }
}
