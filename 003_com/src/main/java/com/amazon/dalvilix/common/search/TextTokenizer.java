/*
 * Normalizes query text for the search. Punctuation is stripped, characters are classified, and
 * the rest is split into whitespace-separated words as char arrays.
 */
package com.amazon.dalvilix.common.search;

import java.util.ArrayList;
import java.util.List;

final class TextTokenizer {

	/*
	 * Removes punctuation characters; returns the input itself when there is none.
	 */
	static String stripPunctuation(String s) {
		// Stays null until the first punctuation char is found; at that point the text before it
		// is copied. For example, "ab,c" copies "ab" at index 2 and then appends 'c', giving
		// "abc".
		StringBuffer result = null;
		int i;

		for (i = 0; i < s.length(); i++) {
			if (isPunctuation(s.charAt(i))) {
				if (result == null) {
					result = new StringBuffer(s.substring(0, i));
				}
			} else if (result != null) {
				result.append(s.charAt(i));
			}
		}

		if (result == null) {
			return s;
		} else {
			return result.toString();
		}
	}

	/**
	 * Covers the printable ASCII chars that are not letters or digits, plus 123–159 and 161–191.
	 * Space (32) and 160 are excluded, so both survive stripping for splitWords to split on.
	 */
	static boolean isPunctuation(char ch) {
		return (ch >= 33 && ch <= 47) || (ch >= 58 && ch <= 64) || (ch >= 91 && ch <= 96)
				|| (ch >= 123 && ch <= 159) || (ch >= 161 && ch <= 191);
	}

	/**
	 * Runs of whitespace count as one separator. For example, "a  b" adds "a" at the first space,
	 * skips the second, and adds "b" after the loop. An empty or all-space string gives an empty
	 * list.
	 */
	static List<char[]> splitWords(String str) { 
		str = str.trim();
		List<char[]> result = new ArrayList<char[]>(5);
		int beforePrevSpace = 0;
		boolean prevWasSpace = false;
		for (int i = 0; i < str.length(); i++) {
			if (isWhitespace(str.charAt(i))) {
				if (!prevWasSpace) {
					prevWasSpace = true;
					result.add(str.substring(beforePrevSpace, i).toCharArray());
				}
				beforePrevSpace = i + 1;
			} else {
				prevWasSpace = false;
			}
		}

		if (beforePrevSpace < str.length()) {
			result.add(str.substring(beforePrevSpace).toCharArray());
		}

		return result;
	}

	/**
	 * Also counts the no-break space 0xA0 as a word separator.
	 */
	static boolean isWhitespace(char ch) {
		switch (ch) {
		case 0x0A:
		case 0x0C:
		case 0x0D:
		case 0x20:
		case 0x09:
		case 0xA0:
			return true;
		default:
			return false;
		}
	}
}
