package com.amazon.epub.reader.kindlegen;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Localized bundles provides a wrapper for ResourceBundle classes
 * that allows for correct handing of character encoding withing
 * string resources.
 *
 */
public class LocalizedBundles {

    /**
     * Create a new  {@link ResourceBundle} for the base name and the default locale,
     * wrapping property bundles.
     *
     * @param baseName base name of the bundle, this is part of the filename used to find the bundle
     * @return a ResourceBundle for the base name and the default locale
     */
    public static ResourceBundle getBundle(String baseName) {
    	// Uses the default locale; any lookup failure from ResourceBundle propagates to the
    	// caller.
    	return wrapBundle(ResourceBundle.getBundle(baseName));
    }

    /**
     * Create a new  {@link ResourceBundle} for the base name and locale,
     * wrapping property bundles.
     *
     * @param baseName base name of the bundle, part of the filename used to find the bundle
     * @param locale the locale for which a resource bundle is desired
     * @return a ResourceBundle for the base name and locale
     * @throws NullPointerException if <code>baseName</code> or <code>locale</code> is <code>null</code>
     */
    final public static ResourceBundle getBundle(String baseName, Locale locale) {
    	return wrapBundle(ResourceBundle.getBundle(baseName, locale));
    }

    /**
     * Wraps property resource bundles; other bundles are returned unchanged.
     * @param bundle
     * @return the wrapped property resource bundle, or the bundle itself
     */
    private static ResourceBundle wrapBundle(ResourceBundle bundle) {
    	// Bundles that are not property bundles, such as class-based ones, are returned as is.
    	if(!(bundle instanceof PropertyResourceBundle)) {
    		return bundle;
    	}

    	// A new wrapper is created on every call; the lookups through it are handled by
    	// PropertyBundleWrapper.
    	return new PropertyBundleWrapper((PropertyResourceBundle)bundle);
    }
}
