package com.amazon.dalvilix.common.touch.html;

import com.amazon.dalvilix.common.touch.Location;
import com.amazon.dalvilix.common.touch.UserLocationFormat;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

/**
 * The {@link Location} for HTML books.
 * <p>
 * 
 * @see Location
 */
public class HtmlPosition extends Location
{
    /**
     * The user location of the position, the number that format displays.
     */
    private int location;
    /**
     * Stored but never read.
     */
    private int userLocation;// unused

    /**
     * The {@link NumberFormat} to use to display locations.
     * 
     */
    private static final NumberFormat numberFormat = (NumberFormat)ResourceBundle.getBundle(
            "com.amazon.ebook.booklet.reader.resources.LocationDisplayResources").getObject("location.number.format");

    /**
     * Default logger for the class.
     */
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLPosition");

    /**
     * Manufacturing method
     * 
     * @param position
     *            the position in position units
     * @param book
     *            the book for this location.
     * @return the position object for the given position
     */
    public static HtmlPosition fromPosition(int position, HtmlBook book)
    {
        if (book == null)
        {
            throw new IllegalArgumentException("no book, so you can't retrieve a position object");
        }
        int userLocation = (int)book.getUserLocationForPosition(position);
        // Cast is sound because getEndPosition always builds an HtmlPosition.
        int endPosition = ((HtmlPosition)book.getEndPosition()).getPosition();

        int lastUserLocation = (int)book.getUserLocationForPosition(endPosition);
        int page = 1;
        int length = -1;
        // Ebook-only books take the reserved value, which is always -1, so length stays -1 in
        // every case.
        if (book.isEbookOnly())
        {
            length = book.getReservedValue();
        }
        return new HtmlPosition(position, endPosition, page, length, false, userLocation, lastUserLocation);
    }

    /**
     * Creates an HTMLLocation.
     * 
     * @param position
     *            position of the location in the book.
     * @param page
     *            page of the location in the book
     * @param characterOffset
     *            character offset from the top of the page
     * @param exactMatch
     *            should exact match be used (or up to a normalization)
     * @param aLocation
     *            a location which is comparable between book objects.
     * @return HTMLLocation based on the parameters
     */
    static HtmlPosition create(int position, int page, int characterOffset, boolean exactMatch, int aLocation,
            int aUserLocation)
    {
        return new HtmlPosition(position, page, characterOffset, exactMatch, aLocation, aUserLocation);
    }

    /**
     * Class constructor
     * 
     * @param position
     *            position of the location in the book.
     * @param page
     *            page of the location in the book
     * @param characterOffset
     *            character offset from the top of the page
     * @param exactMatch
     *            should exact match be used (or up to a normalization)
     * @param aLocation
     *            a location which is comparable between book objects.
     * @param aUserLocation
     */
    protected HtmlPosition(int position, int page, int characterOffset, boolean exactMatch, int aLocation,
            int aUserLocation)
    {
        this(position, page, characterOffset, -1, exactMatch, aLocation, aUserLocation);
    }

    /**
     * Class constructor
     * 
     * @param position
     *            position of the location in the book.
     * @param page
     *            page of the location in the book
     * @param characterOffset
     *            character offset from the top of the page
     * @param length
     *            length offset if one is desired.
     * @param exactMatch
     *            should exact match be used (or up to a normalization)
     * @param aLocation
     *            a location which is comparable between book objects.
     * @param aUserLocation
     */
    protected HtmlPosition(int position, int page, int characterOffset, int length, boolean exactMatch, int aLocation,
            int aUserLocation)
    {
        this.value = position;
        this.page = page;
        this.offset = characterOffset;
        this.length = length;
        this.exact = exactMatch;
        this.location = aLocation;
        this.userLocation = aUserLocation;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof HtmlPosition)
        {
            return isSamePosition((HtmlPosition)obj);
        }
        else
        {
            return false;
        }
    }

    /**
     * True if value, page, offset and exact flag are equal.
     */
    public boolean isSamePosition(HtmlPosition aPosition)
    {
        // location, length and userLocation are ignored, so positions differing only in those are
        // equal.
        return (this.value == aPosition.value) && (this.page == aPosition.page)
                && (this.offset == aPosition.offset) && (this.exact == aPosition.exact);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Consistent with equals, which always requires equal values.
        return this.value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "HTMLPosition: " + Integer.toString(this.value);
    }

    public int compareTo(Object other)
    {
        if (other instanceof HtmlPosition)
        {
            // Subtraction may overflow for values far apart in sign, giving the wrong order.
            return distanceTo((HtmlPosition)other);
        }
        else
        {
            // not a position: treated as equal
            return 0;
        }
    }

    /**
     * Returns the difference between this position value and the given one.
     */
    public int distanceTo(HtmlPosition aLocation)
    {
        return this.value - aLocation.value;
    }

    @Override
    public String format(UserLocationFormat formatType)
    {
        if (formatType == UserLocationFormat.SHORT_FORMAT)
        {
            return numberFormat.format(this.location);
        }
        else if (formatType == UserLocationFormat.NORMALIZED_FORMAT)
        {
            // The number is multiplied by 100, e.g. 7 is shown as the format of 700.
            return numberFormat.format(this.location * 100);
        }
        else if (formatType == UserLocationFormat.FRACTIONAL_FORMAT)
        {
            // Always two decimals, e.g. 12 gives "12.00".
            return new DecimalFormat("#0.00").format((double)this.location);
        }
        else
        {
            // STRING_FORMAT and unknown formats give null.
            return null;
        }
    }

    /**
     * Accessor for position value
     * 
     * @return position value
     */
    public int getPosition()
    {
        return this.value;
    }

}
