package com.amazon.dalvilix.common.reader.structs;

/**
 * Pair of strings with public fields.
 */
public class StringPair {

    public String first;
    public String second;

    /**
     * Both values are stored as given, and null is accepted.
     */
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
