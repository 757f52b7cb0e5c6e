/*
 * Drawing target exposing a Canvas2; Canvas2.drawSurface draws one onto another.
 */
package com.dalvilix.amazon.system.drawing;

public interface Surface {

    
    public Canvas2 getCanvas();
    public void flush();
}
