/*
 * Presents a book through a native library while also keeping a layout engine open on the same
 * book. Paging, drawing, sizes, spacing and positions go to native calls keyed by nativeHandle;
 * the table of contents, metadata, section index and page count come from the engine. openBook
 * copies the source file into a new random folder under LocalLib in the working directory and
 * starts the native side on that folder; drawPage, the media paths and release all use that same
 * folder. A tap goes to the native side, which can name a media object that is then fetched,
 * classified by type code, and played or offered through a popup menu. loadNativeLibrary must have
 * run before any native method is called.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.util.FileUtils;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.api.BookSource;
import com.zalratec.core.layout.ElementVisitor;
import com.zalratec.core.layout.Hyperlink;
import com.zalratec.core.layout.api.LayoutEngine;
import com.zalratec.core.layout.LayoutListener;
import com.zalratec.core.layout.api.Page;
import com.zalratec.core.layout.api.PageBlock;
import com.dalvilix.layout.Indexer;
import com.zalratec.core.layout.cache.LayoutCache;
import com.zalratec.core.media.MediaHost;
import com.amazon.imaging.Document;
import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.book.settings.ReaderSettings;
import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.video.VideoTranscoder;
import com.amazon.epub.reader.dither.SwtGraphics;
import com.amazon.epub.reader.dither.SwtImage;
import com.amazon.epub.reader.plat.PlatformBase;
import com.amazon.epub.reader.plat.PlatformLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * <B>BookViewManager</B>
 * 
 *  This class handles the Book Layout related
 * operations in the reader.
 *
 */
public class BookViewManager_Iphone implements BookView {
	
	 /**
	  * Opened on the same book as the native side. Methods that read the engine's pager or section
	  * state first move it to the native start position, so the two agree.
	  */
	 LayoutEngine engine;    
	 private Shell shell;
	 /**
	  * Handle returned by init and passed as the bookId argument of each native call. A value of
	  * -1 means init failed, and closeBook sets it to 0.
	  */
	 private long nativeHandle;
     /**
      * Random id naming the book's folder under LocalLib; release deletes that folder and media
      * paths are built inside it.
      */
     private long localBookId;
     /**
      * Source of the folder ids that openBook draws through generateRandomId.
      */
     private Random random=new Random();
     /**
      * Platform player that opens the media paths for playMedia and playMediaWith.
      */
     private final PlatformBase player = PlatformLoader.getPlatform();
     private Logger logger = Logger.getLogger(getClass().getName());
     /**
      * Set only by setPageSize; stays null until then, so a transcoded media path built earlier
      * contains "null".
      */
     private String deviceType = null;
     /**
      * Maps a media id to its type code, recorded through addDownloadedMedia; a hit skips the
      * native download call.
      */
     private HashMap<Long, Long> downloadedMediaIds = new HashMap<Long, Long>();
     /**
      * Media type codes that count as audio, each with the file extension of its downloaded copy.
      * A hit here also picks the audio branch in handleMouseUp and getMediaFilePath.
      */
     private static final HashMap<Integer, String> audioExtensions = new HashMap<Integer, String>()
     {
     {
         put(40,"mp3");
         put(101,"aac");
         put(102,"m4a");
         put(103,"m4b");
         put(104,"m4p");
         put(105,"m4r");
     }
     };
     
     /**
      * Stays null until setTranscodeManager is called; the play methods call it for transcoded
      * checks and on their refusal paths.
      */
     private VideoTranscoder transcodeManager;
     /**
      * Type codes that count as video, each with the extension of its source copy; the transcoded
      * copy always ends in mp4.
      */
     private static final HashMap<Integer, String> videoExtensions = new HashMap<Integer, String>()
     {
     {
         put(41,"mp4");
         put(42,"m4v");
         put(43,"mpg");
         put(44,"mpeg");
         put(45,"ps");
         put(46,"ts");
     }
     };
	    /**
	     * Constructs the BookViewManager instance.
	     * @param shell
	     * @param mediaHost
	     * @param fontFactory
	     * @param decoder
	     * @param style
	     * @param l
	     * @param layout
	     * @param config
	     * @param nav
	     */
	    public BookViewManager_Iphone(Shell shell, MediaHost mediaHost, Document fontFactory, ImageDecoderFactory decoder,
	                                  ReaderSettings style, LayoutListener l, LayoutCache layout,
	                                  LayoutEngine.Config config, LayoutEngine.Callbacks nav)
	    {
	    	this.shell = shell;
	        this.engine = LayoutEngine.create(mediaHost, fontFactory, decoder, style, l, layout, config, nav);        
	    }
	    
