package com.amazon.epub.reader.wrapper;

import com.zalratec.engine.book.model.Annotations;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.engine.book.model.BookMetadata;
import com.zalratec.engine.book.model.BookSession;
import com.zalratec.engine.book.model.Settings;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.zalratec.engine.book.storage.Storage;
import com.dalvilix.engine.format.pdb.BookStore;
import com.amazon.common.core.Logger2;
import com.amazon.common.core.Resources;
import com.amazon.common.device.Device2;
import com.amazon.epub.reader.image.BitmapImage;
import com.amazon.epub.reader.image.GcCanvas;
import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.ui.dialog.NativeOperationModal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Controls all of the interactions with a book using the <code>BookSession</code> instance  created in its
 * constructor. It manages the state, e.g. flipping pages.
 */
public class BookViewManager_Iphone implements BookView {
    /**
     * The Java session supplies metadata, annotations, spine items and page numbers. Paging,
     * drawing and positions come from the native library through bookHandle. Several methods push
     * the native start position into the session before reading from it.
     */
    BookSession session;
    /**
     * 0 before openBook and after closeBook, and -1 when init failed; isOpen treats both as
     * closed. Every native call is passed this handle.
     */
    private long bookHandle;
    private Shell shell;
    /**
     * Random name of this book's directory under user.dir/LocalLib. It locates the copied book,
     * a.bmp and the media files.
     */
    private long bookId;
    private Random random = new Random();
    /**
     * Indexed by the media format number from nativedownloadMultimedia, so the order must match
     * those numbers: 0 is "mp3", 1 is "mp4".
     */
    private static final String[] mediaExtensions = new String[] {"mp3", "mp4", "m4v", "mpg", "mpeg", "ps", "ts"};
    private final BasePlatform platform = Platform.getInstance();
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Constructor, also used by the <code>create()</code> static factory method.
     * @param config   User-configurable settings
     */
    public BookViewManager_Iphone(Shell shell, BookStore config, Resources resources, Logger2 logger, Device2 device,
                           Settings settings, Storage storage, BookSession.MetadataParser metadataParser,
                           BookSession.HighlightsExporter highlightsExporter) {
    	this.shell = shell;
        this.session = BookSession.create(config, resources, logger, device, settings, storage, metadataParser,
            highlightsExporter);
    }

    /**
     * Static factory method to create an instance of this class.
     * @return an instance of this class.
     */
    public static BookViewManager_Iphone create(Shell shell, BookStore config, Resources resources, Logger2 logger, Device2 device,
                                         Settings settings, Storage storage, BookSession.MetadataParser metadataParser,
                                         BookSession.HighlightsExporter highlightsExporter) {
    	
        
        return new BookViewManager_Iphone(shell, config, resources, logger, device, settings, storage, metadataParser,
            highlightsExporter);
    }
    
    /**
     * Loads the native iphonelib library and creates the LocalLib directory if needed.
     */
    public static void loadNativeLibrary() {
		try {
			// Resolved against the working directory, so the program must start from the folder
			// that contains lib. System.load needs an absolute path.
			String libraryPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "iphonelib.jni";
			System.load(libraryPath);

		} catch (Throwable t) {
			// Every failure, including UnsatisfiedLinkError, is rethrown as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(t);
		}
		
		// LocalLib holds one subdirectory per opened book; openBook creates them.
		String path = System.getProperty("user.dir") + File.separator + "LocalLib";
		
		File dir = new File(path);
        if (!dir.exists() || dir.exists() && !dir.isDirectory())  {
            dir.mkdir();
        }

	}

    /**
     * Returns an array of the spine items within the current book.
     * @return an array of the spine items within the current book.
     */
    public Annotation[] getSpineItems() {
        return session.navigator.getSpineItems();
    }

    /**
     * Returns whether a next page number follows.
     * @return true if a next page number follows; false otherwise.
     */
    public boolean hasNextPageNumber() {
        // update the session's position to the iphone's position
        // before checking with the session whether a next page number follows.
        session.gotoPosition( this.getCurrentStartPosition() );
        return session.navigator.isBookOpen();

    }

