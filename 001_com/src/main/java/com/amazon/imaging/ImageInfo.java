/*
 * Read-only view of a decoded image's size and its animated, progressive and complete state.
 */
package com.amazon.imaging;

public interface ImageInfo {
    int getWidth();

    int getHeight();

    boolean isAnimated();

    boolean isProgressive();

    boolean isComplete() throws OutOfMemoryError;
}
