/*
 * Adapts a native page reader, reached through JNI, to the BaseReader interface, and pairs it with
 * a BookController that answers navigation, TOC, guide and metadata queries on the Java side.
 * loadNativeLibrary must run before any native method is called. open then creates the native
 * handle from the book's directory, opens the controller, starts a search session and draws the
 * first page, and release closes all three. Section and page-info queries first seek the
 * controller to the native start position so both sides agree. Taps on media resolve an asset
 * natively, then play audio or video files under the book directory, where videos may wait on a
 * transcode worker.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.common.FileUtils;
import com.amazon.ebook.booklet.indexing.BookletSession;
import com.amazon.epub.reader.graphics.GraphicsContext;
import com.amazon.epub.reader.graphics.PageImage;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.ShellDialog;
import com.amazon.epub.reader.transcode.TranscodeWorker;
import com.amazon.dalvilix.common.reader.BaseReader;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.ReaderUtils;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.search.ContentManager;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.history.HistoryRecorder;
import com.dalvilix.pagination.BookController;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.Annotation;
import com.dalvilix.pagination.MediaCatalog;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Indexer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class BookViewManager_Iphone extends BaseReader {
	/**
	 * File name of the JNI library that loadNativeLibrary loads from the lib folder under the
	 * working directory.
	 */
	private static final String JNI_LIB = "iphonelib.jni";

	/**
	 * Parent for message boxes, the media dialog and context menus, and the display used to load
	 * the rendered page image.
	 */
	private Shell shell;

	/**
	 * Plays media files once playMedia or playMediaWith has found them on disk.
	 */
	private final PlatformPreviewer platform = PlatformServices.getInstance();
	private Logger logger = Logger.getLogger(this.getClass().getName());
	// Device type used in the file names of transcoded videos
	private String deviceType = null;
	// Keeps track of transcoded mediaIds to native assetId
	private HashMap<Long, Long> downloadedMedia = new HashMap<Long, Long>();
	// Transcoder module to transcode videos
	private TranscodeWorker transcodeTracker;

	/**
	 * Handle returned by init in open and passed to every native call. It is 0 before open and
	 * after closeBook, and -1 when init failed.
	 */
	private long nativeHandle;

	/**
	 * Search session created only after a successful open and closed in release. search and
	 * isSearchIndexReady need it to be non-null.
	 */
	private BookletSession session = null;

	// Default font size
	private final int defaultFontSize = 3;

	// temporary directory where metadata for this book will be stored
	private String bookDirectory;

	// whether the page is wider than it is high
	private boolean landscape = false;

	public String getBookDirectory() {
		return bookDirectory;
	}

	/**
	 * Java-side controller for the same book. It has its own position, so section queries re-seek
	 * it to the native start position before asking.
	 */
	BookController bookController;

	/**
	 * Builds the controller from the given book source and listeners. No native state exists until
	 * open is called.
	 */
	public BookViewManager_Iphone(Shell shell,
			com.dalvilix.engine.format.pdb.BookStore bookSource,
			FontFactory screenSpecs, ImageFactory sizing,
			TextMetrics supportedFormats, MediaCatalog mediaCatalog,
			HistoryRecorder readerContext,
			BookController.ChangeListener changeListener, BookController.MediaListener mediaListener) {

		this.shell = shell;
		this.bookController = BookController.newController(bookSource,
				screenSpecs, sizing, supportedFormats, mediaCatalog, readerContext,
				changeListener, mediaListener);
		this.bookSource = bookSource;
	}

	/**
	 * Plain factory that forwards every argument to the constructor.
	 */
	public static BookViewManager_Iphone create(Shell shell,
			com.dalvilix.engine.format.pdb.BookStore bookSource,
			FontFactory screenSpecs, 
			ImageFactory sizing,
			TextMetrics supportedFormats, 
			MediaCatalog mediaCatalog,
			HistoryRecorder readerContext, 
			BookController.ChangeListener changeListener, BookController.MediaListener mediaListener) {
		return new BookViewManager_Iphone(shell, bookSource, screenSpecs,
				sizing, supportedFormats, mediaCatalog, readerContext,
				changeListener, mediaListener);
	}

	// Loads the iphone native library and makes sure the LocalLib directory exists
	public static void loadNativeLibrary() {
		// The library is loaded by absolute path from the working directory, so the process must
		// start in the folder that holds lib.
		String currentDirectory = System.getProperty("user.dir");
		String lib;
		try {
			lib = currentDirectory + File.separator + "lib" + File.separator
					+ JNI_LIB;
			System.load(lib);
		} catch (final Throwable e) {
			// Any load failure, including UnsatisfiedLinkError, is rethrown unchecked so callers
			// don't go on to native calls that can't link.
			throw new IllegalStateException(e);
		}

		String localLibPath = currentDirectory + File.separator + "LocalLib";
		File localLibDir = new File(localLibPath);
		// mkdir runs when the path is absent or is not a directory. In the second case a plain
		// file already holds the name.
		if (!localLibDir.exists()
				|| (localLibDir.exists() && !localLibDir.isDirectory()))
			localLibDir.mkdir();
	}

	@Override
	public GuideInfo getGuideData()
	{
		// Fills the guide from the controller's navigator elements and not from the native reader.
		GuideInfo guideInfo = new GuideInfo();
		guideInfo.loadMobi7Guide(this.bookController.navigator.getElements());
		return guideInfo;
	}
	
	public boolean hasForwardSection() {
		// Seeks the controller to the native page start first, so hasForward answers for the page
		// actually shown.
		bookController.seekTo(this.getCurrentStartPosition());
		return this.bookController.navigator.hasForward();
	}

	public boolean hasBackwardSection() {
		bookController.seekTo(this.getCurrentStartPosition());
		return this.bookController.navigator.hasBackward();
	}

	@Override
	public boolean gotoGuideItem(Object item) {
		// The item must be an Annotation, or the cast throws. It is added to the navigator, the
		// native reader is moved to the controller's current position, and the method returns true
		// in every case.
		bookController.navigator.addElement((Annotation) item);
		this.gotoPosition(this.bookController.getCurrentPosition());
		return(true);
	}

	public int getForwardPosition() throws IOException {
		// Same seek-then-ask pattern as hasForwardSection. The forward page's position is returned
		// as an int.
		bookController.seekTo(this.getCurrentStartPosition());
		return this.bookController.pages.forward().position();
	}

	public int getBackwardPosition() throws IOException {
		bookController.seekTo(this.getCurrentStartPosition());
		return this.bookController.pages.backward().position();
	}

	/**
	 * Returns the controller's current page after syncing it to the native start position.
	 * getSectionPosition passes this to ReaderUtils.
	 */
	public Indexer getPageInfo() throws IOException {
		bookController.seekTo(this.getCurrentStartPosition());
		return this.bookController.pages.current();
	}

	// Returns the start position of the current page of the displayed book
	@Override
	public int getCurrentStartPosition() {
		return nativegetCurrentStartPosition(nativeHandle);
	}

	public ElementFilter getNavigationTree() {
		return this.bookController.getFilter();
	}
	
	@Override
	public boolean open(String filename, String password, boolean discardCache) throws BookFormatException {
		// The metadata is built first only to find the file path, whose parent becomes
		// bookDirectory.
		BookMetadata temp = new BookMetadata(filename, bookSource);
		this.bookDirectory = new File(temp.getFilePath()).getParent();
		// The trailing separator lets the native side append file names directly.
		this.nativeHandle = init(bookDirectory + File.separator);
		// The controller opens the book before the native handle is checked, so this runs even
		// when init returned -1.
		bookController.openBook(temp, discardCache);
		bookController.setReady(false);
		if (nativeHandle != -1) {
			// The session is keyed by the controller's metadata file path. FileUtils also tracks
			// it.
			session = new BookletSession(bookController.getMetadata().getFilePath(),
									     bookSource);
			FileUtils.trackSession(session);
			//sets the default font size
			coverEnabled = true;
			this.setFontSize(defaultFontSize);
			// With a null context, renderPage draws natively but copies nothing back.
			this.renderPage((GraphicsContext)null);
			if (ReaderManager.getInstance().isJapaneseBook())
				coverEnabled = false;
			return true;
		} else {
			// The controller stays opened and no session is created when this is thrown.
			throw new BookFormatException("Book failed to open in iphone reader");
		}
	}

	@Override
	public void setFontSize(float size) {
		// The cast truncates toward zero, so 3.9 becomes 3. It selects the int overload, which
		// calls the native setter, so there is no recursion.
		this.setFontSize( (int) size);
	}
	
	// initialize a native Iphone object which uses the temporary directory to
	// store the new information
	public native long init(String dirPath);

	@Override
	public boolean canGoNext() {
		return nativeisNextPagePossible(nativeHandle);
	}

	@Override
	public boolean canGoPrevious() {
		return nativeisPreviousPagePossible(nativeHandle);
	}

	@Override
	public void gotoNextPage() {
		nativenextPage(nativeHandle);
	}

	@Override
	public void gotoPreviousPage() {
		nativepreviousPage(nativeHandle);
	}

	@Override
	public boolean gotoToc() {
		return nativegotoTOC(nativeHandle);
	}

	@Override
	public void gotoFirstPage() {
		nativefirstPage(nativeHandle);
	}
	
	public void drawPage() {
		nativedrawPageInIphone(nativeHandle);
	}
	
	@Override
	public void setPageSize(int width, int height) {
		// Equal width and height count as portrait.
		landscape = (width > height);
		// A dimension of exactly 320 in either direction selects "iPhone", so 320x480 and 480x320
		// both give iPhone and 768x1024 gives iPad. The value ends up in transcoded video file
		// names and in transcode status checks.
		if ((width == 320) || (height == 320)) {
			deviceType = "iPhone";
		} else {
			deviceType = "iPad";
		}
		// Controller layout and native reader both get the same size so their pagination matches.
		bookController.layout.setSize(width, height);
		nativesetSize(width, height, nativeHandle);
	}

	@Override
	public boolean setDefaultParagraphSpacing(int paragraphSpacing) {
		return nativesetDefaultParagraphSpacing(paragraphSpacing, nativeHandle);
	}

	@Override
	public void enableHighResolutionImages(boolean highRes) {
		nativeenableHighResolutionImages(highRes, nativeHandle);
	}

	@Override
	public boolean setDefaultParagraphIndentation(int paragraphIndentation) {
		return nativesetDefaultParagraphIndentation(paragraphIndentation,
				nativeHandle);
	}

	public void showAlert(String message, String title) {

		// Title and message share one box, title first on its own line, shown with an error icon
		// and an OK button.
		showMessage(title + '\n' + message, SWT.ICON_ERROR | SWT.OK);

	}

	private void showMessage(final String message, final int style) {
		// The box takes the shell's title text. open blocks until the user dismisses it.
		final MessageBox popup = new MessageBox(shell, style);
		popup.setText(shell.getText());
		popup.setMessage(message);
		popup.open();
	}
	
	// Keeps track of extension to access audio files of different formats
	private static final HashMap<Integer, String> audioExtensions = 
	new HashMap<Integer, String>() {{
		put(40,"mp3");
		put(101,"aac");
		put(102,"m4a");
		put(103,"m4b");
		put(104,"m4p");
		put(105,"m4r");
	 }};

	// Keeps track of extension to access video files of different formats
	private static final HashMap<Integer, String> videoExtensions = 
	new HashMap<Integer, String>() {{
		put(41,"mp4");
		put(42,"m4v");
		put(43,"mpg");
		put(44,"mpeg");
		put(45,"ps");
		put(46,"ts");
	 }};
	 
	// Compose the media path
	private String buildMediaPath(long mediaType, long mediaId, boolean transcoded) {
		// Example with bookDirectory "/b" and id 7: type 40 gives /b/media7.mp3. Type 41 gives
		// /b/source-videos/media7.mp4, or /b/transcoded-videos/media7_transcoded_iPhone.mp4 when
		// transcoded and deviceType is "iPhone".
		String path = bookDirectory + File.separator;
		if(audioExtensions.get((int)mediaType) != null)
		{
			path = path.concat("media" + String.valueOf(mediaId) + "." + audioExtensions.get((int)mediaType));
		}	
		else 
		{
			// Transcoded videos are always .mp4 whatever the source type. A type found in neither
			// table, when not transcoded, gets the text "null" as its extension through string
			// concatenation.
			if (transcoded)
				// Use suffix _transcoded_<device type>.mp4
				path = path.concat("transcoded-videos" + File.separator + "media" + String.valueOf(mediaId) + "_transcoded_" + deviceType + ".mp4");
			else
				path = path.concat("source-videos" + File.separator + "media" + String.valueOf(mediaId) + "." + videoExtensions.get((int)mediaType));
		}
		return path;
	}
	
	public boolean playMedia(long mediaType, long mediaId, boolean transcoded) {
		String path = buildMediaPath(mediaType,mediaId, transcoded);
		File m = new File(path);
		// Fails when a transcode is wanted but not finished for this device type, or when the file
		// is absent or not a regular file. The tracker is only consulted for transcoded requests,
		// but requestTranscode runs on every failure, so setTranscodeWorker must have been called
		// first.
		if ((transcoded && !transcodeTracker.isDone((int)mediaId,deviceType)) || !m.exists() || !m.isFile())
		{
			// The alert is skipped once the shell is disposed, but the transcode is still
			// requested.
			if (!shell.isDisposed()) {
				// Show Transcoding Incomplete
				showAlert(SWTReader.getKprMessages().getString("video_not_transcoded"), SWTReader.getKprMessages().getString("transcoding_incomplete"));
			}
			transcodeTracker.requestTranscode(mediaId);
			return false;
		}

		return platform.playMedia(path);
	}

	public boolean playMediaWith(long mediaType, long mediaId, boolean transcoded)
	{
		// Same checks and fallback as playMedia. The alert text here is fixed English rather than
		// bundle messages, and the platform is asked to play with a user-chosen application.
		String path = buildMediaPath(mediaType, mediaId, transcoded);
		File m=new File(path);
		if ((transcoded && !transcodeTracker.isDone((int)mediaId,deviceType)) || !m.exists() || !m.isFile())
		{
			if (!shell.isDisposed()) {
				// Show Transcoding Incomplete
				showAlert(new String("The video is not transcoded yet.  Please try after some time.  You can view the source video using right click option"), "Transcoding Incomplete");
			}
			transcodeTracker.requestTranscode(mediaId);
			return false;
		}
		return platform.playMediaWith(path);
	}

	// Setter function for transcode tracker
	public void setTranscodeWorker(TranscodeWorker obj)
	{
		transcodeTracker = obj;
	}

	// Keeps track of downloaded media ids
	public void registerMedia(long mediaId, long assetId)
	{
		// A later call with the same mediaId replaces the earlier asset id.
		downloadedMedia.put(new Long(mediaId), new Long(assetId));
	}

	// Checks if mediaId for the videos to be played has been downloaded or not
	private boolean hasDownloadedMedia(long mediaId) 
	{
		if (downloadedMedia.get(new Long(mediaId))==null)
			return false;
		else
			return true;
	}

	// Gets asset id for the media downloaded to the temporary directory
	private long getDownloadedMedia(long mediaId) 
	{
		// Unboxing throws if the id is absent, so callers check hasDownloadedMedia first.
		return downloadedMedia.get(new Long(mediaId)).longValue();
	}

	// If media has been downloaded, the corresponding asset id is returned, else
	// sets up the downloads and returns a corresponding asset id
	public long ensureMediaDownloaded(long mediaId) 
	{	
		// The native download's result is returned but not stored in downloadedMedia. A repeat
		// call downloads natively again unless registerMedia recorded the id.
		if (!hasDownloadedMedia(mediaId)) 
			return nativedownloadMultimedia(mediaId, nativeHandle);
		else 
			return getDownloadedMedia(mediaId);
	}
	
	public boolean handleMouseUp(final int x, final int y, boolean contextMenuRequested) {
		// Native result encoding: negative means the tap was not handled, 0 means handled with no
		// media, and a positive value is the media id.
		long mediaId = nativemouseUp(x, y, nativeHandle);
		if (mediaId < 0)
			return false;
		if (mediaId == 0)
			return true;
		// A dialog is shown while the media is fetched. The finally block closes it even when the
		// download throws.
		ShellDialog dlg = new ShellDialog() {

			@Override
			protected void initContent(Shell shell) {
				shell.setLayout(new MigLayout());
				shell.setText(SWTReader.getKprMessages().getString("opening_multimedia"));
				Label lbl = new Label(shell, SWT.NONE);
				lbl.setText(SWTReader.getKprMessages().getString("opening_media_object"));
			}
		};
		dlg.open(shell, true);
		long mediaType;
		try {
			// The returned value is looked up in the audio and video tables below to pick how the
			// media is played.
			mediaType = ensureMediaDownloaded(mediaId);
		} finally {
			dlg.close();
		}
		// Check if the media is of type audio or video based on its extension
		if (audioExtensions.get((int) mediaType) != null)
			if (contextMenuRequested)
			{
				// The context menu offers one entry that opens the audio with another application.
				// It returns true at once, and playback happens only on selection.
				final Menu contextMenu = new Menu(shell, SWT.POP_UP);
				final MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
				item.setText(SWTReader.getKprMessages().getString("open_audio_with"));
				contextMenu.setVisible(true);
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						playMediaWith(mediaType, mediaId, false);
					}
				});
				return true;
			}
			else
			{
				// Audio is never transcoded, so the file under the book directory is played
				// directly.
				return playMedia(mediaType, mediaId, false);
			}
		else
			if (videoExtensions.get((int)mediaType) != null)
				if (contextMenuRequested)
				{
					// Three entries: play the source video, open the source with another
					// application, or open the transcoded copy with another application.
					final Menu contextMenu = new Menu(shell, SWT.POP_UP);
					MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
					item.setText(SWTReader.getKprMessages().getString("open_source_video"));
					MenuItem item2 = new MenuItem(contextMenu, SWT.PUSH);
					item2.setText(SWTReader.getKprMessages().getString("open_source_video_with"));
					MenuItem item3 = new MenuItem(contextMenu, SWT.PUSH);
					item3.setText(SWTReader.getKprMessages().getString("open_transcoded_video_with"));
					contextMenu.setVisible(true);
					item.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							playMedia(mediaType, mediaId, false);
						}
					});
					item2.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							playMediaWith(mediaType, mediaId, false);
						}
					});
					item3.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							playMediaWith(mediaType, mediaId, true);
						}
					});
					return true;
				}
				else
				{
					// A plain tap on a video plays the transcoded copy, which may only trigger a
					// transcode request and an alert.
					return playMedia(mediaType, mediaId, true);
				}
			else
				return false;
	}
	
	// Native Iphone functions to invoke the methods of the native library
	public native int nativegetCurrentStartPosition(long handle);

	public native boolean nativeisNextPagePossible(long handle);

	public native boolean nativeisPreviousPagePossible(long handle);

	public native void nativenextPage(long handle);

	public native void nativepreviousPage(long handle);

	public native boolean nativegotoTOC(long handle);

	public native void nativefirstPage(long handle);

	public native void nativedrawPageInIphone(long handle);

	public native void nativesetSize(int width, int height, long handle);

	public native boolean nativesetDefaultParagraphSpacing(int paragraphSpacing,
			long handle);

	public native void nativeenableHighResolutionImages(boolean highRes,
			long handle);

	public native boolean nativesetDefaultParagraphIndentation(
			int paragraphIndentation, long handle);
	
	/**
	 * The return encoding is described in handleMouseUp.
	 */
	public native long nativemouseUp(int x, int y, long handle);

	@Override
	public int getCurrentEndPosition() {
		// The native current position serves as the end of the visible page, paired with the start
		// position.
		return nativegetCurrentPosition(nativeHandle);
	}

	@Override
	public int getMaxPosition() {
		return nativegetMaxPosition(nativeHandle);
	}

	public native int nativegetCurrentPosition(long handle);

	public native int nativegetMaxPosition(long handle);

	public void closeBook() {
		// The handle is reset to 0 after the native close so isOpen reports closed and no stale
		// handle is reused.
		nativecloseBookIphone(nativeHandle);
		nativeHandle = 0;
	}

	public native void nativecloseBookIphone(long handle);
	
	// Positions the page mark to the parameter passed
	@Override
	public void gotoPosition(int position) {
		// Native side only. The controller is re-synced lazily by the section query methods.
		nativegotoPosition(position, nativeHandle);
	}

	@Override
	public boolean gotoStartReading(boolean assumeVisualLocale) {
		return nativegotoStartReading(assumeVisualLocale, nativeHandle);
	}
	
	public native void nativegotoPosition(int position, long handle);

	public native boolean nativegotoStartReading(boolean b, long handle);

	// Sets the font size of the native reader
	public void setFontSize(int fontSize) {
		// Only the native reader changes size. The controller's layout is not told.
		nativesetFontSize(fontSize, nativeHandle);
	}

	public native void nativesetFontSize(int fontSize, long handle);

	// Returns the video record indices for the given path
	public int[] getVideoRecIndices(String path) {
		return nativeGetVideoRecIndices(path, nativeHandle);
	}

	// Returns the positions of the video tags of the displayed book
	public int[] listVideoTagPositions() {
		return nativeGetVideoTagPositions(nativeHandle);
	}

	public native long nativedownloadMultimedia(long mediaId, long handle);

	public native void nativegotoCover(long handle);

	public native int[] nativeGetVideoRecIndices(String path, long handle);

	public native int[] nativeGetVideoTagPositions(long handle);

	// Downloads the video with the given id through the native library
	public long downloadVideo(long mediaId) {
		// Unlike ensureMediaDownloaded, this neither checks nor updates downloadedMedia.
		return nativedownloadVideo(mediaId, nativeHandle);
	}

	public native long nativedownloadVideo(long mediaId, long handle);

	@Override
	public void setFontFamily(String fontFamily) {
		// The family name is passed to the layout searcher's search. The native reader gets no
		// font change.
		bookController.layout.getSearcher().search(fontFamily);
	}

	@Override
	public void setPadding(int padding) {}

	@Override
	public int getLanguageCode() {
		// Reported from the controller's locale id and not from the native side.
		return bookController.getLocaleId();
	}

	@Override
	public void setMarginBottom(int margin) {}

	@Override
	public void setMarginTop(int margin) {}

	@Override
	public void refresh() {
		// Only the controller layout cache is cleared, and the native page is not redrawn.
		bookController.layout.clearCache();
	}
	
	@Override
	public void setInverted(boolean inverted) {}

	public void gotoCover()
	{
		nativegotoCover(nativeHandle);
	}

	public boolean isOpen()
	{
		// -1 is the failed-init marker set by open. A handle that was never assigned, or was
		// cleared by closeBook, is 0 and counts as closed.
		if (nativeHandle == -1 || nativeHandle == 0)
			return false;
		else
			return true;
	}

	@Override
	public void highlightMatch(int position) {}
	
	public String getMediaExtension(long mediaType)
	{
		String temp = audioExtensions.get((int)mediaType);
		if (temp != null)
			return temp;
		return videoExtensions.get((int) mediaType);
	}
	
	@Override
	public void clearHighlights() {}

	@Override
	public boolean hasTocPage() {
		// Scans the navigator elements for one whose text is exactly "toc", case-sensitive. An
		// empty array gives false.
		Annotation [] elements = this.bookController.navigator.getElements();
		for(int cnt=0;cnt < elements.length; ++cnt)
		{ 
			if(elements[cnt].getText().equals("toc")) 
				return(true);
		}
		return(false);
	}

	@Override
	public boolean hasNcx() {
		// Returns the metadata's supported flag. getTocPositions depends on it to decide whether
		// TOC positions exist.
		BookMetadata temp = bookController.getMetadata();
		return (temp.isSupported());
	}
	
	@Override
	public boolean hasCover() {
		// The metadata's fixed-layout flag stands in as the answer.
		return(this.bookController.getMetadata().isFixedLayout());
	}

	private int getCurrentPageIndex(boolean nextPage) throws IOException {
		// Returns -1 when there is no section in the requested direction. A negative position from
		// the controller is also reduced to -1.
		int currentIndex = -1;
		if (nextPage) {
			if (hasForwardSection()) {
				currentIndex = getForwardPosition();
			}
		} else {
			if (hasBackwardSection()) {
				currentIndex = getBackwardPosition();
			}
		}
		return currentIndex >= 0 ? currentIndex : -1;
	}

	@Override
	public int getSectionPosition(boolean nextPage) {
		BookMetadata temp = bookController.getMetadata();
		// Unsupported metadata never reaches the controller and yields -1.
		if (!temp.isSupported()) {
			return -1;
		} else {
			try {
				// These three format codes take the page-stepping path. Every other format
				// searches the navigation tree around the current page.
				if ((temp.getFormat() == 257)
						|| (temp.getFormat() == 258)
						|| (temp.getFormat() == 259)) {
					return getCurrentPageIndex(nextPage);
				} else {
					return ReaderUtils.findTocPosition(getNavigationTree(), getPageInfo(), nextPage);
				}
			} catch (IOException e) {
				// The IOException is logged at SEVERE and rethrown unchecked, so callers see a
				// RuntimeException.
				logger.log(Level.SEVERE, e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}

	// Returns the location of a position
	@Override
	public int getLocationForPosition(int position) {
		// Integer math maps a position to a 1-based location. For example, 300 gives 300*2/3 =
		// 200, then (200 + 100) / 100 = 3. A position of 299 gives 199, then 299 / 100 = 2, so
		// truncation puts the location boundary exactly on multiples of 150, and positions 0 to
		// 149 are location 1.
		return ((position*2/3 + 100) / 100);
	}

	// Returns the position of a location
	@Override
	public int getPositionForLocation(int location) {
		// Inverse of getLocationForPosition. Location 3 gives (300 - 100) * 3 / 2 = 300, and
		// getLocationForPosition(300) returns 3 again. Location 1 gives 0, and location 0 gives
		// -150. Large locations can overflow int in location*100.
		return (((location*100) - 100))*3/2;
	}

	// Moves to the position of the location passed
	@Override
	public void gotoLocation(int location) {
		// The location is turned into a position through getPositionForLocation and then handed
		// to gotoPosition, which moves the native page mark.
		gotoPosition(getPositionForLocation(location));
	}

	@Override
	public List<Integer> getTocPositions() {
		// Returns null rather than an empty list when hasNcx is false, so callers must check for
		// null.
		if (hasNcx()) {
			return ReaderUtils.getTocPositions(bookController.getFilter());
		} else {
			return null;
		}
	}

	@Override
	public void showCover(Renderer obj) {
		// The native reader must move to the cover before drawing, or the current page is rendered
		// instead.
		this.gotoCover();
		this.drawPage(obj);
	}

	// Renders the current page into a new bitmap of the renderer
	@Override
	public void drawPage(Renderer obj) {
		// The bitmap size comes from the current landscape flag, which is set in setPageSize.
		// Calling this before setPageSize therefore renders at portrait dimensions.
		renderPage((GraphicsContext) obj.createBitmap(PageDimensions.forOrientation(landscape, false).width, PageDimensions.forOrientation(landscape, false).height));
	}
	
	// Draws the current page and copies its bitmap into the given context
	public void renderPage(GraphicsContext g) {

		// When drawing is disabled even the native draw is skipped, so nothing is written or
		// copied.
		if (!coverEnabled)
			return;

		// After the native draw, the page is read back from this image file in the book directory.
		String coverFileName = bookDirectory + File.separator + "a.bmp";
		drawPage();
	
		// A null context means draw natively only, as open does on first load.
		if (g == null)
			return;
		// Copies the image at its own bounds to the context's origin, with no scaling to the
		// target size.
		Image image = new Image(shell.getDisplay(), coverFileName);
		Rectangle rect = image.getBounds();
		
		PageImage temp = new PageImage(image, (int) (rect.width), (int) (rect.height));
		
		g.drawTo((Bitmap) temp, 0, 0);

		// Both the SWT image and the wrapper are freed right after the copy.
		image.dispose();
		temp.release();
	}

	// Handles a tap at the given coordinates unless the end flag is set
	@Override
	public int handleTap(Renderer renderer, int x,
			int y, boolean state, boolean start, boolean end) {
		// With end set, the tap is never dispatched and -1 is returned. Otherwise state is the
		// context-menu flag.
		if (!end && handleMouseUp(x, y, state)) {
			return 1;
		} else {
			return -1;
		}
	}
	
	@Override
	public String getExternalLink() {
		// The remaining overrides report fixed answers because the native reader exposes no such
		// feature: no link, search always reported busy and finished, no theme, no toggles, and no
		// font name.
		return null;
	}

	@Override
	public boolean isSearching() {
		return true;
	}

	@Override
	public void markSearchFinished() {}

	@Override
	public boolean setColorTheme(Theme theme) {
		return false;
	}

	@Override
	public boolean isFixedLayoutBook() {
		return false;
	}

	@Override
	public byte[] getImageData() {
		return null;
	}

	@Override
	public Orientation getOrientation() {
		return Orientation.UNDEFINED;
	}

	@Override
	public boolean isNextTogglablePossible() {
		return false;
	}

	@Override
	public boolean isPreviousTogglablePossible() {
		return false;
	}

	@Override
	public boolean hasTogglable() {
		return false;
	}

	@Override
	public boolean isTogglableOnPageTurn() {
		return false;
	}

	@Override
	public void release() {
		// The session is closed and cleared once, so a second release skips it but still calls
		// closeBook and releases the controller again.
		if (session!=null) {
			session.close();
			this.session = null;
		}
		closeBook();
		bookController.release();
	}

	@Override
	public int getTotalPages() {
		// Page count comes from the controller, not the native reader.
		return bookController.getPageNumber();
	}

	@Override
	public int getPreviousImagePosition(int position) {
		// Image searches use the display name from a fresh BookInfo together with the raw book
		// source and this reader.
		return ReaderUtils.findPreviousImageTag(getBookInfo().getDisplayName(), bookSource, this, position);
	}

	@Override
	public int getNextImagePosition(int position) {
		return ReaderUtils.findNextImageTag(getBookInfo().getDisplayName(), bookSource, this, position);
	}

	@Override
	public BookInfo getBookInfo() {
		// A new BookInfo is built on every call from the current metadata.
		return new BookInfo(bookController.getMetadata());
	}

	@Override
	public String getSnippet(int position) {
		return ReaderUtils.getSnippet(this, position, bookSource);
	}

	@Override
	public boolean isSearchIndexReady() {
		return session.isReady();
	}

	/**
	 * Raw book store shared by the controller, the search session and the ReaderUtils helpers.
	 */
	com.dalvilix.engine.format.pdb.BookStore bookSource;
	
	@Override
	public List<Integer> search(String query, SearchMode mode) {
		// The search mode is ignored, and the session answers every query the same way.
		return session.search(query);	
	}
	
	// Offsets found by the last search
	private List<Integer> recordedIndices = new ArrayList<Integer>();
	
	@Override
	public List<Integer> findWordPositions(String text, int position) {
		recordedIndices = ReaderUtils.findMatchingWordOffsets(bookSource, bookController.getMetadata(), text, position);
		return recordedIndices;
	}

	/**
	 * Gate for renderPage. open sets it and setDrawEnabled changes it.
	 */
	private boolean coverEnabled = true;

	@Override
	public boolean isSearchFinished() {
		return true;
	}

	@Override
	public boolean isRightToLeft() {
		return false;
	}

	@Override
	public boolean gotoEnd() {
		// Moves the native reader to the metadata's start position and reports success in every
		// case.
		this.nativegotoPosition(bookController.getMetadata().getStartPosition(), nativeHandle); 
		return true;
	}

	@Override
	public void setTwoColumnLayout(boolean twoColumns) {
		
	}

	@Override
	public String getFontName() {
		return null;
	}

	@Override
	public void setDrawEnabled(boolean enabled) {
		this.coverEnabled = enabled;
	}

	@Override
	public boolean selectFont(String font) {
		return false;
	}
	
	@Override
	public boolean isTapHandled() {
		return false;
	}

	@Override
	public void setScale(double scale) {
		
	}

	@Override
	public boolean panPage(int startX, int startY, int endX, int endY) {
		return false;
	}

	@Override
	public int computeOffset(Renderer renderer, int x, int y) {
		return -1;
	}

	@Override
	public boolean startSearch(String query, SearchListener listener) {
		return false;
	}
	
	@Override
	public com.amazon.dalvilix.common.reader.structs.BookSource getToc() {
		// The TOC is the controller's filter wrapped in a new BookSource on each call.
		ElementFilter navTree = this.bookController.getFilter();
		com.amazon.dalvilix.common.reader.structs.BookSource tableOfContents = new com.amazon.dalvilix.common.reader.structs.BookSource();
		tableOfContents.setMobi7Content(navTree);
		return(tableOfContents);
	}

	@Override
	public ContentManager getTextCursor() {
		return null;
	}

	@Override
	public String getWritingMode() {
		return null;
	}

	@Override
	public String getBookType() {
		return null;
	}

	@Override
	public String getRegionMagnification() {
		return null;
	}

	@Override
	public boolean supportsSearchList() {
		return false;
	}

	@Override
	public String getOrientationLock() {
		return null;
	}

	@Override
	public String getFixedLayout() {
		return null;
	}
}