    /**
     * Returns whether a previous page number comes before.
     * @return true if a previous page number comes before; false otherwise.
     */
    public boolean hasPreviousPageNumber() {
        // update the session's position to the iphone's position
        // before checking with the session whether a previous page number comes before.
        session.gotoPosition( this.getCurrentStartPosition() );
        return session.navigator.isFirstPage();
    }


    /**
     * Takes the user to where a guide item leads.
     * @param guideItem the guide item.
     * @return always true.
     */
    public boolean gotoGuideItem(Annotation guideItem) {
        // Navigation happens in the Java session. The resulting position is then pushed to the
        // native book so both point at the same place.
        session.navigator.gotoSpineItem(guideItem);
        int position = session.getPosition();
        gotoPosition(position);
        // Returns true whatever gotoSpineItem reported.
        return true;
    }

    /**
     * Returns the next page number.
     * @return the page number.
     * @throws IOException
     */
    public int getNextPageNumber() throws IOException {
        // update the session's position to the iphone's position
        // before getting the next page number from the session
        session.gotoPosition( this.getCurrentStartPosition() );
        return session.pagination.getLastPage().getNumber();
    }

    /**
     * Returns the previous page number.
     * @return the page number.
     * @throws IOException
     */
    public int getPreviousPageNumber() throws IOException {
        // update the session's position to the iphone's position
        // before getting the previous page number from the session
        session.gotoPosition( this.getCurrentStartPosition() );
        return session.pagination.getCurrentPage().getNumber();
    }

    /**
     * Returns the <code>Indexer</code> instance of the current page.
     *
     * @return the current spine item's Indexer instance.
     */
    public Indexer getIndexer() throws IOException {
        // update the session's position to the iphone's position
        // before getting the indexer
        session.gotoPosition( this.getCurrentStartPosition() );
        return session.pagination.getTextStream();
    }

    /**
     * Draws the current page and paints the resulting bitmap onto the given canvas.
     *
     * @param canvas the instance of <code>GcCanvas</code> to draw the page on.
     */
    public void drawPage(GcCanvas canvas) {
    	String path = System.getProperty("user.dir");
    	// Reads a.bmp from this book's directory, so it must be loaded after the native draw below
    	// has run.
    	String fileName = path + File.separator + "LocalLib" + File.separator + String.valueOf(this.bookId) + File.separator + "a.bmp";
    	    	
    	drawPage();
    	
    	// SWT images hold OS resources, so both images are disposed as soon as they have been
    	// drawn.
    	Image image = new Image(shell.getDisplay(),fileName);
    	Rectangle rectangle = image.getBounds();
    	BitmapImage bitmapImage = new BitmapImage(image, rectangle.width, rectangle.height);
    	
    	canvas.drawBitmap(bitmapImage, 0, 0);
    	
    	image.dispose();
    	bitmapImage.dispose();
    }

    /**
     * Based on the current x,y position of the mouse it determines whether a media object
     * was clicked on and opens it.
     * @param x the x position relative to the left of the render view.
     * @param y the y position relative to the top of the rendered view.
     * @return 1 if the click was handled; -1 otherwise.
     */
    public int handleTap(int x, int y, boolean isMouseRightButton, boolean isSingleClick ) {
        // isSingleClick is not considered here. A true result from handleMouseUp maps to 1 and
        // anything else to -1.
        if( handleMouseUp(x, y,isMouseRightButton) ) {
            return 1;
        }
        return -1;
    }

    /**
     * Retrieves the external link the last tap hit.
     * @return the link, or null.
     */
    public String getExternalLink() {
        return null;
    }

    /**
     * Returns whether the book is ready to be flipped.
     * @return true if ready; false otherwise.
     */
    public boolean isLoaded() {
        return true;
    }

    /**
     * Returns the image data.
     * @return the image data.
     */
    public byte[] getImageData() {
        return null;
    }

    /**
     * Closes the current book.
     * @param searchMode ignored.
     */
    public void setSearchMode(boolean searchMode) {
    	this.closeBook();
    }

