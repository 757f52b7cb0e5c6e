/*
 * Holds a named set of background, foreground and accent colors and provides three shared static
 * themes; the fields are set only in the constructor and read through getters.
 */
package com.amazon.dalvilix.common.reader.structs;

public class ColorTheme {
    private String name;
    private RgbColor background;
    private RgbColor foreground;
    private RgbColor accent;

    /**
     * Every caller shares these static instances; Normal pairs background (255,255,255) with
     * foreground (0,0,0), and Night swaps the two.
     */
    public static ColorTheme NORMAL = new ColorTheme("Normal", new RgbColor(255,255,255), new
            RgbColor(0,0,0), new RgbColor(0,85,170));
    public static ColorTheme NIGHT = new ColorTheme("Night", new RgbColor(0,0,0), new RgbColor
            (255,255,255), new RgbColor(143,192,233));
    public static ColorTheme SEPIA = new ColorTheme("Sepia", new RgbColor(251,240,217), new
            RgbColor(90,65,41), new RgbColor(0,85,170));

    public ColorTheme(String name, RgbColor bg, RgbColor fg, RgbColor acc) {
        this.name = name;
        this.background = bg;
        this.foreground = fg;
        this.accent = acc;
    }

    public String getName() {
        return name;
    }

    public RgbColor getBackground() {
        return background;
    }

    public RgbColor getForeground() {
        return foreground;
    }

    public RgbColor getAccent() {
        return accent;
    }
}
