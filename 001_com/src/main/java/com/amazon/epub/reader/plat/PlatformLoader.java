/*
 * Holds the single platform object, chosen from the os.name system property, and the auto-updater.
 * init must run first, because getPlatform returns null until it does.
 */
package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.search.SearchIndexer;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.plat.unsupported.UnsupportedPlatform;
import com.amazon.epub.reader.plat.win.PlatformWindows;
import com.amazon.util.FileUtils;

import java.util.Properties;

public class PlatformLoader {

	private static PlatformBase platform;
	private static AutoUpdater startupListener;

	public static void init(String[] args){
		// Matches substrings of the lowercased name in this order: "windows", "linux", "mac os x".
		// Linux gets the unsupported-platform class, and any other name throws.
		String osName = System.getProperty("os.name").toLowerCase();
		Properties props = FileUtils.loadProperties("config.properties");
		// Fails before any platform is built.
		if (props == null) {
			throw new IllegalStateException("could not load config.properties file");
		}
		if (osName.indexOf("windows") >= 0){
			platform = new PlatformWindows(args, props);
		}
		else if (osName.indexOf("linux")>= 0){
			platform = new UnsupportedPlatform(args, props);
		}
		else if (osName.indexOf("mac os x") >= 0){
			platform = new MacPlatform(args, props);
		}
		else{
			throw new IllegalArgumentException("Unrecognized platform - " + osName);
		}
	}

	public static void start(){
		startupListener = new AutoUpdater();
		FileUtils.startDaemonThread(startupListener);
		SearchIndexer.clearStaleCaches();
	}

	public static PlatformBase getPlatform(){
		return platform;
	}
}
