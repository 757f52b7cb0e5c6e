package com.amazon.epub.reader.font.locale;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

// Contains some library functions for dealing with language identification
// tags and the Locale class.
public class LocaleTags {

   	/**
   	 * Order matches the LanguageSubtag constants, so an index here lines up with a subtag type
   	 * number only with an offset of one.
   	 */
   	private static final String[] subtagTypes = {
   		"grandfathered", "language", "extlang", "script", "region", "variant"
	};
	
	private static final List   grandfatheredTags;
	private static LanguageRange languageRanges;
	
	// Builds a cache of currently known Locales mapped
	// by language tag. This makes the language tag-based
	// lookups much faster.
	private static Hashtable localeByTag = new Hashtable();
	
	// grandfathered tags
	protected static final String[] irregularTags = {
		"en-gb-oed", 	// for 'english, great britain, oxford english dictionary'
		"i-ami", 		// ami
		"i-bnn", 		// bunun
		"i-default",	// default locale
		"i-enochian", 	// enochian
		"i-hak",		// hakka
		"i-klingon",	// klingon
		"i-lux", 		// luxembourgeois
		"i-mingo", 		// mingo
		"i-navajo", 	// navajo
		"i-pwn", 		// paiwan
		"i-tao", 		// tao
		"i-tay", 		// tayal
		"i-tsu", 		// tsou
		"sgn-be-fr",	// belgian french sign language
		"sgn-be-nl", 	// belgian dutch sign language
		"sgn-ch-de", 	// swiss sign language
	};
	
	static {
		// Filled from irregularTags in the same order.
		grandfatheredTags = new ArrayList();
		for (int j = 0; j < irregularTags.length; j++) {
			grandfatheredTags.add(irregularTags[j]);
		}
		
		// The catch-all range "" plus an entry for "" in localeByTag mean an unmatched tag
		// resolves to a Locale with an empty language, which toLocale then rebuilds from subtags.
		languageRanges = new LanguageRange("");
		localeByTag.put("", new Locale("", ""));
		Locale[] locales = Locale.getAvailableLocales();
		for (int j = 0; j < locales.length; j++) {
			// Tags are built by toLanguageTag, so a variant is stored after "-x-" in lower case,
			// for example "en-US-x-posix".
			String tag = toLanguageTag(locales[j]);
			languageRanges.addRange(tag);
			localeByTag.put(tag, locales[j]);
		}
	}
	
	/**
	 * ASCII letters only: 'a'..'z' and 'A'..'Z'. Non-ASCII letters are rejected.
	 */
	private static boolean isAlpha(char c) {
		return (c > '`' && c < '{') || 
				(c > '@' && c < '[');
	}
	
	/**
	 * Covers '0'..'?', so ':', ';', '<', '=', '>' and '?' also pass as digits.
	 */
	private static boolean isDigit(char c) {
		return (c > '/' && c < '@');
	}
	
	private static boolean isAlphanumeric(char c) {
		return isAlpha(c) || isDigit(c);
	}
	
	// Parses tag into subtags. A subtag that doesn't fit the expected
	// type is tried against the later types; if none fits, null is
	// returned.
	private static LanguageSubtag[] parseSubtags(String tag) {
		if (tag == null || tag.length() == 0) {
			return null;
		}
		
		// Empty pieces from "--" or a leading or trailing '-' are skipped by StringTokenizer, so
		// "en--US" parses like "en-US".
		StringTokenizer tok = new StringTokenizer(tag, "-");
		LanguageSubtag[] subtags = 
				new LanguageSubtag[tok.countTokens()];
		
		// The expected type starts at LANGUAGE and only moves forward. It stops at VARIANT, so
		// repeated variants are accepted.
		int subtagType = LanguageSubtag.LANGUAGE,
			index = 0;

		boolean inExtension = false;
		
		while (tok.hasMoreTokens()) {
			String subtag = tok.nextToken();
			int length = subtag.length();
			
			// After "x", every later subtag is checked as X_PRIVATE, which accepts any content of
			// length 8 or less, including a single character.
			if (length == 1 && 
				subtag.equalsIgnoreCase("x")) 
			{
				subtagType = LanguageSubtag.X_PRIVATE;
				subtags[index] = 
						new LanguageSubtag(subtagType, subtag);
				inExtension = true;
				index++;
			} else if (length == 1 && index > 0 && !inExtension &&
						isAlphanumeric(subtag.charAt(0)))
			{
				// The expected type becomes EXTENSION. Later subtags are therefore checked as
				// extension content, which needs at least two characters.
				subtagType = LanguageSubtag.EXTENSION;
				subtags[index] = 
						new LanguageSubtag(subtagType, subtag);
				index++;				
			} else if (isValidSubtag(subtagType, subtag)) {
				subtags[index] = 
						new LanguageSubtag(subtagType, subtag);
				index++;
				if (subtagType < LanguageSubtag.VARIANT) {
					subtagType++;
				}
			} else if (index == 0) {
				// return null on errors in language
				return null;
			} else {
				// try a later subtag type that matches
				boolean matchFound = false;
				// Looks only forward from the expected type, so a subtag can never be parsed as an
				// earlier type.
				for (int j = subtagType; j <= LanguageSubtag.VARIANT; j++) {
					if (isValidSubtag(j, subtag)) {
						matchFound = true;
						subtagType = j;
						subtags[index] = 
								new LanguageSubtag(subtagType, subtag);
						index++;
						if (subtagType < LanguageSubtag.VARIANT) {
							subtagType++;
						}
						break;
					}
				}
				if (matchFound == false) {
					// no subtags found that match
					return null;
				}
			}
		}
		// No empty slots are left, because every path that does not store a subtag returns null.
		return subtags;
	}
	
