package com.amazon.epub.reader.book;

import com.amazon.epub.reader.swt.SWTReader;

import org.eclipse.swt.widgets.Shell;

/**
 * Implementation of Viewer with no content.
 *
 */
public class EmptyViewer implements Viewer {

	/**
	 * Constructor.
	 * @param parent The parent shell.
	 * @param reader The Reader instance to which the created viewer will belong.
	 */
	EmptyViewer(Shell parent, SWTReader reader){
		
	}
	
	@Override
	public Titled getTitleProvider() {
		// Callers get no title source from this viewer and must handle null.
		return null;
	}

	@Override
	public void close() {
		
	}
}
