package com.amazon.epub.reader.book;

import com.amazon.epub.reader.swt.SWTReader;

import org.eclipse.swt.widgets.Shell;

/**
 * Creates implementations of Viewer.
 *
 */
public class ViewerFactory {

	/**
	 * Creates a Viewer for the given shell and reader.
	 * @param parent The parent shell.
	 * @param reader The Reader instance to which the created viewer will belong.
	 * @return A new Viewer.
	 */
	public static Viewer create(Shell parent, SWTReader reader) {
		// Every viewer created here is an EmptyViewer, whatever shell or reader is passed.
		return new EmptyViewer(parent, reader);
	}
}
