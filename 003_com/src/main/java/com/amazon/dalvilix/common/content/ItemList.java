/*
 * Keeps an ordered list of content elements in a raw List that subclasses may supply; the default
 * is an ArrayList.
 */
package com.amazon.dalvilix.common.content;

import java.util.ArrayList;
import java.util.List;

public class ItemList {

    public static ItemList create() {
        return new ItemList();
    }

    protected final List items;

    protected ItemList( final List delegate ) {
        items = delegate;
    }

    protected ItemList() {
        this( new ArrayList() );
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null rather than throwing for an index below zero or at or past size, for example
     * index 3 in a list of 3.
     */
    public ContentElement getItem( final int index ) {
        ContentElement item = null;

        if ( ( index < items.size() ) && ( index >= 0 ) ) {
            item = (ContentElement)items.get( index );
        }

        return item;
    }

    public boolean addItem( final ContentElement item ) {
        return items.add( item );
    }

}