	    public static BookViewManager_Iphone create(Shell shell, MediaHost mediaHost, Document fontFactory,
	                                       ImageDecoderFactory decoder, ReaderSettings style,
	                                       LayoutListener l, LayoutCache layout,
	                                       LayoutEngine.Config config, LayoutEngine.Callbacks nav)
	    {
	        return new BookViewManager_Iphone(shell, mediaHost, fontFactory, decoder, style, l, layout, config, nav);
	    }  
	    
	    /**
	     * Loads the native library from lib under the working directory and turns any load failure
	     * into IllegalStateException. It then makes sure LocalLib exists there, since openBook
	     * creates each book's folder inside it and mkdir does not create missing parents.
	     */
	    public static void loadNativeLibrary()
		{
			String path = System.getProperty("user.dir");
			try
			{
				  System.load(path + File.separator +  "lib" + File.separator + "iphonelib.jni");
			}
			catch (Throwable t)
			{
			  throw new IllegalStateException(t);
			}
			
			String localLibPath = path + File.separator +  "LocalLib";
			File locaLibDir = new File(localLibPath);
			if (!locaLibDir.exists() || (locaLibDir.exists() && !locaLibDir.isDirectory()))
			{
				locaLibDir.mkdir();               
			}			
		}
	    /**
	     * Returns the different sections present in the book.
	     * @return Different section titles as Hyperlink.
	     *      {@link Hyperlink}
	     */	    
	    public Hyperlink[] getTableOfContents() {
	        return this.engine.navigator.getTableOfContents();
	    }


	    /**
	     * Checks whether a next page number follows.
	     * @return Boolean value representing whether a next page number follows.
	     */	    
	    public boolean hasNextPageNumber() {
	    	// The engine keeps its own position, so it is first moved to the native start
	    	// position; without this, the section check would answer for wherever the engine was
	    	// last left.
	    	this.engine.gotoPosition(getCurrentStartPosition());
	        return this.engine.navigator.hasNextSection();
	    }

	    /**
	     * Checks whether a previous page number comes before.
	     * @return Boolean value representing whether a previous page number comes before.
	     */	    
	    public boolean hasPreviousPageNumber() {
	    	this.engine.gotoPosition(getCurrentStartPosition());
	        return this.engine.navigator.hasPreviousSection();
	    }

	    /**
	     * Jumps to where a guide item leads.
	     * @param link the guide item.
	     * @return Always <code>true</code>.
	     */	    
	    public boolean gotoGuideItem(Hyperlink link) {
	        // The engine resolves the link first, then the native side is moved to the engine's
	        // resulting position; the engine's boolean result is not used.
	        this.engine.navigator.goToSection(link);
	        this.gotoPosition(this.engine.getCurrentPosition());
	        return true;
	    }

	    /**
	     * Returns the next page number.
	     * @return Page number as integer.
	     */
	    public int getNextPageNumber() throws IOException {
	    	// Resyncs the engine to the native start position before reading its page counter;
	    	// getPreviousPageNumber does the same before reading the chapter counter.
	    	this.engine.gotoPosition(getCurrentStartPosition());
	        return this.engine.pager.pageCounter().value();
	    }

	    /**
	     * Returns the previous page number.
	     * @return Page number as integer.
	     */
	    public int getPreviousPageNumber() throws IOException {
	    	this.engine.gotoPosition(this.getCurrentStartPosition());
	        return this.engine.pager.chapterCounter().value();
	    }    
	    
