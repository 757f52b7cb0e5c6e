/*
 * Writes the current state into a stream, and History stores those bytes as one snapshot.
 */
package com.dalvilix.history;

import java.io.IOException;
import java.io.OutputStream;

public interface StateWriter {
    void write(OutputStream out) throws IOException;
}
