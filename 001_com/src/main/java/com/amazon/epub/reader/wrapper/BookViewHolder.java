/*
 * Keeps one shared pair of book views for the whole process: a native-backed one and an
 * engine-backed one, both built by initialize from the same host, fonts, decoder, settings and
 * listener. openBookViews opens the same book in both views. getView hands out one of them by
 * device profile, and switchView copies the reading position from one to the other when the
 * profile moves between the two groups. reset releases both views and clears the pair, so
 * initialize must run again before either view exists.
 */
package com.amazon.epub.reader.wrapper;

import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.api.BookSource;
import com.zalratec.core.layout.LayoutListener;
import com.zalratec.core.media.MediaHost;
import com.amazon.imaging.Document;
import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.book.settings.ReaderSettings;
import com.amazon.epub.reader.view.DeviceProfile;
import com.amazon.epub.reader.view.PageCanvas;

import org.eclipse.swt.widgets.Shell;

public class BookViewHolder {
	
	private BookViewManager bookViewManager = null;
	private BookViewManager_Iphone iphoneBookView = null;
	private boolean initialized;
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final BookViewHolder instance = new BookViewHolder();
	private BookViewHolder()
	{
		this.bookViewManager = null;
		this.initialized = false;
	}
	public static BookViewHolder getInstance()
	{
		return instance;
	}
	
	public void initialize(Shell shell, MediaHost mediaHost, Document fontFactory,
            ImageDecoderFactory decoder, ReaderSettings style,
            LayoutListener l)
	{
		// Both views get null for the layout cache, config and callbacks, so each builds its own
		// engine with those left unset.
		this.iphoneBookView = BookViewManager_Iphone.create(shell,mediaHost, fontFactory, decoder, style, l, null, null, null);
        this.bookViewManager = BookViewManager.create(mediaHost, fontFactory, decoder, style, l, null, null, null);
        this.initialized = true;
	}
	
    /**
     * When both views exist, the canvas is left attached to bookViewManager, because its
     * setDocument call runs second.
     */
    public void openBookViews(PageCanvas pageCanvas, BookSource book) throws BookFormatException {
    	    	
    	if (this.iphoneBookView != null){
    		pageCanvas.setDocument(this.iphoneBookView);
    		this.iphoneBookView.openBook(book, false);
        	this.iphoneBookView.gotoStartReading(false);
    	}
    	
    	if (this.bookViewManager != null) {	    	
	    	pageCanvas.setDocument(this.bookViewManager);	    	
	    	this.bookViewManager.openBook(book, false);	    	
	    	this.bookViewManager.gotoStartReading(false);
    	}
    }
    
    public BookView getView(DeviceProfile dprofile){
    	
    	
        if((dprofile == DeviceProfile.KINDLE_IPAD) || (dprofile == DeviceProfile.KINDLE_IPHONE))    	
        {        	
        	return this.iphoneBookView;        	
        }
        
        return this.bookViewManager;         
    }
    
    public void switchView(DeviceProfile dprofileFrom, DeviceProfile dprofileTo){
    	
    	// Nothing moves unless both views exist, and a move within the same group returns early.
    	// Native to engine needs an open native book, and engine to native needs an engine book;
    	// in each case the target jumps to the source's current start position.
    	if (this.bookViewManager == null || this.iphoneBookView == null)
    		return;
    	    	
    	if((dprofileFrom == DeviceProfile.KINDLE_IPAD) || (dprofileFrom == DeviceProfile.KINDLE_IPHONE))
    	{
    		if((dprofileTo == DeviceProfile.KINDLE_IPAD) || (dprofileTo == DeviceProfile.KINDLE_IPHONE))
    		{
    			return;
    		}
    		
    		if(!this.iphoneBookView.isBookOpen())
    		{
    			return;
    		}
    		
    		this.bookViewManager.gotoPosition(this.iphoneBookView.getCurrentStartPosition());
    				
    	}
    	else 
    	{
    		if((dprofileTo == DeviceProfile.KINDLE_IPAD) || (dprofileTo == DeviceProfile.KINDLE_IPHONE))
    		{
    			if(this.iphoneBookView == null || this.bookViewManager == null)
    			{
    				return;
    			}
    			
    			if (this.bookViewManager.getCurrentBook() == null)
    				return;
    				    		  		    			
    			this.iphoneBookView.gotoPosition(this.bookViewManager.getCurrentStartPosition());
    		}
    	}
    }
   
    /**
     * Before initialize, and again after reset, both readiness checks report true. Once
     * initialized, this one holds only while the native view has an open book.
     */
    public boolean isBookViewReady()
    {
    	if (this.initialized)
    	{
    		if (this.iphoneBookView == null)
        		return false;
        	
        	return this.iphoneBookView.isBookOpen();
    	}
    	
    	return true;
    }
    
    public boolean isWrapperReady()
    {
    	if (this.initialized)
    	{	
    		return this.bookViewManager != null ? true: false;
    	}
    	return true;
    }
    
    public void reset() {
    	
    	if (this.iphoneBookView != null) {
    		this.iphoneBookView.release();
    	}
    	
    	if (this.bookViewManager != null) {
    		this.bookViewManager.release();
    	}
    	
    	this.iphoneBookView = null;
    	this.bookViewManager = null;
    	
    	this.initialized = false;
    }
}
