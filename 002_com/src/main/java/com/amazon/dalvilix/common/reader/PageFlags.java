/*
 * Static tests on an integer of bit flags.
 */
package com.amazon.dalvilix.common.reader;

public class PageFlags
{
    /**
     * True if 0x400 or 0x2 is set, or 0x80 is set without both 0x100 and 0x200, or 0x4 without
     * both 0x8 and 0x10; 0x80 gives true, 0x380 false.
     */
    public static boolean hasLayoutFlags(final int flags) {
        if ((flags & 0x400) == 0x0 && (flags & 0x2) == 0x0) {
            if ((flags & 0x80) != 0x0 && ((flags & 0x100) | (flags & 0x200)) != 0x300) {
                return true;
            }
            if ((flags & 0x4) != 0x0 && ((flags & 0x8) | (flags & 0x10)) != 0x18) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    public static boolean hasPageFlags(final int flags) {
        if ((flags & 0x8) != 0x8 && (flags & 0x100) != 0x100) {
            return false;
        }
        return true;
    }

}
