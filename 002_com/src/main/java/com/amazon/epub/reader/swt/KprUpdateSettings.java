package com.amazon.epub.reader.swt;

import java.util.prefs.Preferences;

/**
 * The usage data of one run: its flags (a book compiled on opening, a search made, a video
 * transcoded, the window closed), the open book's session (book type, device, orientation, view
 * mode), and the user's auto-flip and auto-update choices, which are kept in the preferences.
 */
public class KprUpdateSettings {

    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(KprUpdateSettings.class);
    private static final String AUTO_UPDATE_KEY = "AUTO_UPDATE_SETTING";
    private static final String AUTO_FLIP_MODE_KEY = "AUTO_FLIP_MODE";

    public static String updateFlag;
    public static String shell;
    public static String transcodeDone;
    public static String autoUpdateSetting;
    public static int autoFlipMode;
    public static boolean readerClosed;
    public static String bookType = "0";
    public static String deviceId;
    public static int device;
    public static int orientation;
    public static int mode;
    /** Pages shown in this run. */
    public static int count;

    /** Reads the kept choices. */
    public static void loadSettings() {
        autoUpdateSetting = PREFERENCES.get(AUTO_UPDATE_KEY, "1");
        autoFlipMode = PREFERENCES.getInt(AUTO_FLIP_MODE_KEY, 0);
    }

    /** Starts the flags of this run. */
    public static void applySettings() {
        updateFlag = "0";
        shell = "0";
        transcodeDone = "0";
        readerClosed = false;
    }

    public static void setAutoFlipMode(int mode) {
        autoFlipMode = mode;
        PREFERENCES.putInt(AUTO_FLIP_MODE_KEY, mode);
    }

    public static void setAutoUpdateSetting(String setting) {
        autoUpdateSetting = setting;
        PREFERENCES.put(AUTO_UPDATE_KEY, setting);
    }

    public static void setDevice(int deviceCode) {
        device = deviceCode;
    }

    public static void setOrientation(int bookOrientation) {
        orientation = bookOrientation;
    }

    public static void setMode(int viewMode) {
        mode = viewMode;
    }

    /** Ends the open book's session. */
    public static void endSession() {
        bookType = "0";
        deviceId = null;
        mode = 0;
    }
}
