package com.amazon.dalvilix.common.content;

import java.io.Serializable;

/**
 * Position with four integer parts. The textual form is left to subclasses through format.
 */
public abstract class UserLocation implements Serializable, Comparable {

    protected boolean isStart;

    protected int position;

    protected int lastPosition;

    protected int level;

    protected int userLocation;

    @Override
    public String toString() {
        return "UserLocation long format: " + this.format( PositionFormat.LONG_FORMAT );
    }

    public Integer getFirst() {
        return new Integer( this.position );
    }

    abstract public String format( PositionFormat format );

    @Override
    abstract public boolean equals( Object object );
}
