package com.amazon.epub.reader.compile;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads resource bundles for the reader. Bundles created from {@link java.util.PropertyResourceBundle} are wrapped.
 */
public class ResourceBundles {

    /**
     * Get a new resource bundle for the given name in the current locale.
     * 
     * @param baseName
     *            Base name of the bundle, i.e. MyMessages for MyMessages.properties
     * @return An initialized resource bundle.
     * @see ResourceBundle#getBundle(String)
     */
    public static ResourceBundle getBundle(String baseName) {
        return wrap(ResourceBundle.getBundle(baseName));
    }

    /**
     * Get a new resource bundle for the given name and given specific locale.
     * 
     * @param baseName
     *            Base name of the bundle, i.e. MyMessages for MyMessages.properties
     * @param locale
     *            Locale to use.
     * @return An initialized resource bundle.
     * @see ResourceBundle#getBundle(String, Locale)
     */
    public static final ResourceBundle getBundle(String baseName, Locale locale) {
        return wrap(ResourceBundle.getBundle(baseName, locale));
    }

    /**
     * Wrap a {@link java.util.PropertyResourceBundle} in a {@link ChannelSpecificResourceBundle}. If the given bundle
     * is not a {@link java.util.PropertyResourceBundle}, it is not wrapped.
     * 
     * @param bundle
     *            Bundle to wrap.
     * @return The wrapping bundle, or the given bundle if it was not wrapped.
     */
    private static ResourceBundle wrap(ResourceBundle bundle) {
        // ResourceBundle.getBundle can also return a ListResourceBundle, which is passed through
        // unwrapped.
        if (!(bundle instanceof PropertyResourceBundle)) {
            return bundle;
        }
        PropertyResourceBundle prb = (PropertyResourceBundle) bundle;
        return new ChannelSpecificResourceBundle(prb);
    }

}
