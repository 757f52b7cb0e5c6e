package com.amazon.kindlepreview.common.utils;

/**
 *
 *         The enum Platform lists the possible platform that KP can run on
 *         Features are enabled/disabled based on the platform detected
 */
public enum Platform {
    /**
     * Chosen when os.name matches none of the known names. It still enables the Linux-style
     * service and port behaviour.
     */
    UNKNOWN,  //value that represents Kindle Previewer running on an unknown platform
    WINDOWS,  //value that represents Kindle Previewer running on windows
    LINUX,    //value that represents Kindle Previewer running on linux
    MAC       //value that represents Kindle Previewer running on mac os x
}
