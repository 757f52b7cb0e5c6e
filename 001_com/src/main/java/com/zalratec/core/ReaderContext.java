/*
 * Lazily creates one shared ReaderContext on the first getInstance call and exposes its
 * table-renderer layout; the instance holds renderer, element cache and book reader references.
 */
package com.zalratec.core;

import com.amazon.dalvilix.common.reader.BookReader;
import com.dalvilix.layout.HtmlTableRenderer;

public class ReaderContext {
	
	private HtmlTableRenderer layout = null;
	private ElementCache elementCache = null;
	private BookReader reader = null;
	
	//singleton instance
	private static ReaderContext instance;

	public static ReaderContext getInstance() {
		if ( instance == null ) {
			instance = new ReaderContext();
		}
		return instance;
	}

	public HtmlTableRenderer getLayout() {
		return layout;
	}
}
