package com.amazon.dalvilix.common.reader.structs;

/**
 * A color of a color theme, as red, green and blue values from 0 to 255.
 */
public class RgbColor {
    /**
     * The values are kept as given; no check holds them to 0 to 255.
     */
    private final int red;
    private final int green;
    private final int blue;

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