	private static boolean isValidSubtag(int subtagType, String subtag) {
		if (subtag == null) return false;
		
		int length = subtag.length();		
		// Only X_PRIVATE subtags may be a single character. Every type allows at most 8
		// characters.
		if (length < 2 && subtagType != LanguageSubtag.X_PRIVATE) {
			return false;
		} else if (length > 8) {
			return false;
		}
		
		// Digits are allowed only for REGION and later types. A digit in a language, extlang or
		// script subtag makes it invalid.
		boolean maybeNumeric = subtagType > LanguageSubtag.SCRIPT;
		String lcSubtag = subtag.toLowerCase(Locale.US);
		boolean firstCharIsDigit = false, isNumeric = false, 
				hasAlphas = false;
		
		for (int j = 0; j < length; j++) {
			char c = lcSubtag.charAt(j);
			if (isAlpha(c)) {
				hasAlphas = true;
			} else if (isDigit(c) && maybeNumeric) {
				if (j == 0) firstCharIsDigit = true;
				isNumeric = true;
			} else {
				return false;
			}
		}
		
		switch (subtagType) {
		case LanguageSubtag.LANGUAGE: 
			// language info
			// must be alpha only, at most 8 chars
			// (both checked above)
			return true;

		case LanguageSubtag.EXTENDED_LANGUAGE:
			// extended language info
			// must be alpha
			// must be exactly 3 chars
			if (length == 3)
				return true;
			else
				return false;

		case LanguageSubtag.SCRIPT:
			if (length == 4) 
				return true;
			else 
				return false;
			
		// For example "US" and "419" pass, but "1A" and "A12" fail.
		case LanguageSubtag.REGION: 
			// region info
			// either exactly 2 alpha chars
			// or exactly 3 chars starting with a digit
			
			if ((firstCharIsDigit && length == 3 && 
					hasAlphas == false) || 
				(length == 2 && isNumeric == false))
			{
				return true;
			} else {
				return false;
			}
			
		// For example "1996" passes while "abcd" needs a fifth character, as in "posix".
		case LanguageSubtag.VARIANT: 
			// variant subtag
			// at least 4 chars if starting with a digit,
			// at least 5 chars otherwise

			if (firstCharIsDigit && length < 4 ) {
				return false;
			} else if (firstCharIsDigit == false && length < 5) {
				return false;
			} else {
				return true;
			}
						
		case LanguageSubtag.EXTENSION:
			if (length > 1)
				return true;
			else
				return false;
			
		case LanguageSubtag.X_PRIVATE:
			return true;
			
		default:
			return false;
		}
	}
	
	// Returns true if the given subtag is present in tag, false otherwise
	// Type can be one of LanguageSubtag.LANGUAGE, LanguageSubtag.EXTENDED_LANGUAGE,
	// LanguageSubtag.SCRIPT, LanguageSubtag.REGION, LanguageSubtag.VARIANT, 
	// LanguageSubtag.EXTENSION, LanguageSubtag.X_PRIVATE
	public static boolean containsSubtag(int type, String tag) {
		// Because parseSubtags only moves types forward, the search can stop at the first subtag
		// whose type is past the one wanted.
		LanguageSubtag[] subtags = parseSubtags(tag);
		if (subtags == null) return false;
		
		for (int j = 0; j < subtags.length; j++) {
			if (subtags[j].type == type) {
				return true;
			} else if (subtags[j].type > type) {
				return false;
			}
		}
		return false;
	}
		