	    /**
	     * Returns the current position of the book.
	     * @return Current position as Indexer.
	     * @see Indexer
	     */
	    public Indexer getIndexer() throws IOException {
	    	// Same resync as in getNextPageNumber, so the Indexer matches the native page.
	    	this.engine.gotoPosition(getCurrentStartPosition());
	        return this.engine.pager.getPosition();
	    }    
	    
	    /**
	     * Returns the external link the last tap hit.
	     * @return The link as String, or null.
	     */

	    public String getExternalLink()
	    {
	    	// Links are not tracked on this path, so callers always get null here, as they do from
	    	// getImageData.
	    	return null;
	    }

	    /**
	     * Checks whether the book is ready to load or display.
	     * @return Boolean that represents readiness of the book to load or display.
	     */
	    
	    public boolean isReady()
	    {
	    	// Always reports ready here; BookViewHolder.isBookViewReady checks isBookOpen instead.
	    	return true;
	    }

	    /**
	     * Returns the data of the last tapped image.
	     * @return Image data as byte[], or null.
	     */
	    
	    public byte[] getImageData()
	    {
	    	return null;
	    }
	    	    
	    /**
	     * Draws the current page onto g, through the bitmap the native side writes.
	     */
	    public void drawPage(SwtGraphics g) {
	    	
	    	// This is the folder openBook created and named by localBookId.
	    	String bookPath = System.getProperty("user.dir") + File.separator + "LocalLib" + File.separator + String.valueOf(localBookId) + File.separator + "a.bmp";		
	    	// The native draw runs before the file is loaded, so the bitmap read is the one it
	    	// just produced. The image and its wrapper are both disposed after each draw.
	    	this.drawPage();
		     Image image = new Image(this.shell.getDisplay(), bookPath);				        
		     Rectangle bounds = image.getBounds();				        
		     SwtImage swtImage = new SwtImage(image, bounds.width, bounds.height);
		     g.drawImage(swtImage, 0, 0);
		     image.dispose();
		     swtImage.dispose();
	    }    
	    
	    /**
	     * Handles a click at the given location.
	     * @return 1 if the click was handled, -1 otherwise.
	     */
	    public int handleTap(int x, int y, boolean isContextMenu, boolean create) {
	    	// The context-menu flag is passed on to handleMouseUp; the create flag is not used on
	    	// this path.
	    	if (this.handleMouseUp(x, y, isContextMenu))
	    	{
	    		return 1;
	    	}
	    	return -1;
	    }
	    	    
		private void deleteLocalBook(long bookId)
		{
			// Uses the field localBookId, not the bookId argument; release passes the same
			// value.
			FileUtils.deleteDirectory(System.getProperty("user.dir") + File.separator + "LocalLib" + File.separator + String.valueOf(localBookId));
		}
	    
		/**
		 * Closes the book and deletes its local copy.
		 */
		
	    public void release()
	    {	    	
	    	// Closes the native book first, which sets the handle to 0 so isBookOpen turns false.
	    	// It then removes the LocalLib folder holding the copy, the bitmap and the media, and
	    	// only then closes the engine.
	    	this.closeBook();
	    	this.deleteLocalBook(this.localBookId);
	    	this.engine.close();
	    }    
	    
	    /**
	     * Returns the index of the current layout.
	     * @return Current layout index as integer.
	     */	    
	    public int getSectionIndex() {
	        return this.engine.getSectionIndex();
	    }
	    /**
	     * Returns the current file that is being opened.
	     * @return BookSource.
	     */
	    public BookSource getCurrentBook() {
	        return this.engine.getCurrentBook();
	    }
	    /**
	     * Returns the current start position of the book.
	     * @return Integer that represents the start position of the book.
	     */
	    public int getCurrentStartPosition() {
	        // Read from the native side, not the engine. This is the value the engine resyncs to,
	        // and the one BookViewHolder.switchView hands to the other view.
	        return this.nativegetCurrentStartPosition(nativeHandle);
	    }	    	    
	    /**
	     * Returns the metadata of the book.
	     * @return ElementVisitor of book metadata.
	     */
	    public ElementVisitor getMetadata()
	    {
	        return this.engine.getMetadata();
	    }	    
	    	    
