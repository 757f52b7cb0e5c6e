package com.amazon.ebook.androidsdk;

/**
 * A console logger implementation for the logging level functionality. Lets you
 * set the cut off level and any message at or above that level will get
 * logged.
 * 
 */
public class StdLogger implements ILogger {
	private int level;

	public StdLogger() {
		level = 3;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void logMessage(String message, int level) {
		// Only messages whose level is at least the cut-off are printed, so the default of 3
		// prints errors and above.
		if (level >= this.level) {
			switch (level) {
			case 0:
				System.out.println("[DEBUG] " + message + "\n");
				break;
			case 1:
				System.out.println("[INFO] " + message + "\n");
				break;
			case 2:
				System.out.println("[WARNING] " + message + "\n");
				break;
			case 3:
				System.out.println("[ERROR] " + message + "\n");
				break;
			// Levels outside 0 to 3 are still printed, under a generic tag, if they pass the
			// cut-off.
			default:
				System.out.println("[DEFAULT] " + message + "\n");
				break;
			}
		}
	}
}
