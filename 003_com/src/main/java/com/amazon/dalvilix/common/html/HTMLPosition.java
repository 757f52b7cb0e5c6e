/*
 * Pairs a book position with its user location and end location, on top of the position,
 * lastPosition, level, userLocation and isStart fields it fills in from UserLocation. Instances
 * come from fromLocation, which queries an HTMLBook, or from create, which HTMLBook.getEndPosition
 * uses. Equality, hashing and ordering use the position-related fields, while format renders the
 * stored location.
 */
package com.amazon.dalvilix.common.html;

import com.amazon.dalvilix.common.content.PositionFormat;
import com.amazon.dalvilix.common.content.UserLocation;
import com.amazon.dalvilix.common.utils.logging.Logger2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

public class HTMLPosition extends UserLocation {
    private int location;
    private int endLocation;
    /**
     * Loaded from a resource bundle when the class is initialised, so a missing bundle or key
     * makes the class unusable.
     */
    private static final NumberFormat LOCATION_FORMAT =
            (NumberFormat) ResourceBundle.getBundle("com.amazon.ebook.booklet.reader.resources.LocationDisplayResources")
                    .getObject("location.number.format");
    private static final Logger2 LOG = Logger2.getLogger("HTMLPosition");
    /**
     * The argument is used as a book position: it is stored as the position and converted to a
     * location. The end position comes from book.getEndPosition, which must return an HTMLPosition
     * for the cast to succeed.
     */
    public static HTMLPosition fromLocation(int userLocation, HTMLBook book) {
        if (book == null) {
            throw new IllegalArgumentException("no book, so you can't retrieve a position object");
        }
        int location = (int) book.getLocationForPosition(userLocation);
        int endPosition = ((HTMLPosition) book.getEndPosition()).getPosition();
        int endLocation = (int) book.getLocationForPosition(endPosition);
        int level = 1;
        int lastUserLocation = book.isLocked() ? book.getNoValue() : -1;
        return new HTMLPosition(userLocation, endPosition, level, lastUserLocation, false, location, endLocation);
    }

    static HTMLPosition create(int position, int lastPosition, int level, boolean isStart,
            int location, int endLocation) {
        return new HTMLPosition(position, lastPosition, level, isStart, location, endLocation);
    }

    protected HTMLPosition(int position, int lastPosition, int level, boolean isStart,
            int location, int endLocation) {
        this(position, lastPosition, level, -1, isStart, location, endLocation);
    }

    protected HTMLPosition(int position, int lastPosition, int level, int lastUserLocation,
            boolean isStart, int location, int endLocation) {
        this.position = position;
        this.lastPosition = lastPosition;
        this.level = level;
        this.userLocation = lastUserLocation;
        this.isStart = isStart;
        this.location = location;
        this.endLocation = endLocation;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HTMLPosition) {
            return sameAs((HTMLPosition) obj);
        } else {
            return false;
        }
    }

    public boolean sameAs(HTMLPosition position) {
        // location and endLocation are not compared, so two instances with matching position
        // fields are equal even when their stored locations differ; hashCode returns the position
        // alone, which stays consistent with this.
        return ((this.position == position.position) && (lastPosition == position.lastPosition)
                && (level == position.level) && (isStart == position.isStart));
    }

    @Override
    public int hashCode() {
        return this.position;
    }

    @Override
    public String toString() {
        return "HTMLPosition: " + Integer.toString(this.position);
    }

    @Override
    public int compareTo(Object obj) {
        if (obj instanceof HTMLPosition) {
            HTMLPosition pos = (HTMLPosition) obj;
            return comparePosition(pos);
        }
        return 0;

    }

    public int comparePosition(HTMLPosition pos){
        // Returns the difference of the positions: 120 against 100 gives 20, so this one sorts
        // after the other. compareTo returns 0 for any argument that is not an HTMLPosition.
        return position - pos.position;
    }

    @Override
    public String format(PositionFormat format) {
        // LOCATION_SCALED multiplies the location by 100 before formatting, so 37 is formatted as
        // 3700. PERCENT prints the raw location with two decimals, giving 37.00. Any other format
        // yields null.
        if (format == PositionFormat.LOCATION) {
            return LOCATION_FORMAT.format((long) (this.location));
        } else if (format == PositionFormat.LOCATION_SCALED) {
            return LOCATION_FORMAT.format((long) (this.location * 100));
        } else if (format == PositionFormat.PERCENT) {
            double percentage = this.location;
            return ((new DecimalFormat("#0.00")).format(percentage));
        }
        return null;
    }
    // getters and setters

    /**
     * Returns the position
     *
     * @return the position
     */
    public int getPosition() {
        return this.position;
    }
}