	    /**
	     * Copies in 4 KiB chunks. An IOException is only logged, not rethrown, so the caller
	     * continues either way. Each stream is closed in its own try, so a failure closing one
	     * still closes the other.
	     */
	    public void copyFile(File src, File dest) {
	        FileInputStream is = null;
	        FileOutputStream os = null;
	        try
	        {
	        	is = new FileInputStream(src);
	        	os = new FileOutputStream(dest);
	        	int bufCapacity = 4 * 1024;
	        	byte[] buf = new byte[bufCapacity];
	        	int read = -1;
	        	while ((read = is.read(buf)) != -1)
	        	{
	        		os.write(buf, 0, read);
	        	}
	        }
	        catch (IOException ex)
	        {
	            logger.log(Level.WARNING, "Exception occured while copying book to local Library", ex);
	        }
	        finally
	        {
	            if (is != null)
	            {
	                try
	                {
	                    is.close();
	                }
	                catch (IOException e)
	                {
	                    logger.log(Level.WARNING, "Exception occured while copying book to local Library", e);
	                }
	            }
	            if (os != null)
	            {
	                try
	                {
	                    os.close();
	                }
	                catch (IOException e)
	                {
	                    logger.log(Level.WARNING, "Exception occured while copying book to local Library", e);
	                }
	            }
	        }
	    }
	    
	    
	    public int generateRandomId()
	    {
	    	// nextInt with bound Integer.MAX_VALUE returns 0 to 2147483646, so folder names are
	    	// never negative.
	    	return this.random.nextInt(Integer.MAX_VALUE);
	    }
		    	    	   
		
		/**
		 * Builds the name from the current local time in the pattern above, then a dot, then
		 * FileUtils.getSimpleName of the file name.
		 */
		private String buildTimestampedName(String fileName)
		{
			String dateFormat = "yyyy-MM-dd_HH-mm-ss";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			Calendar c = Calendar.getInstance();			
			return sdf.format(c.getTime()) + "." + FileUtils.getSimpleName(fileName);
		}
	    
	    public boolean openBook(BookSource bookSource, boolean reopening) throws BookFormatException
	    {
			// Draws random ids until one names a folder that does not yet exist, creates that
			// folder, and copies the book into it under a timestamped name. It then starts the
			// native side on the folder path with a trailing separator. The engine is opened and
			// moved to its start reading position whatever init returned. Only init's -1 makes the
			// result false, and an engine failure surfaces as BookFormatException.
			String remoteBookPath = System.getProperty("user.dir");
			String fileName = bookSource.getPath();
			File file = new File(fileName);
			fileName = file.getName();
			File localBookDir = null;
			String bookPath;
			do {
				localBookId = this.generateRandomId();
				bookPath = remoteBookPath + File.separator + "LocalLib" + File.separator + String.valueOf(localBookId);
				localBookDir = new File(bookPath);
			} while (localBookDir.exists());
			localBookDir.mkdir();

			String destBookPath = bookPath + File.separator + this.buildTimestampedName(fileName);
			copyFile(file, new File(destBookPath));

			String documentPath = bookPath + File.separator;
			nativeHandle = init(documentPath);
			this.engine.openBook(bookSource, reopening);
			this.engine.gotoStartReading(false);
		    if (nativeHandle == -1)
		    {
		    	return false;
		    }
			
			return true;                        
	    }
	    
	    public void setFontSize(int fontSize)
	    {	    			
	    	this.applyFontSize(fontSize);					    	
	    }
	    	    
		@Override
		public boolean canGoNext() {			
			return this.nativeisNextPagePossible(nativeHandle);
		}

		@Override
		public boolean canGoPrevious() {
			
			return this.nativeisPreviousPagePossible(nativeHandle);
		}

