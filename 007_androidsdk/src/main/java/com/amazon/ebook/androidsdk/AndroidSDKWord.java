package com.amazon.ebook.androidsdk;

/**
 * <p>
 * Represents a searchable unit. Enables retrieval of position mapping and individual words.
 */
class AndroidSDKWord
    implements Word {
    
    /**
     * Native word iteration writes content, position and endPosition directly, so these field
     * names are fixed.
     */
    public String get() { return content; }

    public long getPosition() {
        return position;
    }

    /**
     * @return the end position of this word
     */
    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Holds only Java values, so there is nothing to release.
     */
    public void dispose() {}

    private String content; 
    private long position;
    private long endPosition;
}