    /**
     * Removes the locally copied book of the current book from disk
     * @param bookId   ignored; the directory of the current book is removed
     */
    public void deleteLocalCopy(long bookId){

    	String path = System.getProperty("user.dir");
    	String idString = String.valueOf(this.bookId);
    	String fileName = path + File.separator + "LocalLib" + File.separator + idString;
    	File dir = new File(fileName);
        if( dir.exists() && dir.isDirectory()) {
        	// Only files directly inside are removed. dir.delete succeeds only once the directory
        	// is empty.
        	File[] files = dir.listFiles();
        	for (int i = 0; i < files.length; i++) {
				files[i].delete();				
			}
        	dir.delete();
        }
    }

    public void closeBook() {
    	// The native book is closed before its files are deleted, because Windows refuses to
    	// delete files that are still open. The handle is then zeroed so isOpen reports false.
    	this.closeNativeBook();
    	this.bookHandle = 0;
    	this.deleteLocalCopy(this.bookId);
        this.session.close();
    }

    /**
     * Returns the page number based on whether it's a print page or reflowed page.
     * @return the page number.
     */
    public int getPageNumber() {
        return session.getPageNumber();
    }

    /**
     * Returns the navigation metadata for the current book.
     * @return the navigation metadata for the current book.
     */
    public BookMetadata getNavigation() {
        return session.getNavigation();
    }

    /**
     * Returns the starting position of the book for the current page.
     * @return the starting position value.
     */
    public int getCurrentStartPosition() {
        // The native library is the source of the start position; the session is synced from this
        // value.
        return nativegetCurrentStartPosition(bookHandle);
    }

    /**
     * Returns all of the parsed highlights for this book.
     * @return  ParsedHighlights instance for this book.
     */
    public Annotations getAnnotations() {
        return session.getAnnotations();
    }
    
    // native methods
    
    public native int nativegetCurrentStartPosition(long handle);
    
    /**
     * Takes the book directory with a trailing separator and returns a handle, where -1 means
     * failure.
     */
    public native long init(String initpath); 

    public native boolean nativeisNextPagePossible(long handle);
    
    public native boolean nativeisPreviousPagePossible(long handle);
    
    public native void nativenextPage(long handle);
    
    public native void nativepreviousPage(long handle);
    
    public native boolean nativegotoTOC(long handle);
    
    public native void nativefirstPage(long handle);
    
    public native void nativedrawPageInIphone(long handle);
    
    public native void nativesetSize(int width, int height, long handle);
    
    public native boolean nativesetDefaultParagraphSpacing(int width, long handle);
    
    public native void nativeenableHighResolutionImages(boolean enable, long handle);
    
    public native boolean nativesetDefaultParagraphIndentation(int width, long handle);
    
    /**
     * A negative result is an error, 0 means checked with no hit, and a positive result is a media
     * tag used in media file names.
     */
    public native long nativemouseUp(int x, int y, long handle);
    
    public native int nativegetCurrentPosition(long handle);
    
    public native int nativegetMaxPosition(long handle);
    
    public native void nativecloseBookIphone(long handle);
    
    public native void nativegotoPosition(int position, long handle);
    
    public native boolean nativegotoStartReading(boolean isIphoneLibOpen , long handle);
    
    public native void nativesetFontSize(int value, long handle);
    
    /**
     * Blocks until the media is fetched. It returns the format index into mediaExtensions, or a
     * negative value on failure.
     */
    public native long nativedownloadMultimedia(long tag, long handle);
    
    public native void nativegotoCover (long handle);
    
    public void setText(String value){
    	
    }
    
    public void setColor(int value) {
    	// do nothing
    }

    public void setMargin(int value) {
    	// do nothing
    }

    public void setLineSpacing(int value) {
    	// do nothing
    }

    public void clearCache() {
    	// Clears only the Java renderer's cache; the native side is not touched.
    	session.renderer.clearCache();
    }
    
    
    public boolean isSelected(int position) {
        return false;
    }

    public void select(int position) {
    	// do nothing
    }
    
    public void setNightMode(boolean nightModeEnabled) {
    	// do nothing
    }

    /**
     * Go to the cover of the book.
     */
    public void gotoCover() {
    	nativegotoCover(bookHandle);
    }
    