		@Override
		public void gotoNextPage() {
			this.nativenextPage(nativeHandle);	
		}

		@Override
		public void gotoPreviousPage() {
			this.nativepreviousPage(nativeHandle);
		}
	    
		@Override
		public boolean gotoToc()
		{			
			return this.nativegotoTOC(nativeHandle);
		}

		@Override
		public void gotoFirstPage() {
			this.nativefirstPage(nativeHandle);
		}

		
		public void drawPage()
		{
			this.nativedrawPageInIphone(nativeHandle);
		}
		
		@Override
		public void setPageSize(int width, int height)
		{
			// deviceType gets the second string when either side is exactly 320, for example
			// 320x480 or 480x320; 768x1024 gets the first. Only this method sets deviceType, and
			// the transcoded media path and the transcode checks both use it.
			if((width != 320) && (height != 320)) 
	    	{
				this.deviceType = "iPad";
	    	}
			else
			{
				this.deviceType = "iPhone";
			}
			
			this.engine.display.setSize(width, height);
			// The native side is resized after the engine, using the handle from openBook, so a
			// call made before openBook passes 0.
			this.nativesetSize(width, height, nativeHandle);
		}
		
		
	    public boolean setDefaultParagraphSpacing(int spacing) {	    	
	        return this.nativesetDefaultParagraphSpacing(spacing, nativeHandle);
	    }

		@Override
		public void enableHighResolutionImages(boolean value) {
			this.nativeenableHighResolutionImages(value, nativeHandle);
			
		}

	    public boolean setDefaultParagraphIndentation(int indentation) {
	        return this.nativesetDefaultParagraphIndentation(indentation, nativeHandle);
	    }
	    
		public void showError(String message, String title)
		{
			// The title is placed above the message in the box's text; the dialog's own title
			// comes from the shell text.
			title = title + "\n" + message;
			showMessageBox(title, SWT.ICON_ERROR | SWT.OK);
		}

		private void showMessageBox(String message, int flags)
		{
			MessageBox messageBox = new MessageBox(shell, flags);
			messageBox.setText(shell.getText());
			messageBox.setMessage(message);
			// open blocks until the box is dismissed, so callers resume only after the user closes
			// it.
			messageBox.open();
		}
		
		/**
		 * Builds a path inside this book's LocalLib folder. Audio codes are checked first, so
		 * isTranscodedVideo has no effect for them: code 40 with id 7 gives media7.mp3 in the
		 * folder itself. Otherwise a transcoded request gives transcoded-videos/media7_transcoded_
		 * plus deviceType plus .mp4, and a source request gives source-videos/media7 with the
		 * video extension.
		 */
		private String getMediaFilePath(long mediaType, long id, boolean isTranscodedVideo)
		{
			String mediaPath = new String(System.getProperty("user.dir") + File.separator + "LocalLib" + File.separator + String.valueOf(this.localBookId) + File.separator);		
			
			if(audioExtensions.get((int)mediaType) != null)
			{
				 mediaPath = mediaPath.concat("media" + String.valueOf(id) + "." + audioExtensions.get((int)mediaType));
			}
			else if(isTranscodedVideo)
			{
				mediaPath = mediaPath.concat("transcoded-videos" + File.separator + "media" + String.valueOf(id) + "_transcoded_" + this.deviceType + ".mp4");
			}
			else
			{
				mediaPath = mediaPath.concat("source-videos" + File.separator + "media" + String.valueOf(id) + "." + videoExtensions.get((int)mediaType));
			}
			
			return mediaPath;
		}
		
		public boolean playMedia(long mediaType, long id, boolean isTranscodedVideo)
		{
			String mediaPath = getMediaFilePath(mediaType, id, isTranscodedVideo);
			File file = new File(mediaPath);
			// Refuses when the transcode for this device is not done or the file is missing;
			// transcodeManager must be set through setTranscodeManager first.
			if((isTranscodedVideo && !this.transcodeManager.isDeviceDone((int)id, this.deviceType)) || !file.exists() || !file.isFile())
			{
				// On refusal, the error box is shown only while the shell is not disposed.
				// markReady is still called for the id, and false is returned without reaching the
				// player.
				if(!shell.isDisposed())
				{
					String transcodingMessage = "This video is not transcoded yet.  Please try after some time.  You can view the source video using right click option";
					showError(new String(transcodingMessage), "Transcoding Incomplete");
				}
				this.transcodeManager.markReady(id);
				return false;
			}

			return player.playMedia(mediaPath);  
		}
		
