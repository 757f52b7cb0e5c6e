/*
 * Enum of four operating system kinds, one of them UNKNOWN.
 */
package com.amazon.dalvilix.common.utils;

public enum OperatingSystem {
    UNKNOWN,
    WINDOWS,
    LINUX,
    MAC
}
