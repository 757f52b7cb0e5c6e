/*
 * Supplies the FontFactory base with SWT-backed fonts, creating a new SwtFont on the stored
 * display for each loadFontEngine call.
 */
package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.dalvilix.common.font.FontFactory;
import com.amazon.dalvilix.common.reader.ReaderPageBase;

import org.eclipse.swt.widgets.Display;

/**
 * Generate an SWTLib font.
 */
public class SwtFontFactory extends FontFactory {
    private Display display;

    public SwtFontFactory(Display display, ReaderPageBase readerPageBase) {
        super( readerPageBase);
        this.display = display;
    }

    /**
     * Nothing is cached here; each call allocates a new SWT Font.
     */
    @Override
    public AbstractFont loadFontEngine(String fontName, int size, boolean bold, boolean italic) {
        return new SwtFont(display, fontName, size, bold, italic);
    }
}