    public boolean playMedia (long mediaformat, long tagName){
    	
    	String path = System.getProperty("user.dir");
    	// For bookId 123, tag 7 and format 0, this gives user.dir/LocalLib/123/media7.mp3.
    	// mediaformat must be 0 to 6, or the array lookup throws.
    	String call_path = new String(path + File.separator + "LocalLib" + File.separator + String.valueOf(this.bookId) + File.separator + "media" + String.valueOf(tagName) + "." +mediaExtensions[(int)mediaformat]);
    	
    	return platform.playMedia(call_path);
    }
    public boolean playMediaWith (long mediaformat, long tagName){
    	String path = System.getProperty("user.dir");
    	String call_path = new String(path + File.separator + "LocalLib" + File.separator + String.valueOf(this.bookId) + File.separator + "media" + String.valueOf(tagName) + "." +mediaExtensions[(int)mediaformat]);
    	
        return platform.playMediaWith(call_path);

    }

    public boolean handleMouseUp(int x, int y, boolean isMouseRightButton) {
        long isHit = nativemouseUp(x, y, this.bookHandle);

    	// A negative result is an error and returns false. A result of 0 is a normal miss and
    	// returns true.
    	if (isHit < 0) {
        	return false;
        }
    	else if( isHit == 0) { // no hit at the URL but successfully checked
            return true;
        }
    	
    	// Note: hitWith is the media format index
    	// e.g. mp3 is at [0], mp4 is at [1] and so on..
        // formats recognized: {"mp3", "mp4", "m4v", "mpg", "mpeg", "ps", "ts"}

	    NativeOperationModal nativeModalOpening = new NativeOperationModal() {
			@Override
			protected void buildContent(Shell shell) {
				shell.setLayout(new MigLayout());
				shell.setText("Opening Multimedia");
				Label label = new Label(shell, SWT.NONE);
				label.setText("Kindle Previewer is opening the media object. Please wait...");
			}
    	};
    	
    	// Opened before the blocking download and closed in finally, so the dialog goes away even
    	// if the native call throws.
    	nativeModalOpening.open(shell, true);
    	long hitWith;
    	try {
    		// blocking native call we need a dialog
    		// returns the index of the media format
    		hitWith = nativedownloadMultimedia(isHit, bookHandle);
    	} finally {
    		nativeModalOpening.close();
    	}

    	if (hitWith < 0) {
    		return false;
		}
        else if (hitWith >=0 && hitWith < mediaExtensions.length ) {
        	if( isMouseRightButton ) {
        		// Option to open the file using OpenWithWindow
		        final long mediatype = hitWith;
		        final long mediaTag = isHit;
		        
		        // The popup is shown and true is returned at once. Playback happens later, only if
		        // "Open With" is selected.
		        final Menu opmenu = new Menu(shell, SWT.POP_UP);
		        
			    MenuItem openWith = new MenuItem(opmenu, SWT.PUSH);
			    openWith.setText("Open With");
			    opmenu.setVisible(true);
			    openWith.addSelectionListener(new SelectionAdapter(){
		            public void widgetSelected(SelectionEvent evt){
		            	playMediaWith(mediatype,mediaTag);
		            }
		        });
        		return true;
        	}
        	else
        		return playMedia(hitWith, isHit);
        	
        }
        return true;
    }
    
    
    /**
    * Sets the witdh and the height of the display
    * @param width
    * @param height
    */
	public void setPageSize(int width, int height) {
        // The size is applied to both the Java renderer and the native book.
        this.session.renderer.setSize(width, height);
		nativesetSize(width, height, bookHandle);
	}
	
	/**
	 * Go to the first page in the book.
	 */
	public void gotoFirstPage() {	
		nativefirstPage(bookHandle);
	}
	
	/**
	 * Go to the next page in the book.
	 */
	public void gotoNextPage () {	
		nativenextPage(bookHandle);
	}
	
	
	 /**
	 * Go to the  TOC page.
	 */
	public boolean gotoToc() {
		return nativegotoTOC(bookHandle);
	}
	
	/**
	 * Go to the previous page in the book.
	 */
	public void gotoPreviousPage () {		
		nativepreviousPage(bookHandle);
	}
	
	/**
	 * Returns true if the  next page is possible.
	 */
	public boolean canGoNext () {
		return nativeisNextPagePossible(bookHandle);
	}
	
	/**
	 * Returns true if the  previous page is possible.
	 */
	public boolean canGoPrevious () {
		return nativeisPreviousPagePossible(bookHandle);
	}
	
