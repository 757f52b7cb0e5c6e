package com.amazon.dalvilix.common.model;

/**
 * Location providers provide read locations.
 */
public interface LocationProvider {
    /**
     * Returns the name associated with this item.
     * @return the name
     */
    String getName();

    /**
     * Returns the location for this item.
     * @return the reading location
     */
    UserLocation getLocation();
}
