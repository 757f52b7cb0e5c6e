package com.amazon.epub.reader.history;

/**
 * Sub interface(Marker) for interfaces that can serve as Restorables<br/>
 * Restorables can be used for history implementations that don't need to worry about internal details of states<br/>
 *
 */
public interface Restorable {

    /**
     * @return holder, who can restore the object
     */
    public StateHolder getHolder();
}
