/*
 * Static bit tests on an int status word; each method returns true as soon as one of its rules
 * matches.
 */
package com.amazon.dalvilix.common.reader;

public class ReaderFlags {

	public static boolean isPageLayoutFlag(int status) {
		if ((0x400 & status) != 0 || (2 & status) != 0)
			return true;
		// 768 is 0x100 | 0x200, so 0x80 counts unless both are set: 0x180 passes, 0x380 fails.
		if ((0x80 & status) != 0 && (768 != (status & (0x100 | 0x200))))
			return true;
		if ((4 & status) != 0 && (24 != (status & (8 | 0x10))))
			return true;
		return false;
	}

	public static boolean hasPageFlag(int status){
		if((8 & status) == 8){
			return true;
		}      
		if ((0x100 & status) == 0x100){
			return true;
		}
		return false;
	}
}