		public boolean playMediaWith(long mediaType, long id, boolean isTranscodedVideo)
		{
			String mediaPath = getMediaFilePath(mediaType, id, isTranscodedVideo);
			File file = new File(mediaPath);
			// Uses the same checks and refusal path as playMedia, ending in the player's
			// playMediaWith instead of playMedia.
			if((isTranscodedVideo && !this.transcodeManager.isDeviceDone((int)id, this.deviceType)) || !file.exists() || !file.isFile())
			{
				if(!shell.isDisposed())
				{
					String transcodingMessage = "The video is not transcoded yet.  Please try after some time.  You can view the source video using right click option";
					showError(new String(transcodingMessage), "Transcoding Incomplete");
				}
				this.transcodeManager.markReady(id);
				return false;
			}

			return player.playMediaWith(mediaPath);
		}
		
		private boolean isMediaDownloaded(long id)
		{
			// A null value means the id was never recorded through addDownloadedMedia.
			Object value= this.downloadedMediaIds.get(new Long(id)); 
			if (value == null)
				return false;
			
			return true;
		}
		
		/**
		 * Unboxes without a null check, so it must only be called after isMediaDownloaded returned
		 * true for the same id, as downloadMultimedia does.
		 */
		private long getDownloadedMediaType(long id)
		{
			Object value= this.downloadedMediaIds.get(new Long(id)); 
			return ((Long)value).longValue();
		}
		
		/**
		 * Returns a media type code: the stored one when the id was recorded, otherwise the result
		 * of the native download call, which is not added to the map here.
		 */
		public long downloadMultimedia(long id)
		{
			if (! this.isMediaDownloaded(id))
			{
				return this.nativedownloadMultimedia(id, nativeHandle);
			}
			return this.getDownloadedMediaType(id);
		}
		
