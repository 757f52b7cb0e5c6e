package com.amazon.dalvilix.common.model;

import java.io.Serializable;

/**
 * Base class for user locations, described by four ordered components
 * and an approximation flag.
 */
public abstract class UserLocation implements Serializable,  Comparable {
    /**
     * The four components run from primary to quaternary in order of significance.
     */
    protected int primary;
    protected int secondary;
    protected int tertiary;
    protected int quaternary;

    protected boolean isApproximate;

    /**
     * Returns location in the target format
     * @param targetFormat
     * @return
     */
    public abstract String format(UserLocationFormat targetFormat);

    /**
     * @param other
     * @return whether the other object is equal to this object
     */
    @Override
    public abstract boolean equals(Object other);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Always uses NORMALIZED_FORMAT, whatever format the location came from.
        return "UserLocation long format: " + format(UserLocationFormat.NORMALIZED_FORMAT);
    };
}
