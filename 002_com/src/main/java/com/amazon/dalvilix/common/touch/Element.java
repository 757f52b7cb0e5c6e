package com.amazon.dalvilix.common.touch;

import com.dalvilix.amazon.system.drawing.Rectangle;

import java.util.List;

/**
 * Represents an element on the layout engine
 */
public abstract class Element
{

    public static final String NO_TEXT_REPRESENTED = "NO_TEXT_REPRESENTED";

    public static final int DIRECTION_LEFT_TO_RIGHT = 1;
    public static final int DIRECTION_RIGHT_TO_LEFT = 2;
    public static final int DIRECTION_TOP_TO_BOTTOM = 3;
    public static final int DIRECTION_BOTTOM_TO_TOP = 4;

    public static final int DIRECTION_NONE = 0;

    /**
     * The starting location of this element of the book
     */
    protected final Location startPosition;

    /**
     * The end location of this element of the book
     */
    protected final Location endPosition;

    /**
     * Display metrics of the element
     */
    protected final DisplayInfo elementMetrics;

    /**
     * Links in this element; may be null
     */
    protected final List links;
    /**
     * Defaults to false until setTextType is called.
     */
    private boolean isText;
    private boolean isTable = false;
    /**
     * List of Note subscribers associated with this text block
     */
    private List subscribedNotes = null;

    /**
     * Returns the flag whether this is a table element
     * @return flag
     */
    public boolean isTable()
    {
        return isTable;
    }

    /**
     * Sets the table flag
     * @param isTable flag
     */
    public void setTable(boolean isTable)
    {
        this.isTable = isTable;
    }

    /**
     * Creates a new element
     * @param start the start position of the element
     * @param end the end position of the element
     * @param metrics display metrics of the element
     * @param links links in this element
     */
    protected Element(final Location start, final Location end, final DisplayInfo metrics, final List links)
    {
        this.startPosition = start;
        this.endPosition = end;
        this.elementMetrics = metrics;
        this.links = links;
    }

    /**
     * @return the metrics associated with this element
     */
    public DisplayInfo getElementMetrics()
    {
        return this.elementMetrics;
    }

    /**
     * @return text content of this element
     */
    public abstract String getWord();

    /**
     * @return the location pointing to start of this element of book
     */
    public Location getStartPosition()
    {
        return this.startPosition;
    }

    /**
     * @return the location pointing to end of this element of book
     */
    public Location getEndPosition()
    {
        return this.endPosition;
    }

    /**
     * @return true if element contains hyperlinks
     */
    public boolean hasLinks()
    {
        // Null and empty link lists both report false.
        if (links != null)
        {
            return links.size() > 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * @return the list of links in this element
     */
    public List getLinks()
    {
        return links;
    }

    /**
     * Sets whether this element is text
     * @param isText flag
     */
    public void setTextType(boolean isText)
    {
        this.isText = isText;
    }

    /**
     * Checks whether this element is text
     * @return  boolean value
     */
    public boolean isText()
    {
        return this.isText;
    }

    /**
     * Test if there is any note subscribers
     * @return  boolean
     */
    public boolean hasSubscribedNotes()
    {
        // A null or empty notes list both count as no subscribers.
        return subscribedNotes != null && subscribedNotes.size() > 0;
    }

    /**
     * Set Note subscribers
     * @param notes List
     */
    public void setSubscribedNotes(final List notes)
    {
        subscribedNotes = notes;
    }

    /**
     * Return the collection of Notes
     * @return List
     */
    public List getSubscribedNotes()
    {
        return subscribedNotes;
    }

    /**
     * Overridden by subclasses that have bounds
     * @return int
     */
    public int getBoundsCount()
    {
        // The base element has no bounds. HitTester then never finds it, and its union bounds stay
        // null.
        return 0;
    }

    /**
     * Overridden by subclasses that have bounds
     * @param ix int
     * @return  Rectangle
     */
    public Rectangle getTouchBounds(final int ix)
    {
        return null;
    }

    /**
     * Overridden by subclasses that have bounds
     * @param ix  int
     * @return  Rectangle
     */
    public Rectangle getBounds(final int ix)
    {
        return null;
    }
}
