package com.amazon.dalvilix.common.reader.types;

import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;

/**
 * List of available Device types in Kindle Previewer.
 * To add a device type, add it here set its display name
 * and index of the default device profile (from @see DeviceProfiles).
 * Add an array of supported devices in @see getDevices().
 */
public enum DeviceType {
    /**
     * The second value is an index into the array that getDevices() returns for the same constant,
     * so it must stay below that array's length.
     */
    NONE("None", 0),
    EINK("Kindle_EINK", 0),
    TABLET("Kindle_FIRE", 0),
    IOS("Kindle_iOS", 0);

    private String displayName;

    private int index;

    private DeviceType(String displayName, int index) {
        this.displayName = displayName;
        this.index = index;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Gets the default device profile for this device type.
     *
     * @return ReaderPage
     */
    public ReaderPage getDefaultDevice() {
        // getDevices() builds a new array on each call, so this allocates every time and the index
        // is checked only at runtime.
        return getDevices()[this.index];
    }

    public ReaderPage[] getDevices() {
        switch (this) {
            case NONE:
                return new ReaderPage[]{DeviceProfiles.maxProfile};
            case EINK:
                return new ReaderPage[]{DeviceProfiles.paperwhiteProfile,
                        DeviceProfiles.keyboardProfile, DeviceProfiles.dxProfile};
            case TABLET:
                return new ReaderPage[]{DeviceProfiles.fireProfile,
                		DeviceProfiles.fireHdProfile};
            case IOS:
                return new ReaderPage[]{DeviceProfiles.ipadProfile,
                		DeviceProfiles.iphoneProfile};
        }
        // Reached only if a constant is added without a case above, and getDefault() would then
        // throw a NullPointerException.
        return null;
    }
}