    /**
     * Sets the render view's text size.
     * @param size the text size to use.
     */
	public void applyFontSize(int size) {
		
		nativesetFontSize(size,this.bookHandle);
	}
	
	/**
	 * Draw the book page in the requested area
	 */
	public void drawPage () {
		nativedrawPageInIphone(bookHandle);
	}
	
	/**
	 * @return Returns the end position of the current page
	 */
	public int getCurrentEndPosition() {		
        return nativegetCurrentPosition(bookHandle); 
       
    }
	
	
	/**
	 * @return Returns the max position of the book
	 */
	
	public int getMaxPosition()
	{
        return nativegetMaxPosition(bookHandle);
	}
	
	/**
	 * Closing the book 
	 */
	public void closeNativeBook() {
		nativecloseBookIphone(bookHandle);
	}
	
	/**
	 * Move the book to the requested position
	 * @param position-the requested position
	 */
	
	public void gotoPosition(int position) {
		nativegotoPosition(position, bookHandle);
	}
	
	/*
     * True for Start Reading False for Cover
     */
	public boolean gotoStartReading(boolean isIphoneLibOpen) {
		return nativegotoStartReading(isIphoneLibOpen ,bookHandle);
	}
	
	/**
     * Copies the book into a new local directory and opens it with the native library
     * @param metadata
     * @param isIphoneLibOpen
     */
    public boolean openBook(BookMetadata metadata, boolean isIphoneLibOpen) throws BookFormatException {

    	String path = System.getProperty("user.dir");
    	String oldFileName = metadata.getFilePath();
    	File oldfile = new File(oldFileName);
    	String file = oldfile.getName();
    	
    	String fileName;
    	
    	// Picks random ids until one has no existing directory. The directory is created before
    	// the loop exits, which claims that id.
    	do {
    		bookId = nextRandomId();
    		String txt = String.valueOf(bookId);
        	fileName = path + File.separator + "LocalLib" + File.separator + txt;
        	File dir = new File(fileName);
        	if( !dir.exists() ) {
        		dir.mkdir();
        		break;
        	}
    	} while( true );

    	// Copy the book contents to the directory
    	String destFile = fileName + File.separator +file;
    	File out = new File(destFile);
    	// Copy failures are only logged; init still runs on the directory afterwards.
    	copyFile(oldfile,out);
    	
    	// The trailing separator is part of the path that init expects.
    	bookHandle = init(fileName+ File.separator);
    	this.session.openBook(metadata, isIphoneLibOpen);
    	// false means the cover, per the BookView contract, so the Java session starts at the
    	// cover.
    	session.gotoStartReading(false);
    	// -1 from init means the native library could not open the book.
    	if (bookHandle == -1)	{
    		return false;
    	}
    	return true;
    }

	/**
	 * Font size goes only to the native book; the Java session's style is left unchanged.
	 */
	public void setFontSize(int fontSize){
		this.applyFontSize(fontSize);
	}
	
	/**
	 * Indicates whether the session is open or not. Being open does not mean that a book can be flipped.
	 * @return true if it's open; false otherwise.
	 */
	public boolean isOpen() {
		// 0 means never opened or already closed, and -1 means init failed.
		if(bookHandle == -1 || bookHandle == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

    public void enableHighResolutionImages(boolean isHighResolutionImagesEnabled) {
    	nativeenableHighResolutionImages(isHighResolutionImagesEnabled,this.bookHandle);
    
    }

    public boolean setDefaultParagraphSpacing(int spacing) {
        return nativesetDefaultParagraphSpacing(spacing,this.bookHandle);
    }

    public boolean setDefaultParagraphIndentation(int indentation) {
       return nativesetDefaultParagraphIndentation(indentation,this.bookHandle);
    }
    
	public void copyFile(File in, File out) {

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			// A 4 KB buffer is used. read returns -1 at end of file, and only the i bytes actually
			// read are written, since the last read may be short.
			byte[] buf = new byte[4096];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "Exception occured while copying book to local Library", e);
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Exception occured while copying book to local Library", e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Exception occured while copying book to local Library", e);
				}
			}
		}
	}
	
	public int nextRandomId() {
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, never negative, so directory names
        // never carry a minus sign.
        return random.nextInt(Integer.MAX_VALUE);
    }
	
}
