/*
 * Base class for readers that holds the device set by setDevice and the orientation flag, which
 * subclasses read when sizing pages and drawing. getMaxLocation is built on the subclass's
 * position methods, and the margin, table-scroll and refresh hooks default to doing nothing.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.structs.Link2;

import java.util.ArrayList;

public abstract class ReaderBase implements ReaderView
{
    private Surface environmentRef;
    protected ReaderPageBase context;
    protected boolean isLandscape;
    protected ArrayList<Link2> annotationList;
    
    public ReaderBase() {
        this.environmentRef = null;
        this.context = null;
        this.isLandscape = false;
        this.annotationList = null;
    }
    
    @Override
    public void setDevice(final ReaderPageBase device) {
        // Subclasses dereference this device when sizing and drawing, so it must be set before
        // those calls.
        this.context = device;
    }
    
    /**
     * Converts the maximum position through getLocationForPosition, so a maximum of 600 gives
     * (400 + 100) / 100 = 5.
     */
    @Override
    public int getMaxLocation() {
        return this.getLocationForPosition(this.getMaxPosition());
    }
    
    @Override
    public void applyMargins() {
    }
    
    /**
     * By default no table can scroll.
     */
    @Override
    public boolean canScrollTable(final boolean left) {
        return false;
    }
    
    @Override
    public void scrollTable(final boolean left) {
    }
    
    @Override
    public void refresh() {
    }

}
