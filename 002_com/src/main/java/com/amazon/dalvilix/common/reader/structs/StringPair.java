/*
 * A mutable pair of strings with public key and value fields.
 */
package com.amazon.dalvilix.common.reader.structs;

public class StringPair
{
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
