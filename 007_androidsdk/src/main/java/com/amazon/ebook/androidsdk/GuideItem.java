package com.amazon.ebook.androidsdk;

/**
 * One entry of a book's guide: its type (such as "toc"), title and target resource.
 */
public interface GuideItem {

    String getTitle();

    String getType();

    /**
     * A resource id, in the form ContentProvider.getResource and getPositionForResource take.
     */
    String getResourceId();
}
