package com.amazon.epub.reader.kindlegen;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A property bundle as LocalizedBundles hands it out. The property files are UTF-8, which
 * PropertyResourceBundle already decodes as such, so the values are passed on as read; keys
 * of the parent bundles are found as well.
 */
class PropertyBundleWrapper extends ResourceBundle {

    private final PropertyResourceBundle bundle;

    PropertyBundleWrapper(PropertyResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected Object handleGetObject(String key) {
        // Without the containsKey test, getObject would throw MissingResourceException for a
        // missing key. Returning null lets ResourceBundle go on to the parent bundles.
        return bundle.containsKey(key) ? bundle.getObject(key) : null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return bundle.getKeys();
    }
}
