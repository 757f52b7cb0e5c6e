package com.amazon.dalvilix.common.touch;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic item list.
 */
public class ItemList {
    /**
     * The list is raw and not copied; getItem casts each entry to Element, so anything else stored
     * here fails there.
     */
    protected final List items;

    public static ItemList newList() {
        return new ItemList();
    }

    protected ItemList() {
        this(new ArrayList());
    }

    protected ItemList(List items) {
        this.items = items;
    }

    /**
     * Returns number of items in list.
     * 
     * @return Number of items in list.
     */
    public int size() {
        return this.items.size();
    }

    /**
     * Returns item with a given index or null if there is no item with a given index.
     * 
     * @param index
     *            index.
     * @return Item.
     */
    public Element getItem(int index) {
        // Negative or too-large indexes yield null rather than an IndexOutOfBoundsException.
        return (index < items.size() && index >= 0)
                ? (Element) this.items.get(index)
                : null;
    }

    /**
     * Adds item to a list.
     * 
     * @param item
     *            Item.
     */
    public boolean add(Element item) {
        return items.add(item);
    }
}
