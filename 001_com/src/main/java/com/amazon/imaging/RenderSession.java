/*
 * Session from ImageDecoderFactory.createSession, exposing a Canvas2 to draw on and a release
 * call.
 */
package com.amazon.imaging;

public interface RenderSession {
    public Canvas2 getCanvas();
    public void release();
}
