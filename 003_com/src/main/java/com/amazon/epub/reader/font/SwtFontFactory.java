package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.dalvilix.common.font.FontFactory;
import com.amazon.dalvilix.common.reader.ReaderLayout;

import org.eclipse.swt.widgets.Display;

/**
 * Simple class for creating AbstractFont with a particular SWT font type.
 *
 */
public class SwtFontFactory extends FontFactory {

    private Display display;

	/**
	 * Constructs a new SwtFontFactory
	 *
	 * @param display
	 *            display the fonts are created on
	 * @param readerLayout
	 *            reader layout passed to the base class
	 */
	public SwtFontFactory(Display display, ReaderLayout readerLayout) {
		super(readerLayout);
		this.display = display;
	}

	@Override
	public AbstractFont createFont(String name, int size, boolean bold,
			boolean italic) {
		// Each call builds a new SwtFont and SWT Font on the stored display; nothing here caches
		// or disposes them.
		return new SwtFont(display, name, size, bold, italic);
	}

}
