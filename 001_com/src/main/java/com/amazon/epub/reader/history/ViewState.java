/*
 * Base history entry pairing the StateHolder that can restore it with an Indexer key. Two entries
 * are equal only when they are of the exact same class and share the same holder object.
 */
package com.amazon.epub.reader.history;

import com.dalvilix.layout.Indexer;

/**
 *
 * Each ViewState is generated on library node expand, search etc<br/>
 * 
 */
public abstract class ViewState implements Restorable{

    final StateHolder holder;
    final Indexer key;

    public ViewState(StateHolder holder, Indexer key) {
        this.holder = holder;
        this.key = key;
    }

    public StateHolder getHolder(){
        return holder;
    }


    @Override
    public boolean equals(Object obj) {

        if ( obj == null ) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }

        ViewState viewState = (ViewState) obj;

        if (this.holder != viewState.getHolder()) {
            return false;
        }

        if (key != null && !key.equals(viewState.key)) {
            return false;
        }

        // Reaching true here requires the very same key object, or both keys null.
        if (key == viewState.key) {
            return true;
        }

        return false;
    }
}
