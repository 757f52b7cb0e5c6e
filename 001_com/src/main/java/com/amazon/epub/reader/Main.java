/*
 * Program entry point that installs AppLogger as the log handler, then initialises and starts the
 * platform through PlatformLoader and begins reading. Any Throwable from those steps is logged
 * with its full stack trace, and an error dialog is shown only if a platform had already been
 * obtained.
 */
package com.amazon.epub.reader;

import com.dalvilix.common.util.logging.Log;
import com.amazon.epub.reader.plat.PlatformBase;
import com.amazon.epub.reader.plat.PlatformLoader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class Main {   
    
    private static final String LOG_DIR = ".kindle"; 

	public static void main(String[] args) {	    
		Logger logger = Logger.getLogger(Main.class.getName());
		Log.setLevel(12);
		Log.setLogger(new AppLogger());

		// Stays null until getPlatform returns, so a failure inside init or start is only logged
		// and no dialog is attempted.
		PlatformBase platform = null;
		try {
			PlatformLoader.init(args);
			PlatformLoader.start();
			platform = PlatformLoader.getPlatform();
			platform.startReading();

		} catch (Throwable ex) {
			logger.severe("Crash:" + ex.getMessage());
			StringWriter stWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stWriter));
			logger.severe("Previewer crashed with exception\n" + stWriter.toString());
			if (platform != null){
				platform.showErrorMessage("The Kindle Previewer encoutered an unexpected error and must close.", "Internal Error");
			}
		}
	}
	
}