		public boolean handleMouseUp(int x, int y, final boolean isContextMenu)
		{
			// The native result splits three ways: below zero returns false, zero returns true
			// with nothing more to do, and above zero is used as the media id to fetch and play.
			long downloadedId = this.nativemouseUp(x, y, nativeHandle);
			if(downloadedId < 0)
			{
				return false;
			}
			
			if(downloadedId == 0)
			{
				return true;
			}
			
			ShellDialog downloadDialog = new ShellDialog()
			{
				protected void buildContent(Shell shell)
				{
					shell.setLayout(new MigLayout()); 
				    shell.setText("Opening Multimedia"); 
				    Label label = new Label(shell, SWT.NONE); 
				    label.setText("Kindle Previewer is opening the media object. Please wait...");  
				}
			};
			
			downloadDialog.show(shell, true);
			long mediaType;
			// The wait dialog is closed in finally, so it goes away even when the download throws.
			try {
				mediaType = downloadMultimedia(downloadedId);
			}
			finally
			{
				downloadDialog.close();
			}
			
			// The long type code is cast to int for lookup. Audio codes are tried first, then
			// video codes; a code found in neither map returns false.
			if(audioExtensions.get((int)mediaType) != null)
			{
				// With the context flag, a one-item popup is shown and true is returned at once.
				// Playback happens later, only if the user picks the item, and always from the
				// untranscoded file.
				if(isContextMenu)
				{
					 final long f_mediaType = mediaType;
					 final long f_id = downloadedId;
					 final Menu audioPopupMenu = new Menu(shell, SWT.POP_UP);
				     
					 MenuItem openAudioWith = new MenuItem(audioPopupMenu, SWT.PUSH);
				     openAudioWith.setText("Open Audio With");			     

				     audioPopupMenu.setVisible(true);
				     openAudioWith.addSelectionListener(new SelectionAdapter()
				     {
				    	   public void widgetSelected(SelectionEvent e)
				    	   {
				    		   playMediaWith(f_mediaType, f_id, false);
				    	   }			    	  
				     });
				     return true;
				}
				else
				{
					// Audio is opened through playMedia too, with no transcode, so it plays from
					// the book folder.
					return this.playMedia(mediaType, downloadedId, false);
				}
			}
			else if(videoExtensions.get((int)mediaType) != null)
			{
				// The video popup offers three choices: the source file played normally, the
				// source file through playMediaWith, and the transcoded file through
				// playMediaWith. Like the audio menu, it returns true before any choice is made.
				if(isContextMenu)
				{
					 final long f_mediaType = mediaType;
					 final long f_id = downloadedId;
					 final Menu videoPopupMenu = new Menu(shell, SWT.POP_UP);
				     
					 MenuItem openSourceVideo = new MenuItem(videoPopupMenu, SWT.PUSH);
					 openSourceVideo.setText("Open Source Video");
					 
					 MenuItem openSourceVideoWith = new MenuItem(videoPopupMenu, SWT.PUSH);
					 openSourceVideoWith.setText("Open Source Video With");
					 
					 MenuItem openTranscodedVideoWith = new MenuItem(videoPopupMenu, SWT.PUSH);
					 openTranscodedVideoWith.setText("Open Transcoded Video With");
				     
				     videoPopupMenu.setVisible(true);
				     openSourceVideo.addSelectionListener(new SelectionAdapter()
				     {
				    	   public void widgetSelected(SelectionEvent e)
				    	   {
				    		   playMedia(f_mediaType, f_id, false);
				    	   }			    	  
				     });
				     
				     openSourceVideoWith.addSelectionListener(new SelectionAdapter()
				     {
				    	   public void widgetSelected(SelectionEvent e)
				    	   {
				    		   playMediaWith(f_mediaType, f_id, false);
				    	   }			    	  
				     });
				     
				     openTranscodedVideoWith.addSelectionListener(new SelectionAdapter()
				     {
				    	   public void widgetSelected(SelectionEvent e)
				    	   {
				    		   playMediaWith(f_mediaType, f_id, true);
				    	   }			    	  
				     });
				     return true;
				}
				else
				{	
					// A normal click on video plays the transcoded file, which needs the device
					// type set by setPageSize.
					return this.playMedia(mediaType, downloadedId, true);
				}
			}
			return false;
		}
		
		public int getCurrentEndPosition()
	    {	    	
	    	return this.nativegetCurrentPosition(nativeHandle);
	    }	
		
		public int getMaxPosition()
	    {    	
	    	return this.nativegetMaxPosition(nativeHandle);
	    }
		
		public void closeBook()
	    {    	
	    	this.nativecloseBookIphone(nativeHandle);
	    	// Setting the handle to 0 after the native close makes isBookOpen return false from
	    	// here on.
	    	nativeHandle = 0;
	    }
		
		public void gotoPosition(int position)
	    {    	
	    	this.nativegotoPosition(position, nativeHandle);
	    }
		
		public boolean gotoStartReading(boolean pageDirectionRTL)
	    {    	
	    	return this.nativegotoStartReading(pageDirectionRTL, nativeHandle);
	    }
		
		public void applyFontSize(int fontSize)
	    {	    			
	    	this.nativesetFontSize(fontSize, nativeHandle);
					
	    }
		
		public int[] getVideoRecIndices(String currentPageId)
		{
			return this.nativeGetVideoRecIndices(currentPageId, nativeHandle);
		}
		
		public int[] getVideoTagPositions()
		{
			return this.nativeGetVideoTagPositions(nativeHandle);
		}
		
		public long downloadVideo(long downloadId)
		{
			return this.nativedownloadVideo(downloadId, nativeHandle);
		}
	    
	    /**
	     * native functions of iphone
	     */	
	    
