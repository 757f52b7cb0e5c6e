/*
 * Holds one link's target string, its line number, whole-line flag, image flag and link type, all
 * set once in the constructor and read through getters. Equality and hashing depend only on the
 * target string, so links with the same target match in hash-based collections whatever their
 * line, flags or type.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.ImageAware;

/**
 * Represents a link object.
 *
 */
public class HTMLLinkObject implements ImageAware
{
    private final String objectValue;

    private final int lineNumber;

    private final boolean spanEntireLine;

    private boolean isImage;

    private int linkType;

    /**
     * Values meant for linkType; the constructor does not check that the given type is one of
     * these.
     */
    public static final int CONTENT_LINK = 1;
    public static final int RESOURCE_LINK = 2;
    public static final int EXTERNAL_LINK = 3;

    HTMLLinkObject(String linkObjectValue
            , int line, boolean spanEntireLine, boolean isImage, int linkType) 
    {
        this.objectValue = linkObjectValue;
        this.lineNumber = line;
        this.spanEntireLine = spanEntireLine;
        this.isImage = isImage;
        this.linkType = linkType;
    }

    public String getLinkObjectValue()
    {
        return objectValue;
    }


    public int getLineNumber()
    {
        return lineNumber;
    }

   

    public boolean spansEntireLine()
    {
        return spanEntireLine;
    }


    /**
     * Compares target strings by content, so two links with equal but distinct
     * strings are equal. hashCode is overridden to match.
     */
    @Override
    public boolean equals( Object obj)
    {
        if(obj instanceof HTMLLinkObject) {
            String other = ((HTMLLinkObject)obj).objectValue;
            // Two null targets are equal, and a null target never equals a non-null one.
            return this.objectValue == null ? other == null : this.objectValue.equals(other);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return objectValue == null ? 0 : objectValue.hashCode();
    }


    public boolean isImage()
    {
        return isImage;
    }


    public int getLinkType()
    {
        return linkType;
    }

    /**
     * Returns true for every link, whatever its type.
     */
    public boolean doesItChangeCurrentUserLocation()
    {
        return true;
    }
}
