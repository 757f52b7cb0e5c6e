/*
 * Groups preview device profiles into four kinds, each with a display label and a default index
 * into the profile array that getDevices builds from the KindleDevices fields.
 */
package com.amazon.dalvilix.common.reader.enums;

import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;

public enum DeviceKind
{
    NONE("None", 0),
    EINK("Kindle_EINK", 0),
    TABLET("Kindle_FIRE", 0),
    IOS("Kindle_iOS", 0);

    private String label;
    /**
     * Position of the default profile inside this kind's getDevices() array; it must stay below
     * that array's length (1 for NONE, 2 for IOS), or getDefaultDevice throws
     * ArrayIndexOutOfBoundsException.
     */
    private int defaultIndex;

    private DeviceKind(String label, int defaultIndex) {
        this.label = label;
        this.defaultIndex = defaultIndex;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Each kind picks its default from getDevices() at its stored index; every constant uses 0, so
     * the default is the first entry of its array.
     */
    public ReaderPageBase getDefaultDevice() {
        return this.getDevices()[this.defaultIndex];
    }

    /**
     * Builds a fresh array from the shared KindleDevices profiles on every call: one entry for
     * NONE, three for EINK and TABLET, and two for IOS, so a caller that reorders the result does
     * not affect later calls.
     */
    public ReaderPageBase[] getDevices() {
        switch (this) {
            case NONE: {
                return new ReaderPageBase[]{KindleDevices.kindleDefault};
            }
            case EINK: {
                return new ReaderPageBase[]{KindleDevices.kindlePaperwhite, KindleDevices.kindleKeyboard, KindleDevices.kindleDx};
            }
            case TABLET: {
                return new ReaderPageBase[]{KindleDevices.kindleFire, KindleDevices.kindleFireHd, KindleDevices.kindleFireHd8};
            }
            case IOS: {
                return new ReaderPageBase[]{KindleDevices.kindleIpad, KindleDevices.kindleIphone};
            }
        }

        return null;
    }
}
