/*
 * Keeps a bounded list of byte-array snapshots. record() has the StateWriter write into an
 * in-memory stream, appends the bytes and then notifies every registered HistoryListener; clear()
 * empties the list and notifies too. head marks the next free slot and size the number stored, and
 * the code keeps the two equal.
 */
package com.dalvilix.history;

import com.dalvilix.common.util.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Bounded history of serialized byte[] states. The {@link StateWriter}
 * serializes the current state; listeners are notified on every change.
 */
public class History implements HistoryRecorder {
    private final StateWriter writer;
    private final Vector listeners = new Vector(1);
    private Object[] states;
    private int head;
    private int size;

    /**
     * A size of 0 makes record() only notify listeners. A negative size throws
     * NegativeArraySizeException here.
     */
    public History(StateWriter writer, int size) {
        this.writer = writer;
        states = new Object[size];
        clear();
    }

    /** Registers a listener notified on every record and clear. */
    public void addListener(HistoryListener listener) {
        listeners.addElement(listener);
    }

    private byte[] serialize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writer.write(bos);
        } catch (IOException e) {
            Log.log(8, "IOException in addHistoryState/updateCurrentState --> not historized", e);
            // The state is dropped because push ignores null, yet record() still notifies
            // listeners.
            return null;
        }
        return bos.toByteArray();
    }

    /** Serializes the current state and adds it to the history. */
    public void record() {
        push(serialize());
        notifyListeners();
    }

    /** Clear the whole history. */
    public void clear() {
        for (int i = 0; i < size; i++) {
            states[i] = null;
        }
        size = 0;
        head = 0;
        notifyListeners();
    }

    private void push(byte[] state) {
        if (state == null) {
            Log.log(8, "An History Element must not be null --> not added");
            return;
        }
        if (states.length <= 0) {
            return;
        }
        states[head] = state;
        head++;
        // On reaching the end, entries shift left one place and the oldest is dropped, so at most
        // states.length - 1 are kept. With capacity 3, the third record leaves the second and
        // third states at indexes 0 and 1.
        if (head >= states.length) {
            Log.log(4, "history too small and full (" + states.length + ") --> first element lost");
            System.arraycopy(states, 1, states, 0, states.length - 1);
            head--;
        }
        for (int i = head; i < size; i++) {
            states[i] = null;
        }
        size = head;
    }

    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            ((HistoryListener) listeners.elementAt(i)).onChanged();
        }
    }
}
