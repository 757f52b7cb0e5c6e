package com.amazon.dalvilix.common.touch;

/**
 * Formats for user locations.
 * <ul>
 * <li>{@link #SHORT_FORMAT}</li>
 * <li>{@link #FRACTIONAL_FORMAT}</li>
 * <li>{@link #NORMALIZED_FORMAT}</li>
 * <li>{@link #STRING_FORMAT}</li>
 * </ul>
 */
public class UserLocationFormat
{
    /**
     * Short format (location number).
     */
    public static final UserLocationFormat SHORT_FORMAT = new UserLocationFormat("short format");

    /**
     * General format (decimal fraction).
     */
    public static final UserLocationFormat FRACTIONAL_FORMAT = new UserLocationFormat("fractional format");

    /**
     * Normalized format.
     */
    public static final UserLocationFormat NORMALIZED_FORMAT = new UserLocationFormat("normalized format");

    /**
     * String format.
     */
    public static final UserLocationFormat STRING_FORMAT = new UserLocationFormat("string format");

    /**
     * A string describing of the format.
     */
    private final String description;

    /**
     * Constructor.
     *
     * @param description
     *            Description.
     */
    private UserLocationFormat(String description)
    {
        // Instances are only the four constants, so formats are compared by identity, as format
        // does.
        this.description = description;
    }

    /**
     * Returns string describing this location format.
     *
     * @return String describing this location format.
     */
    public String toString()
    {
        // The text is for display and logging; callers match formats by reference, never by this
        // string.
        return "UserLocationFormat: " + this.description;
    }
}
