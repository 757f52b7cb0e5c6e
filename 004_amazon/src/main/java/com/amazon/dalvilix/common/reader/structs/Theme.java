package com.amazon.dalvilix.common.reader.structs;

/**
 * Holds the theme of the book and its details like
 * name of the theme, background color, text color, etc.
 */
public class Theme {

	private String name;
	private RgbColor background;
	private RgbColor text;
	private RgbColor link; 

	/**
	 * These shared instances are public and not final, so reassigning one changes it for every
	 * caller.
	 */
	public static Theme normalTheme = new Theme("Normal", new RgbColor(255, 255, 255),
			new RgbColor(0, 0, 0), new RgbColor(0, 0, 255));
	public static Theme nightTheme = new Theme("Night", new RgbColor(0, 0, 0),
			new RgbColor(255, 255, 255), new RgbColor(0, 0, 255));
	/**
	 * Sepia uses background (251, 240, 217) and text (95, 75, 50), and shares the blue link colour
	 * with the other themes.
	 */
	public static Theme sepiaTheme = new Theme("Sepia", new RgbColor(251, 240, 217),
			new RgbColor(95, 75, 50), new RgbColor(0, 0, 255));

	public Theme(String name, RgbColor background, RgbColor text, RgbColor link) {
		this.name = name;
		this.background = background;
		this.text = text;
		this.link = link;
	}

	/*
	 * Getter methods
	 */
	public String getName() {
		return this.name;
	}

	public RgbColor getBackground() {
		return this.background;
	}

	public RgbColor getText() {
		return this.text;
	}

	public RgbColor getLink() {
		return this.link;
	}

}
