package com.zalratec.core;

import com.zalratec.book.BookReader;
import com.zalratec.core.layout.LayoutEngine;

public class ReaderContext {
	
	private LayoutEngine layout = null;
	private ElementCache elementCache = null;
	private BookReader reader = null;
	
	//singleton instance
	private static ReaderContext instance;

	/**
	 * This is lazily created and unsynchronized, so two threads calling it first could each build
	 * an instance.
	 */
	public static ReaderContext getInstance() {
		if ( instance == null ) {
			instance = new ReaderContext();
		}
		return instance;
	}

	public LayoutEngine getLayout() {
		return layout;
	}
}