	// Gets the string value of the given subtag, or an empty string if
	// undefined or invalid
	public static String getSubtag(int type, String tag) {
		// Returns the first match only, so with several variants only the first one is returned.
		LanguageSubtag[] subtags = parseSubtags(tag);
		if (subtags == null) return "";
		
		for (int j = 0; j < subtags.length; j++) {
			if (subtags[j].type == type) {
				return subtags[j].value;
			} else if (subtags[j].type > type) {
				return "";
			}
		}
		return "";
	}
	
	// Generates a Locale object based on a language tag. If no known
	// Locale matches, one is built from the tag's subtags.
	public static Locale toLocale(String tag) {
		// The empty tag gives the root Locale without going through the range table.
		if (tag == null || tag.length() == 0) {
			return new Locale("", "");
		}
		
		// match returns the longest known prefix. For example, "en-US-foo" can resolve to the
		// cached "en-US" Locale, and the extra subtags are dropped.
		Locale locale = (Locale)localeByTag.get(languageRanges.match(tag));

		// A null result or the root entry means no known Locale matched, so one is built from the
		// parsed subtags.
		if (locale == null || locale.getLanguage().equals("")) {
			String language = getSubtag(LanguageSubtag.LANGUAGE, tag);
			String country = getSubtag(LanguageSubtag.REGION, tag);
			
			String variant = "";
			boolean containsVariant = containsSubtag(
					LanguageSubtag.VARIANT, tag);
			if (containsVariant) {
				variant = getSubtag(LanguageSubtag.VARIANT, tag);	
			} else {
				// With no variant present, the private-use subtag is used instead. This reverses
				// toLanguageTag's "-x-variant" form.
				LanguageSubtag[] subtags = parseSubtags(tag);
				for (int j = 0; subtags != null && j + 1 < subtags.length; j++) {
					if (subtags[j].type == LanguageSubtag.X_PRIVATE) {
						variant = subtags[j + 1].value;
						break;
					}
				}
			}

			// The variant is upper-cased, while toLanguageTag lower-cases it, so a round trip does
			// not preserve its case.
			locale = new Locale(language, country, 
					variant.toUpperCase(Locale.US));
		}
		
		return locale;
	}
	
	/**
	 * Produces language[-COUNTRY][-x-variant]. A Locale with only a country gives a tag that
	 * starts with '-'.
	 */
	public static String toLanguageTag(Locale locale) {
		if (locale == null) return "";
		
		StringBuffer buf = new StringBuffer();
		buf.append(locale.getLanguage());

		if (locale.getCountry().length() > 0) 
			buf.append('-').append(locale.getCountry());
			
		if (locale.getVariant().length() > 0)
			buf.append("-x-").append(locale.getVariant().toLowerCase(Locale.US));
			
		return buf.toString();
	}
	
	// returns the current language tag of the system. 
	// Uses Locale.getDefault internally.
	public static String currentLanguageTag() {
		return toLanguageTag(Locale.getDefault());
	}

	// Maps locale ids (lcid) to language tags, loaded lazily
	// from the LcidMappings bundle.
	private static Hashtable lcidToTag;
	
	public static String getTagForLcid(int lcid) {
		if (lcid < 0) return "";
		
		// Lazy initialization is not synchronized, so two threads may both build the map.
		if (lcidToTag == null) {
			initLcidMap();
		}
		
		Integer key = new Integer(lcid);
		if (lcidToTag.containsKey(key)) {
			return (String)lcidToTag.get(key);
		}
				
		return "";
	}
	
	private static void initLcidMap() {
		lcidToTag = new Hashtable();
		
		String bundleName = "com.amazon.epub.reader.font.resources." +
			"LcidMappings";
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
		
		for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements(); ) {
			String lang = (String)keys.nextElement();
			String value = bundle.getString(lang);
			
			// Integer.decode accepts "0x" hexadecimal, '#' and octal forms. A malformed value
			// throws NumberFormatException out of getTagForLcid.
			int lcid = Integer.decode(value).intValue();
			lcidToTag.put(new Integer(lcid), lang);
			
			// The low byte is the primary language id. The first tag seen for it also registers
			// the bare language, for example 0x0409 also maps 0x09.
			if (lcidToTag.containsKey(new Integer(lcid & 0x00ff)) == false) {
				String primaryLang = LocaleTags.getSubtag(LanguageSubtag.LANGUAGE, 
						lang);
				if (primaryLang != null) {
					lcidToTag.put(new Integer(lcid & 0x00ff), primaryLang);
				}
			}
		}
	}
}
