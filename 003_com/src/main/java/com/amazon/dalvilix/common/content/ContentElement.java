package com.amazon.dalvilix.common.content;

import com.dalvilix.amazon.system.drawing.Rectangle;

import java.util.List;

/**
 * Base for one laid-out piece of book content, spanning startPosition to endPosition with its
 * frame metrics and optional links. Subclasses that have on-screen boxes override the bounds
 * methods.
 */
public abstract class ContentElement {

    private boolean isText;
    private boolean isTable = false;

    public boolean isTable() {
        return isTable;
    }

    public void setTable(boolean isTable) {
        this.isTable = isTable;
    }

    /** this is the default variable if no text is represented */
    public static final String NO_TEXT_REPRESENTED = "NO_TEXT_REPRESENTED";

    final protected UserLocation startPosition;
    final protected UserLocation endPosition;

    /**
     * May be null; hasLinks treats null and empty alike.
     */
    final protected List links;
    /** Direction values */
    public static final int DIRECTION_LEFT_TO_RIGHT = 1;
    public static final int DIRECTION_RIGHT_TO_LEFT = 2;
    public static final int DIRECTION_TOP_TO_BOTTOM = 3;
    public static final int DIRECTION_BOTTOM_TO_TOP = 4;
    /**
     * DIRECTION_NONE is 0, so an int field left at its default reads as no direction.
     */
    public static final int DIRECTION_NONE = 0;
    final protected Frame elementMetrics;
    /**
     * Null until setSubscribedNotes is called; hasSubscribedNotes reports false for null or empty.
     */
    private List subscribedNotes;

    // constructor
    protected ContentElement(UserLocation startPosition, UserLocation endPosition,
                             Frame elementMetrics, List links) {
        this.subscribedNotes = null;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.elementMetrics = elementMetrics;
        this.links = links;
    }

    /**
     * Get the metrics of the element
     * @return the element metrics
     */
    public Frame getElementMetrics() {
        return elementMetrics;
    }

    /**
     * Get element text
     * @return the element text
     */
    public abstract String getWord();


    /**
     * gets start position
     * @return start position
     */
    public UserLocation getStartPosition() {
        return startPosition;
    }

    /**
     * gets end position
     * @return end position
     */
    public UserLocation getEndPosition() {
        return endPosition;
    }

    /**
     * Does the element have links?
     * @return true iff the element has at least one link
     */
    public boolean hasLinks() {
        boolean returnValue = false;

        if(links != null) {
            returnValue = (links.size() > 0);
        }

        return returnValue;
    }

    /**
     * Return list of links
     * @return Collection of Link objects
     */
    public List getLinks() {
        return links;
    }

    /**
     * Accessor method for setting if this is simply text
     *
     * @param isText
     *            - boolean to determine if text or not
     */
    public void setTextType(boolean isText) {
        this.isText = isText;
    }

    /**
     * Accessor method for returning if this is simply text
     *
     * @return boolean to determine if this is simply text
     */
    public boolean isText() {
        return isText;
    }

    /**
     * Determines whether there are subscribed notes.
     *
     * @return true if has sub notes.
     */
    public boolean hasSubscribedNotes() {
        // Guards against both an unset list and an empty one.
        if (subscribedNotes != null && subscribedNotes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Accessor method for setting the subscribed notes
     *
     * @param subscribedNotes
     *            - list of notes
     */
    public void setSubscribedNotes(List subscribedNotes) {
        this.subscribedNotes = subscribedNotes;
    }

    /**
     * Accessor returning the subscribed notes
     *
     * @return subscribed notes
     */
    public List getSubscribedNotes() {
        return subscribedNotes;
    }

    /**
     * Count of bounding boxes that can be obtained through getBounds.
     * @return Default count of bounding boxes is 0. The sub classes should override it to modify the count.
     */
    public int getBoundsCount() {
        // Callers should loop index 0 to getBoundsCount() - 1 over getBounds and getTouchBounds;
        // with the default of 0 they never call them.
        return 0;
    }

    /**
     * Get the touch bounding box at <i>pos</i> index for this element.
     * @param pos Index of the bounds that needs to be found.
     * @return Reference to the requested bounding box. Null by default.
     */
    public Rectangle getTouchBounds(int pos) {
        // Touch bounds may differ from drawn bounds; subclasses decide, and this base gives none.
        return null;
    }

    /**
     * Get bounds of this element at the particular index.
     * @param index The index of the requested bounds.
     * @return The bounds of this element. Null by default.
     */
    public Rectangle getBounds(int index) {
        return null;
    }
}
