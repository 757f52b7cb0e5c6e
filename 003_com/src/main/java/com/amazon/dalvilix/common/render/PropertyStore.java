/*
 * String settings store keyed by name, where each read passes a default value.
 */
package com.amazon.dalvilix.common.render;

public interface PropertyStore {
    public void putValue(String key, String value);

    public String getValue(String key, String defaultValue);
}
