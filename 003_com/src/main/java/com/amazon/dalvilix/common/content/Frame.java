/*
 * Holds a frame's index and its public area rectangle, which starts empty at the origin; create is
 * the public factory.
 */
package com.amazon.dalvilix.common.content;

import com.dalvilix.amazon.system.drawing.Rectangle;

public class Frame {

    public static Frame create() {
        return new Frame();
    }

    protected int index;

    public Rectangle area = new Rectangle( 0, 0, 0, 0 );

    protected Frame() {
        // Do nothing
    }

    public void setIndex( final int index ) {
        this.index = index;
    }
}
