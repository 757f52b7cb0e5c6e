package com.dalvilix.search;

/**
 * Character classification tables.
 */
public class CharTables {

	public static boolean isLetter (short chr) {
		return (charInfo[chr]&FLAG_LETTER) != 0;
	}

	public static boolean isMarker (short chr) {
		return (charInfo[chr]&FLAG_MARKER) != 0;
	}

	public static boolean isPunctuation (short chr) {
		return (charInfo[chr]&FLAG_PUNCTUATION) != 0;
	}

	public static boolean isSpaceCategory (short chr) {
		// Mask 0xf0 accepts categories 4 to 7. For example, category 5 gives 1<<5 = 0x20, which
		// lies inside 0xf0.
		return ((1<<getCategory(chr)) & 0xf0) != 0;
	}

	public static boolean isSymbolCategory (short chr) {
		// Mask 0x70 accepts categories 4 to 6, so every symbol category also passes
		// isSpaceCategory.
		return ((1<<getCategory(chr)) & 0x70) != 0;
	}

	public static boolean isCategoryIn (byte category) {
		// Mask 0x452 has bits 1, 4, 6 and 10 set, so only those four categories return true.
		return ((1<<category) & 0x452) != 0;
	}


	public static byte getCategory (short pChr) {
		return (byte) (charInfo[pChr] & MASK_CATEGORY);
	}

	public static boolean isInRange (short pChr) {
		return (pChr >= 0) && (pChr < charInfo.length);
	}

	public static boolean isSpecialChar (short pChr) {
		return (charInfo[pChr] & FLAG_SPECIAL) != 0;
	}

	public static boolean isInSet (byte set, byte chr) {
		// The int mask is widened to long with sign extension. For a negative mask, any chr from
		// 32 to 63 therefore tests true; for a non-negative mask it tests false.
		return (setMasks[set] & (1L << chr)) != 0;
	}

	public static boolean isInTable (boolean lazyStage, byte pState,
			byte input) {
		if (!lazyStage) {
			// Column 0 holds the mask for the non-lazy stage and column 1 the mask for the lazy
			// stage. The same int-to-long widening as in isInSet applies.
			return (transitionTable[pState][0] & (1L << input)) != 0;
		} else {
			return (transitionTable[pState][1] & (1L << input)) != 0;
		}
	}


	/**
	 * A value of 0x65 would split into category 5 (0x65 & 0x1F) with FLAG_LETTER and
	 * FLAG_PUNCTUATION set.
	 */
	private static final int MASK_CATEGORY = 0x000001F;
	private static final int FLAG_LETTER = 0x0000020;
	private static final int FLAG_PUNCTUATION = 0x0000040;
	private static final int FLAG_SPECIAL = 0x0000100;
	private static final int FLAG_MARKER = 0x0000080;


	public static final int[][] transitionTable = {
		{0, 1}, {0, 56839}, {0, 4}, {261879, 261879}, {261655, 261655}, {261687, 261687},
		{261751, 261751}, {0, 261751}, {0, 0}, {0, 261639}, {261639, 261639}, {0, 261639}, {0, 4103}, {0, 261879},
		{0, 32768}, {0, 32768}, {56839, 56839}, {0, 131072}
	};

	public static final int[] setMasks = {
		-38257, -38257, 131076, -38257, 261767, 16, 32, 96, -38257, 1024, -38257, -34161,
		-38257, -38257, 32768, 32768, -38257, 0
	};

	/**
	 * Indexed by character code; its length is the bound that isInRange checks.
	 */
	public static final short[] charInfo = {
		0, 40, 35, 162, 162, 291, 35, 33, 33, 33, 33, 33, 33, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 97, 160, 162, 33, 97, 48, 32, 43, 43, 108, 41, 106, 106, 39,
		101, 100, 100, 32, 49, 162, 0, 0, 0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0, 162, 34, 256, 34, 162, 256, 0, 256,
		256, 102, 102, 102, 34, 162, 32, 32, 35, 45, 174, 174, 46, 47, 111, 46, 430, 0, 0, 0, 256, 256, 0, 0, 256,
		256, 256, 256, 256, 0, 0, 256, 0, 256, 0, 0, 0, 0, 0, 256, 256, 0, 0, 305, 256, 256, 49, 49, 0, 162, 99, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 32, 256, 32, 0, 0, 99, 256, 0, 288, 288, 0, 162, 256, 256, 0, 256, 0
	};
}
