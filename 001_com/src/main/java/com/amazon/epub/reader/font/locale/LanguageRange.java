/*
 * Picks, from a set of known language tags, the one that best fits a requested comma-separated
 * list of tags, falling back to a fixed string when nothing fits. Known tags are kept in reverse
 * lexicographic order so that a longer tag is tried before its own prefix, and requested tags are
 * first normalized by dropping wildcard components.
 */
package com.amazon.epub.reader.font.locale;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/* 
* This class matches language tags, which may contain wildcards,
* against a set of ranges.
*/
public class LanguageRange {
	private String fallback;
	private Set ranges;

	public LanguageRange(String range) {
		this(range, "");
	}
	
	public LanguageRange(String range, String fallback) {
		if (range == null) 
			range = "";
		
		this.ranges = parseRanges(range);
		if (fallback == null) 
			fallback = "";
		
		this.fallback = fallback;
	}
	
	public void addRange(String range) {
		if (range == null || range.length() == 0)
			return;
		
		if (ranges.contains(range))
			return;
		
		ranges.add(range);
	}
	
	/**
	 * The first of the given comma-separated ranges that matches wins, taken in the caller's
	 * order. Otherwise the fallback is returned.
	 */
	public String match(String range) {
		if (range == null || range.length() == 0) { 
			return fallback;
		}
		
		if (range.equals("*")) {
			return fallback;
		}
		
		StringTokenizer j = new StringTokenizer(range, ",");
		while (j.hasMoreTokens()) 
		{
			String m = 
				matchRange(normalizeRange(j.nextToken().trim()));
			if (m != null) 
				return m;
		}
		
		return fallback;
	}
	
	private String matchRange(String range) {
		if (range == null || range.length() == 0) { 
			return null;
		}

		if (range.equals("*"))
		    return null;
		
		Iterator rit = ranges.iterator();
		range = range.trim();
		while (rit.hasNext()) {
			String actual = (String)rit.next();
			
			// An exact match, ignoring case, returns the requested spelling rather than the stored
			// one.
			if (range.equalsIgnoreCase(actual))
				return range;
			
			String lcRange = range.toLowerCase(Locale.US),
				lcActual = actual.toLowerCase(Locale.US);
			
			// A stored tag matches as a prefix only at a subtag boundary: for "en-US-boston" and
			// stored "en-us", the lowercase form starts with "en-us" and char 5 is '-', so "en-us"
			// is returned, whereas stored "e" fails because char 1 is 'n'.
			if (lcRange.startsWith(lcActual) &&
			        actual.length() <= range.length()  &&
			        range.charAt(actual.length()) == '-')
			{
				    return actual;
				}
		}
		
		return null;
	}

	private String normalizeRange(String range) {
		if (range == null || range.length() == 0) {
			return "";
		}
		
		// For example "en-*-us" becomes "en-us", "en-*" becomes "en", and any range starting with
		// '*' becomes "*", which matchRange then never matches.
		int asterisk = range.indexOf('*');
		
		if (asterisk < 0) {
			return range;
		} else if (asterisk == 0) {
			// normalize to a single wildcard
			return "*";
		} else { 
			// range contains an embedded '*' component
			StringBuffer sb = new StringBuffer();
			StringTokenizer tkn = new StringTokenizer(range, "-");
			int count = 0;
			while (tkn.hasMoreTokens()) {
				String token = tkn.nextToken();
				if (!token.equals("*")) { 
					sb.append('-').append(token);
					count++;
				}
			}
			if (count > 0) {
				return sb.substring(1);
			} else {
				return "";
			}
		}
	}
	
	private Set parseRanges(String range) {
		// Reversing the natural order makes "en-us" iterate before "en", so matchRange returns the
		// most specific stored prefix.
		SortedSet s = new TreeSet(new Comparator() {
			public int compare(Object a, Object b) {
				return ((String)a).compareTo(((String)b)) * -1;
			}
		});
		
		StringTokenizer tkn = new StringTokenizer(range, ",");
		while (tkn.hasMoreElements()) {
			s.add(((String)tkn.nextElement()).trim());	
		}
		return s;
	}
}
