package com.amazon.dalvilix.common.touch;

/**
 * Locatable interface mark something as having a position in a book and a label
 */
public interface Locatable {
    /**
     * @return location of this item within book
     */
    Location getLocation();

    /**
     * @return label for this item
     */
    String getLabel();
}