	    public native long init(String filePath);	    
	    /**
	     * Each of these takes nativeHandle as its bookId argument, so a call made before openBook
	     * passes 0.
	     */
	    public native int nativegetCurrentStartPosition(long bookId);
	    public native boolean nativeisNextPagePossible(long bookId);
	    public native boolean nativeisPreviousPagePossible(long bookId);
	    public native void nativenextPage(long bookId);
	    public native void nativepreviousPage(long bookId);
	    public native boolean nativegotoTOC(long bookId);
	    public native void nativefirstPage(long bookId);
	    public native void nativedrawPageInIphone(long bookId);
	    public native void nativesetSize(int width, int height, long bookId);
	    public native boolean nativesetDefaultParagraphSpacing(int spacing, long bookId);
	    public native void nativeenableHighResolutionImages(boolean value, long bookId);
	    public native boolean nativesetDefaultParagraphIndentation(int spacing, long bookId);
	    
	    
	    public native long nativemouseUp(int x, int y, long bookId);
	    public native int nativegetCurrentPosition(long bookId);
	    public native int nativegetMaxPosition(long bookId);
	    public native void nativecloseBookIphone(long bookId);
	    public native void nativegotoPosition(int position, long bookId);
	    public native boolean nativegotoStartReading(boolean pageDirectionRTL, long bookId);
	    public native void nativesetFontSize(int fontSize, long bookId);
	    public native long nativedownloadMultimedia(long downloadId, long bookId);
	    
	    public native void nativegotoCover(long bookId);
	    
	    public native int[] nativeGetVideoRecIndices(String currentPageId, long bookId);
	    public native int[] nativeGetVideoTagPositions(long bookId);
	    public native long nativedownloadVideo(long downloadId, long bookId);

	    //Ignorable calls
	    @Override public void setLabel(String label) {}
	    @Override public void setFontWeight(int weight) {}
		/**
		 * The page count still comes from the engine, not the native side.
		 */
		@Override public int getPageCount() {
			return this.engine.getPageCount();
		}
		@Override public void setLineHeight(int lineHeight) {}
		@Override public void setMargin(int vmargin) {}
		@Override public void clearHighlights() {this.engine.display.clearHighlights();}
		
		//Ignorable calls for iPhone
		@Override public boolean isFeatureEnabled(int feature) { return false; }
		@Override public void setFeatureEnabled(int feature) {}
		@Override public void setHyphenation(boolean enabled) {}
		@Override public void gotoCover() {this.nativegotoCover(nativeHandle); }

	    // Check whether iPhone book view is ready
	    public boolean isBookOpen()
	    {	   	    		    	
	    	// Before openBook and after closeBook nativeHandle is 0, and no book is open.
	    	if(nativeHandle == -1 || nativeHandle == 0) 
	    		return false;
	    	    	
	    	return true;
	    }
		/**
		 * No page blocks are built on this path: createPageBlock returns null and acceptBlock
		 * returns false, so callers must handle both.
		 */
		@Override
		public PageBlock createPageBlock(Page page, int width, ReaderSettings style, BookSource book, int height, int offset, int overflow)
		{
			return null;
		}
		@Override
		public boolean acceptBlock(PageBlock block)
		{
			return false; 
		}
		/**
		 * Returns the random folder id chosen by the latest openBook.
		 */
		public long getBookId() {
			return this.localBookId;
		}
		/**
		 * Audio codes are checked first; a code found in neither map gives null.
		 */
		public String getMediaExtension(long formatCode) {
			String extension = audioExtensions.get((int)formatCode); 
			if (extension != null)
				return extension;
		
			return videoExtensions.get((int)formatCode);
		}
		public void setTranscodeManager(VideoTranscoder transcodeManager) {
			this.transcodeManager = transcodeManager; 

		}
		
		/**
		 * Lets downloadMultimedia return the stored type code instead of downloading again.
		 */
		public void addDownloadedMedia(long mediaId, long mediaType)
		{
			this.downloadedMediaIds.put(new Long(mediaId), new Long(mediaType));
		}
}
