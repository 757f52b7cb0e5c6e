/*
 * Carries a link's target string, its ordinal, and flags for line spanning, image and link type
 * (content, resource or external). It exposes these to hit testing as an ImageElement. Equality
 * and hashing depend only on the target string.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.booklet.reader.hittest.ImageElement;

public class HTMLLinkObject implements ImageElement {
    private final String objectValue;

    // This number indicates the order in which the line appears in the
    // text
    private final int lineNumber;

    private final boolean spanEntireLine;

    private boolean isImage;
    
    private int linkType;
    
    /**
     * Values for linkType. HTMLJSONPageElementReader creates its links as EXTERNAL_LINK.
     */
    public static final int CONTENT_LINK = 1;
    
    public static final int RESOURCE_LINK = 2;
    
    public static final int EXTERNAL_LINK = 3;

    HTMLLinkObject(String _linkObjectString,int _lineNumber, boolean _spanEntireLine,boolean _isImage,int _linkType) {
        objectValue = _linkObjectString;
        lineNumber = _lineNumber;
        spanEntireLine = _spanEntireLine;
        isImage = _isImage;
        linkType = _linkType;
    }

    public String getLinkObjectValue() {
        return objectValue;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean spansEntireLine() {
        return spanEntireLine;
    }

    /**
     * Compares link values by string content; hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object _obj) {
        // Links with the same target but different line numbers, types or flags are equal. Two
        // null targets also count as equal.
        if (_obj instanceof HTMLLinkObject) {
            String other = ((HTMLLinkObject) _obj).objectValue;
            return this.objectValue == null ? other == null : this.objectValue.equals(other);
        }

        return false;
    }

    /**
     * Uses only the target, matching equals, so equal links hash alike. A null target hashes to 0.
     */
    @Override
    public int hashCode() {
        return objectValue == null ? 0 : objectValue.hashCode();
    }

    public boolean isImage() {
        return isImage;
    }
    
    public int getLinkType() {
        return linkType;
    }

    /**
     * Fixed at true for every link.
     */
    public boolean doesItChangeCurrentUserLocation() {
        return true;
    }

}
