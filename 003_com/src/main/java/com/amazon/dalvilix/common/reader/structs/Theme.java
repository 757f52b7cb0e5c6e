/*
 * Bundles a named colour scheme of background, foreground and accent RgbColor values, with three
 * predefined schemes created once at class load.
 */
package com.amazon.dalvilix.common.reader.structs;

public class Theme {

    private String name;
    private RgbColor background;
    private RgbColor foreground;
    private RgbColor accent;

    /**
     * Arguments run name, background, foreground, accent: NORMAL is (255,255,255) background with
     * (0,0,0) text, NIGHT swaps those two, and SEPIA keeps NORMAL's accent.
     */
    public static Theme NORMAL = new Theme("Normal", new RgbColor(255, 255,
            255), new RgbColor(0, 0, 0), new RgbColor(0, 0x55, 0xaa));
    public static Theme NIGHT = new Theme("Night", new RgbColor(0, 0, 0),
            new RgbColor(255, 255, 255), new RgbColor(0x8f, 0xc0, 0xe9));
    public static Theme SEPIA = new Theme("Sepia", new RgbColor(251, 240, 217),
            new RgbColor(90, 65, 41), new RgbColor(0, 0x55, 0xaa));

    public Theme(String name, RgbColor background, RgbColor foreground,
            RgbColor accent) {
        this.name = name;
        this.background = background;
        this.foreground = foreground;
        this.accent = accent;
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
