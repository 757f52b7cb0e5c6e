/*
 * Groups reader layout profiles by platform. getDevices builds a new array of KindleSkinFactory
 * profiles on each call, and getDefaultDevice picks the entry at the platform's default index from
 * it.
 */
package com.amazon.dalvilix.common.reader.types;

import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.ReaderLayout;

public enum Platform{
    /**
     * Every platform uses profile index 0, so getDefaultDevice returns the first entry of getDevices.
     */
    NONE("None", 0), EINK("Kindle_EINK", 0), TABLET("Kindle_FIRE", 0), IOS("Kindle_iOS", 0);

    private String label;
    private int defaultIndex;

    public String getLabel()
    {
        return this.label;
    }

    Platform(String label, int defaultIndex)
    {
        this.label = label;
        this.defaultIndex = defaultIndex;
    }

    public ReaderLayout getDefaultDevice() {
        // With every index 0 this returns paperwhiteProfile for EINK and deviceMaxProfile for
        // NONE; an index past the array's end would throw ArrayIndexOutOfBoundsException.
        return getDevices()[defaultIndex];
    }

    public ReaderLayout[] getDevices()
    {
        ReaderLayout profiles[];
        // Every constant has a case, so default is never taken now; a new constant without a case
        // would get null, and getDefaultDevice would then throw NullPointerException.
        switch (this) {
            case EINK:
                profiles = new ReaderLayout[] {
                        KindleSkinFactory.paperwhiteProfile, KindleSkinFactory.kindleKeyboardProfile, KindleSkinFactory.kindleDxProfile
                    };
                break;

            case TABLET:
                profiles = new ReaderLayout[] {
                        KindleSkinFactory.fireProfile, KindleSkinFactory.fireHdProfile, KindleSkinFactory.fireHd8Profile
                    };
                break;
           case IOS:
                profiles = new ReaderLayout[] {
                        KindleSkinFactory.ipadProfile, KindleSkinFactory.iphoneProfile
                    };
                break;

            case NONE:
                profiles = new ReaderLayout[] {
                        KindleSkinFactory.deviceMaxProfile
                    };
                break;

            default:
                profiles = null;
        }
        return profiles;
    }
}
