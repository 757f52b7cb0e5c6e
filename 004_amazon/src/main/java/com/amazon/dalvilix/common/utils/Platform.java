/*
 * Operating system kinds, with UNKNOWN for any unrecognised system.
 */
package com.amazon.dalvilix.common.utils;

public enum Platform {
    UNKNOWN, WINDOWS, LINUX, MAC
}
