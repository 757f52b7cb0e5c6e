package com.amazon.dalvilix.common.content;

import java.io.Serializable;

/**
 * Position with four integer parts. The textual form is left to subclasses through format.
 */
public abstract class UserLocation implements Serializable, Comparable {

    protected boolean enabled;

    protected int first;

    protected int second;

    protected int third;

    protected int fourth;

    @Override
    public String toString() {
        return "UserLocation long format: " + this.format( PositionFormat.LONG_FORMAT );
    }

    public Integer getFirst() {
        return new Integer( this.first );
    }

    abstract public String format( PositionFormat format );

    @Override
    abstract public boolean equals( Object object );
}
