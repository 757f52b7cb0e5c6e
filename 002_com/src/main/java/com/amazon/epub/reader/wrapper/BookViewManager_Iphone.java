/*
 * Reads a book through two engines: a native reading library reached over JNI through a handle
 * from init, and a Java layout engine (HtmlTableRenderer) that supplies navigation, the table of
 * contents, page counts and book metadata. openDocument sets everything up in order: the book
 * directory, the native handle, the engine, a search indexer on a daemon thread, then the default
 * font size and a first native render. Page turns, positions, font size and drawing go to native
 * methods with the stored handle, while page-number queries first copy the native start position
 * into the engine. Clicks go through handleMouseUp to a native hit test, which can fetch a media
 * object and play it through the platform player, checking transcoded video with the transcode
 * worker. setPageSize must run before media is played, and release ends the session.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.ebook.booklet.index.SearchIndexer;
import com.amazon.epub.reader.dither.ImageWrapper;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.BaseBookReader;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.BookItem;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.history.HistoryRecorder;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.layout.HtmlTableRenderer;
import com.amazon.previewer.PreviewerUtils;
import com.amazon.epub.reader.transcode.TranscodeWorker;
import com.amazon.epub.reader.dither.GcCanvas;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.NcxUtils;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.TextCursor;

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

public class BookViewManager_Iphone extends BaseBookReader {

	/**
	 * Java layout engine; page-number methods sync its position from the native start position
	 * before asking it anything.
	 */
	HtmlTableRenderer engine;
	BookStore bookStore;
	/**
	 * Handle from init that every native call receives; it is 0 before openDocument and after
	 * closeBook, and -1 when init failed.
	 */
	private long nativeHandle;
	private Shell shell;
	/**
	 * Platform obtained once at construction; it plays media files by path.
	 */
	private final PlatformApplication player;
	private Logger logger;
	/**
	 * Null until setPageSize runs; it is then part of transcoded file names and of the
	 * transcode-done check.
	 */
	private String deviceType;

	/**
	 * Maps a media id to its type code; filled only by addDownloadedMedia, and read by
	 * downloadMultimedia to skip the native download.
	 */
	private HashMap<Long, Long> downloadedMediaIds;
	/**
	 * Set through setTranscodeManager; playMedia and playMediaWith call it whenever a media file
	 * cannot be played, so it must be set before any playback.
	 */
	private TranscodeWorker transcodeManager;
	/**
	 * Created by a successful openDocument and disposed by release; search and isSearchIndexReady
	 * read it with no null check.
	 */
	private SearchIndexer searchIndexer;
	
	/**
	 * Applied by openDocument right after the book opens.
	 */
	private final int defaultFontSize = 3;
	/**
	 * Parent directory of the book file; native init gets it with a trailing separator, and the
	 * rendered bitmap and media files are looked up under it.
	 */
	private String bookDirectory;
	/**
	 * Set by setPageSize; paint uses it to choose the margined canvas size.
	 */
	private boolean landscape = false;
	
	/**
	 * Media type codes that count as audio, mapped to file extensions; getMediaFilePath,
	 * handleMouseUp and getMediaExtension check this map before the video one. The double-brace
	 * form builds an anonymous HashMap subclass filled in its initializer.
	 */
	private static final HashMap<Integer, String> audioExtensions = new HashMap<Integer, String>() {{
		put(40, "mp3");
		put(101, "aac");
		put(102, "m4a");
		put(103, "m4b");
		put(104, "m4p");
		put(105, "m4r");
	}};
	
	/**
	 * Media type codes that count as video, mapped to the extensions of the source video files.
	 */
	private static final HashMap<Integer, String> videoExtensions = new HashMap<Integer, String>() {{
		put(41, "mp4");
		put(42, "m4v");
		put(43, "mpg");
		put(44, "mpeg");
		put(45, "ps");
		put(46, "ts");
	}};

	/**
	 * Replaced by each findWordPositions call with the list it returns.
	 */
	private List<Integer> recordedIndices = new ArrayList<Integer>();
 
	public String getBookDirectory(){ return bookDirectory; }
	
	/**
	 * Builds the wrapper without opening a book, so nativeHandle stays 0 and searchIndexer null
	 * until openDocument. The engine is created from the given factories and listeners, and the
	 * same book store is kept for book items and searches.
	 */
	public BookViewManager_Iphone(Shell shell, BookStore bookStore,
			FontFactory fontFactory, ImageFactory imageFactory, 
			TextMetrics textMetrics, SearchListener searchListener, 
			HistoryRecorder historyRecorder, HtmlTableRenderer.MemoryListener memoryListener,
			HtmlTableRenderer.RunnableWrapper runnableWrapper) {

		this.player = PlatformLauncher.getPlatform();
		
		this.logger = Logger.getLogger(getClass().getName());
		this.deviceType = null;
		this.shell = shell;
		this.downloadedMediaIds = new HashMap<Long, Long>();
		
		this.engine = HtmlTableRenderer.create(bookStore, fontFactory, imageFactory,
				textMetrics, searchListener, historyRecorder, memoryListener, runnableWrapper);
		this.bookStore = bookStore;
	}
	
	/**
	 * Static factory that forwards every argument unchanged to the constructor.
	 */
	public static BookViewManager_Iphone create(Shell shell,
			BookStore bookStore, FontFactory fontFactory, ImageFactory imageFactory, 
			TextMetrics textMetrics, SearchListener searchListener, 
			HistoryRecorder historyRecorder, HtmlTableRenderer.MemoryListener memoryListener,
			HtmlTableRenderer.RunnableWrapper runnableWrapper) {
		
		return new BookViewManager_Iphone(shell, bookStore, fontFactory, imageFactory, textMetrics, searchListener, historyRecorder, memoryListener, runnableWrapper);
	}

	/**
	 * Must run before any native method is called. The library is loaded from lib under the
	 * working directory, and any Throwable from the load, such as an UnsatisfiedLinkError, is
	 * rethrown as IllegalStateException so start-up stops there.
	 */
	public static void loadNativeLibrary() {
		String currentPath = System.getProperty("user.dir");
		try {
			System.load(currentPath + File.separator + "lib" + File.separator
					+ "iphonelib.jni");

		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
		String tempLocalLibPath = currentPath + File.separator
				+ "LocalLib";

		/*
		 * Local Libs Directory: <user.dir>/LocalLib
		 */
		File tempLocalLibDirectory = new File(tempLocalLibPath);
		// The condition reduces to "path is not a directory", so mkdir is tried when the path is
		// missing or is a plain file.
		if (!tempLocalLibDirectory.exists()
				|| (tempLocalLibDirectory.exists() && !tempLocalLibDirectory
						.isDirectory())) {
			tempLocalLibDirectory.mkdir();
		}

	}

	/**
	 * Builds guide data from the engine's navigation annotations, not from the native reader.
	 */
	public GuideData getGuideData() {
		GuideData guideData = new GuideData();
		guideData.loadMobi7Guide(engine.navigation.getAnnotations());

		return guideData;
	}

	/**
	 * Copying the native start position into the engine first makes the answer describe the page
	 * the native reader shows; the other page-number methods and getIndexer use the same step.
	 */
	public boolean hasNextPageNumber() {
		engine.updatePosition(getCurrentStartPosition());
		return engine.navigation.hasNextPage();
	}

	public boolean hasPreviousPageNumber() {
		engine.updatePosition(getCurrentStartPosition());
		return engine.navigation.hasPrevPage();
	}

	/**
	 * The item must be an Annotation, or the cast throws ClassCastException. Selecting it sets the
	 * engine's target position, which is then handed to the native reader; the method always
	 * returns true.
	 */
	@Override
	public boolean gotoGuideItem(Object item) {
		engine.navigation.select((Annotation) item);
		gotoPosition(engine.getTargetPosition());
		return true;
	}

	/**
	 * Uses the engine's next page directly; getAdjacentPageNumber calls hasNextPageNumber before
	 * this.
	 */
	public int getNextPageNumber() throws IOException {
		engine.updatePosition(getCurrentStartPosition());
		return engine.pages.getNextPage().getIndex();
	}

	public int getPreviousPageNumber() throws IOException {
		engine.updatePosition(getCurrentStartPosition());
		return engine.pages.getPreviousPage().getIndex();
	}

	public Indexer getIndexer() throws IOException {
		engine.updatePosition(getCurrentStartPosition());
		return engine.pages.getIndexer();
	}

	/**
	 * On by default and set on again by openDocument; setDrawEnabled changes it.
	 */
	boolean renderEnabled = true;

	/**
	 * The native draw always runs first when rendering is on. With a null canvas nothing more
	 * happens, which openDocument uses to render the first page without painting; otherwise the
	 * file a.bmp in the book directory is loaded and drawn at the origin.
	 */
	public void drawImage(GcCanvas canvas) {
		// When renderEnabled is false, drawImage does nothing. setDrawEnabled controls this flag.
		if(renderEnabled)
		{
			String bmpPath = bookDirectory + File.separator +  "a.bmp";
			drawPage();
			if(canvas == null)
				return;
			// SWT throws an SWTException here if the bitmap file cannot be read.
			Image img = new Image(shell.getDisplay(), bmpPath);
			Rectangle r = img.getBounds();
			ImageWrapper wrapper = new ImageWrapper(img, r.width, r.height);
			canvas.drawImage((Bitmap) wrapper, 0, 0);
			// Both the SWT image and the wrapper are disposed after each draw, because SWT images
			// hold system resources until disposed.
			img.dispose();
			wrapper.disposeImage();
		}

	}

	@Override
	public int handleTap(Surface surface, int x, int y, boolean button3Down,
			boolean videoFlashing, boolean doubleClick) {

		// Returns -1 for a double click, without sending it to the native reader, and also when
		// the click was not handled. Otherwise it returns 1.
		if (doubleClick || !handleMouseUp(x, y, button3Down))
		{
			return -1;
		}
		return 1;
	}

	@Override
	public String getExternalLink() {
		return null;
	}

	@Override
	public boolean isPaginated() {
		return true;
	}

	@Override
	public byte[] getImageData() {
		return null;
	}

	@Override
	public void release() {
		// The search indexer is closed and cleared first, then the native book, then the engine.
		// searchIndexer is set to null so a second release skips it.
		if(searchIndexer != null)
		{
			searchIndexer.dispose();
			searchIndexer = null;
		}
		closeBook();
		this.engine.close(); 
	}

	/**
	 * The page count comes from the engine, not from the native reader.
	 */
	@Override
	public int getTotalPages() {
		return engine.getPageCount();
	}

	@Override
	public BookInfo getBookInfo() {
		// The title is copied from the name that BookInfo takes from the engine's book item.
		BookInfo info = new BookInfo(engine.getBookItem());
		info.setTitle(info.getName());
		return info;
	}

	@Override
	public int getCurrentStartPosition() {
		return this.nativegetCurrentStartPosition(this.nativeHandle);
	}

	public ContentSource getContentSource() {
		return engine.getTableOfContents();
	}

	/**
	 * The order matters: the book directory must exist before native init, and the engine opens
	 * and is set inactive before the handle is checked. An init result of -1 throws
	 * BookFormatException before the search indexer is created. On success the indexer runs on a
	 * daemon thread, the default font size is applied and a first native render runs with no
	 * canvas.
	 */
	@Override
	public boolean openDocument(String filePath, boolean restoreState)
			throws BookFormatException {
		BookItem item = new BookItem(filePath, bookStore);
		this.bookDirectory = new File(item.getPath()).getParent();
		this.nativeHandle = init(this.bookDirectory + File.separator);

		engine.openBookWithRestore(item, restoreState);
		engine.setActive(false);
		if (this.nativeHandle == -1) {
			throw new BookFormatException(
					"Book failed to open in iphone reader");
		}
		// The search indexer is created only after the native handle is valid, so a failed open
		// leaves searchIndexer unset.
		searchIndexer = new SearchIndexer(engine.getBookItem().getPath(), bookStore);
		PreviewerUtils.startDaemonThread(searchIndexer);
		renderEnabled = true;
		// defaultFontSize is an int, so this calls the int overload that goes straight to the
		// native font size.
		setFontSize(defaultFontSize);
		drawImage(null);
		return true;
	}
	
	@Override
	public void setFontSize(float size)
	{
		// The size is passed to the native font size, truncated to an int.
		setFontSize((int) size);
	}

	/**
	 * Returns the native handle for the book in the given directory, or -1 when the book cannot be
	 * opened.
	 */
	public native long init(String temporaryFilePath);

	public boolean isNextPagePossible() {
		return this.nativeisNextPagePossible(this.nativeHandle);
	}

	public boolean canGoPrevious() {
		return this.nativeisPreviousPagePossible(this.nativeHandle);
	}

	public void gotoNextPage() {
		this.nativenextPage(this.nativeHandle);
	}

	public void gotoPreviousPage() {
		this.nativepreviousPage(this.nativeHandle);
	}

	public boolean gotoToc() {
		return this.nativegotoTOC(this.nativeHandle);
	}

	public void firstPage() {
		this.nativefirstPage(this.nativeHandle);
	}

	public void drawPage() {
		this.nativedrawPageInIphone(this.nativeHandle);
	}

	/**
	 * Width greater than height sets landscape, so a square size counts as portrait. For example,
	 * 1024 by 768 gives landscape and the second device string, and 320 by 480 gives portrait and
	 * the first. The size goes to both the engine view and the native reader.
	 */
	public void setPageSize(int width, int height) {
		this.landscape = width > height; 
		// A width or height of exactly 320 selects "iPhone", and anything else selects "iPad".
		// deviceType becomes part of transcoded video file names and transcode checks, so
		// setPageSize must run before media is played.
		if (width == 320 || height == 320) {
			deviceType = "iPhone";
		} else {
			deviceType = "iPad";
		}
		engine.view.setSize(width, height);
		this.nativesetSize(width, height, this.nativeHandle);
	}

	public boolean setDefaultParagraphSpacing(int spacing) {
		return this.nativesetDefaultParagraphSpacing(spacing, this.nativeHandle);
	}

	public void enableHighResolutionImages(boolean enable) {
		this.nativeenableHighResolutionImages(enable, this.nativeHandle);
	}

	public boolean setDefaultParagraphIndentation(int indentation) {
		return this.nativesetDefaultParagraphIndentation(indentation, this.nativeHandle);
	}

	public native int nativegetCurrentStartPosition(long handle);

	public native boolean nativeisNextPagePossible(long handle);

	public native boolean nativeisPreviousPagePossible(long handle);

	public native void nativenextPage(long handle);

	public native void nativepreviousPage(long handle);

	public native boolean nativegotoTOC(long handle);

	public native void nativefirstPage(long handle);

	public native void nativedrawPageInIphone(long handle);

	public native void nativesetSize(int width, int height, long handle);

	public native boolean nativesetDefaultParagraphSpacing(int spacing,
			long handle);

	public native void nativeenableHighResolutionImages(boolean value,
			long handle);

	public native boolean nativesetDefaultParagraphIndentation(int value,
			long handle);

	public native long nativemouseUp(int x, int y, long handle);

	/**
	 * The title becomes the first line of the message, above the message text; the dialog's own
	 * caption is the shell's text.
	 */
	public void showError(String message, String title) {
		showMessageBox(title + "\n" + message, SWT.ICON_ERROR | SWT.OK); //$NON-NLS-1$
	}
	
	/**
	 * MessageBox.open is modal and returns only after the user closes the box.
	 */
	private void showMessageBox(String text, int style) {
		MessageBox mb = new MessageBox(shell, style);
		mb.setText(shell.getText());
		mb.setMessage(text);
		mb.open();
	}
	
	/**
	 * There are three layouts, with the audio map checked first so the transcoded flag is ignored
	 * for audio. For id 7: type 40 gives media7.mp3 in the book directory; a transcoded video
	 * gives transcoded-videos/media7_transcoded_ plus deviceType plus .mp4; type 41 untranscoded
	 * gives source-videos/media7.mp4. A code in neither map makes string concatenation append
	 * "null" as the extension, and that file then fails the existence check.
	 */
	private String getMediaFilePath(long mediaType, long mediaId, boolean transcoded) {
		String videoFileName;

		String sourceVideoDirectory = bookDirectory + File.separator;
		if (audioExtensions.get((int) mediaType) != null) {
			videoFileName = sourceVideoDirectory.concat(
					"media" //$NON-NLS-1$
							+ String.valueOf(mediaId) + "." //$NON-NLS-1$
							+ audioExtensions.get((int) mediaType));
		}
		else if (transcoded == true) {
			videoFileName = sourceVideoDirectory
					.concat(("transcoded-videos" + File.separator) //$NON-NLS-1$
							+ ("media" + String.valueOf(mediaId) + "_transcoded_" //$NON-NLS-1$ //$NON-NLS-2$
							+ deviceType + ".mp4")); //$NON-NLS-1$
		} else {
			videoFileName = sourceVideoDirectory
					.concat(("source-videos" + File.separator) //$NON-NLS-1$
							+ ("media" + String.valueOf(mediaId) + "." //$NON-NLS-1$ //$NON-NLS-2$
							+ videoExtensions.get((int) mediaType)));
		}

		return videoFileName;
	}

	public boolean playMedia(long mediaType, long mediaId, boolean transcoded) {
		String videoFile = getMediaFilePath(mediaType, mediaId,
				transcoded);

		File file = new File(videoFile);
		
		// Java's && binds tighter than ||, so this reads (transcoded and not done) or missing or
		// not a regular file. Any of the three shows the error when the shell is alive, asks the
		// transcode manager to prioritize the id, and returns false.
		if (transcoded == true && !transcodeManager.isDone((int) mediaId, deviceType) || !file.exists() || !file.isFile()) {
			// Show Dialog box and go back
			if (!shell.isDisposed()) {
				String messageHeader = SWTReader.getKprMessages().getString("video_not_transcoded"); //$NON-NLS-1$
                String messageBody = SWTReader.getKprMessages().getString("transcoding_incomplete"); //$NON-NLS-1$
				showError(messageHeader,
                        messageBody);
			}
			// add to transcode list
			transcodeManager.prioritize(mediaId);
			return false; // Still not transcoded
		}

		/*
		 * If video is available call the code pf platform to play the video
		 */
		
		return player.playMedia(videoFile);
	}
	
	/**
	 * Builds the path and runs the same check as playMedia, but shows fixed message text and hands
	 * a playable file to the platform's playMediaWith.
	 */
	public boolean playMediaWith(long mediaType, long mediaId, boolean transcoded) {
		String videoFile = getMediaFilePath(mediaType, mediaId, transcoded);
		File file = new File(videoFile);
		
		if (transcoded == true && !transcodeManager.isDone((int) mediaId, deviceType) || !file.exists() || !file.isFile()) {
			// Show Dialog box and go back
			// TODO: Need localization
			if (!shell.isDisposed()) {
                String messageHeader = new String("The video is not transcoded yet.  Please try after some time.  You can view the source video using right click option");
                String messageBody = "Transcoding Incomplete";
				showError(messageHeader,
                                messageBody);
			}
			// add to transcode list
			transcodeManager.prioritize(mediaId);
			return false; // Still not transcoded
		}

		/*
		 * If video is available call the code pf platform to play the video
		 */
		return player.playMediaWith(videoFile);
	}

	/**
	 * Presence in the map is all that counts; the stored type is not checked.
	 */
	private boolean isMediaDownloaded(long id) {

		if (downloadedMediaIds.get(new Long(id)) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Only safe after isMediaDownloaded returned true, since unboxing a missing entry throws
	 * NullPointerException.
	 */
	private long getDownloadedMediaType(long id) {

		return downloadedMediaIds.get(new Long(id)).longValue();
	}

	/**
	 * Returns a media type code, from the map if the id was recorded, or else from the native
	 * download. The native result is not stored here, so repeated calls download again unless
	 * addDownloadedMedia records it.
	 */
	public long downloadMultimedia(long id) {

		if (!isMediaDownloaded(id))
			return this.nativedownloadMultimedia(id, this.nativeHandle);
		else
			return getDownloadedMediaType(id);

	}

	/*
	 * Handles a click at the given point and opens the media object hit
	 * there, if any.
	 */
	public boolean handleMouseUp(int x, int y, boolean button3Down) {
		
		// The native hit test gives a negative code when the click was not handled, 0 when it was
		// handled with no media, and otherwise a media id to fetch.
		long hitCode = this.nativemouseUp(x, y, this.nativeHandle);
		
		if (hitCode < 0) {
			return false;
		} 
		
		if (hitCode == 0) {
			return true;
		}

		/* Waiting dialog shown while the media object is fetched */
		ShellDialog waitDialog = new ShellDialog() {

			@Override
			protected void buildContent(Shell dialogShell) {

				dialogShell.setLayout(new MigLayout());
				dialogShell.setText(SWTReader.getKprMessages().getString("opening_multimedia")); //$NON-NLS-1$
				Label myLabel = new Label(dialogShell, SWT.NONE);
				myLabel.setText(SWTReader.getKprMessages().getString("opening_media_object")); //$NON-NLS-1$
			}

		};

		// The wait dialog opens before the fetch and closes in the finally block, so it goes away
		// even if the download throws.
		waitDialog.open(shell, true);

		long mediaType;
		try {
			/*
			 * Fetch the media object behind the hit
			 */
			mediaType = downloadMultimedia(hitCode);
		} finally {
			waitDialog.close();
		}

		// The type code decides the branch: audio plays the source file, video plays the
		// transcoded file, and a code in neither map returns false.
		if (audioExtensions.get((int) mediaType) != null) {
			if (button3Down) {
				final long p1 = mediaType;
				final long p2 = hitCode;
				// With button3Down set, a pop-up menu is shown instead of playing at once. Each
				// item captures the type (p1) and hit id (p2) in final locals for its listener.
				Menu contextMenu = new Menu(shell, SWT.POP_UP);

		 		MenuItem openAudio = new MenuItem(contextMenu, SWT.PUSH);
		 		openAudio.setText(SWTReader.getKprMessages().getString("open_audio_with"));
		 
		 		contextMenu.setVisible(true);
		 		//Select menu item and do corresponding function
		 		openAudio.addSelectionListener(new SelectionAdapter(){ 
		 			public void widgetSelected(SelectionEvent e){  playMediaWith(p1, p2, false); } 
		 		});
				// Returns true at once; playback happens later, only if the user picks the menu
				// item.
				return true;
			} else {
				return this.playMedia(mediaType, hitCode, false);
			}
		} else if (videoExtensions.get((int) mediaType) != null) {
			if (button3Down) {
				final long p1 = mediaType;
				final long p2 = hitCode;
				Menu contextMenu = new Menu(shell, SWT.POP_UP);
		 
		 		MenuItem openSourceVideo = new MenuItem(contextMenu, SWT.PUSH);
		 		openSourceVideo.setText(SWTReader.getKprMessages().getString("open_source_video"));
		 
		 		MenuItem openSourceVideoWith = new MenuItem(contextMenu, SWT.PUSH);
		 		openSourceVideoWith.setText(SWTReader.getKprMessages().getString("open_source_video_with"));
		 
		 		MenuItem openTranscodedVideo = new MenuItem(contextMenu, SWT.PUSH);
		 		openTranscodedVideo.setText(SWTReader.getKprMessages().getString("open_transcoded_video_with"));
	 
		 		contextMenu.setVisible(true);
		 		//Select menu item and do corresponding function
		 		openSourceVideo.addSelectionListener(new SelectionAdapter(){ 
		 			public void widgetSelected(SelectionEvent e){  playMedia(p1, p2, false); } 
		 		});
		 		//Select menu item and do corresponding function
		 		openSourceVideoWith.addSelectionListener(new SelectionAdapter(){ 
		 			public void widgetSelected(SelectionEvent e){  playMediaWith(p1, p2, false); } 
		 		});
		 		//Select menu item and do corresponding function
		 		openTranscodedVideo.addSelectionListener(new SelectionAdapter(){ 
		 			public void widgetSelected(SelectionEvent e){  playMediaWith(p1, p2, true); } 
		 		});
				return true;
			} else {
				// A plain click on video asks for the transcoded file, so playback fails and
				// prioritizes transcoding until the transcode worker reports it done.
				return this.playMedia(mediaType, hitCode, true);
			}

		} else {
			return false;
		}
	}

	/**
	 * The native current position is used as the end of the visible page.
	 */
	public int getCurrentEndPosition() {
		return this.nativegetCurrentPosition(this.nativeHandle);
	}

	public int getMaxPosition() {
		return this.nativegetMaxPosition(this.nativeHandle);
	}

	/**
	 * Resetting the handle to 0 makes canGoNext report false afterwards.
	 */
	public void closeBook() {
		this.nativecloseBookIphone(this.nativeHandle);
		this.nativeHandle = 0;
	}

	public void gotoPosition(int pos) {
		this.nativegotoPosition(pos, this.nativeHandle);
	}

	public boolean gotoStartReading(boolean assumeVisualLocale) {
		return this.nativegotoStartReading(assumeVisualLocale, this.nativeHandle);
	}

	public boolean gotoEnd() {
		this.nativegotoPosition(engine.getBookStart(), this.nativeHandle);
		return true;
	}

	public void setFontSize(int val) {
		this.nativesetFontSize(val, this.nativeHandle);
	}

	public int[] getVideoRecIndices(String name) {
		return this.nativeGetVideoRecIndices(name, this.nativeHandle);
	}

	public int[] getVideoTagPositions() {
		return this.nativeGetVideoTagPositions(this.nativeHandle);
	}

	public long downloadVideo(long id) {
		return this.nativedownloadVideo(id, this.nativeHandle);
	}

	public native int nativegetCurrentPosition(long handle);

	public native int nativegetMaxPosition(long handle);

	public native void nativecloseBookIphone(long handle);

	public native void nativegotoPosition(int pos, long handle);

	public native boolean nativegotoStartReading(boolean assumeVisualLocale, long handle);

	public native void nativesetFontSize(int val, long handle);

	public native long nativedownloadMultimedia(long id, long handle);

	public native void nativegotoCover(long handle);

	public native int[] nativeGetVideoRecIndices(String name, long handle);

	public native int[] nativeGetVideoTagPositions(long handle);

	public native long nativedownloadVideo(long id, long handle);

	/**
	 * Only the engine view's style changes; the native reader does not receive the family.
	 */
	@Override
	public void setFontFamily(String fontFamily) {
		engine.view.getStyle().setName(fontFamily);
	}

	/**
	 * Left empty; the native font size changes only through setFontSize.
	 */
	@Override
	public void setDefaultFontSize(int defaultFontSize) {
	}

	@Override
	public int getLanguageCode() {
		return engine.getLanguageCode();
	}

	@Override
	public void setMarginTop(int margin) {
	}

	@Override
	public void setMarginBottom(int margin) {
	}

	/**
	 * Refreshes only the engine view; native drawing happens in drawImage.
	 */
	@Override
	public void refresh() {
		engine.view.refresh();

	}

	@Override
	public void setUsePublisherStyles(boolean use) {
	}

	public void gotoCover() {
		this.nativegotoCover(this.nativeHandle);
	}

	/**
	 * The -1 value returned by a failed init, and 0 before init or after closeBook, count as not
	 * open.
	 */
	public boolean canGoNext() {
		if (this.nativeHandle == -1 || this.nativeHandle == 0) {
			return false;
		}
		return true;
	}

	@Override
	public void setMaxFontSize(int maxFontSize) {
	}

	@Override
	public void clearHighlights() {
	}

	/**
	 * Audio codes are checked first; a code in neither map returns null.
	 */
	public String getMediaExtension(long mediaType) {

		String suffix = audioExtensions.get((int) mediaType);
		if (suffix != null) {
			return suffix;
		}

		return videoExtensions.get((int) mediaType);
	}

	/**
	 * Must be set before any media is played, because the failure path of both play methods calls
	 * it.
	 */
	public void setTranscodeManager(TranscodeWorker transcodeManager) {
		this.transcodeManager = transcodeManager;
	}

	/**
	 * The media id and its type code are the key and value that downloadMultimedia reads
	 * back.
	 */
	public void addDownloadedMedia(long mediaId, long mediaType) {
		this.downloadedMediaIds.put(new Long(mediaId), new Long(mediaType));
	}

	/**
	 * Looks for an annotation whose text is exactly "toc", case-sensitive; the first match returns
	 * true.
	 */
	public boolean hasTocPage() {
		Annotation[] chapters = engine.navigation.getAnnotations();

		for (int i = 0; i < chapters.length; i++) {
			if (chapters[i].getText().equals("toc")) { //$NON-NLS-1$
				return true;
			}

		}

		return false;
	}

	@Override
	public boolean hasNcx() {
		return engine.getBookItem().hasNcx();
	}

	@Override
	public boolean hasCover() {
		return engine.getBookItem().hasCoverImage();
	}

	/**
	 * Gives -1 when there is no page in that direction. The final check also turns a negative page
	 * index into -1, so callers only ever see -1 or a valid index.
	 */
	private int getAdjacentPageNumber(boolean next) throws IOException {
		int total = -1;

		if (next) {
			if (hasNextPageNumber()) {
				total = getNextPageNumber();
			}

		} else {
			if (hasPreviousPageNumber()) {
				total = getPreviousPageNumber();
			}
		}

		if (total >= 0) {
			return total;
		} else {
			return -1;
		}
	}

	/**
	 * Books with 257, 258 or 259 records use adjacent page numbers; every other NCX book searches
	 * the table of contents with the engine's indexer.
	 */
	@Override
	public int getSectionPosition(boolean next) {
		BookItem book = engine.getBookItem();

		// Books without an NCX report -1 without touching the content source.
		if (!book.hasNcx()) {
			return -1;
		}

		try {
			if (book.getRecordCount() == 257
					|| book.getRecordCount() == 258
					|| book.getRecordCount() == 259) {
				return getAdjacentPageNumber(next);
			}

			return NcxUtils.findTocPosition(getContentSource(),
					getIndexer(), next);

		} catch (IOException e) {
			// The IOException is logged and then rethrown unchecked, because getSectionPosition
			// cannot declare it.
			logger.log(Level.SEVERE, e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getLocationForPosition(int position) {
		// Integer math, truncating at each step. For example, position 300 gives 300 * 2 / 3 =
		// 200, then (200 + 100) / 100 = 3.
		return (position * 2 / 3 + 100) / 100;
	}

	@Override
	public int getPositionForLocation(int location) {
		// This is the reverse of getLocationForPosition. For example, 3 gives (300 - 100) * 3 / 2
		// = 300, and getLocationForPosition(300) gives 3 again. Values that are not multiples of
		// 150 lose precision on a round trip, because each division truncates.
		return (location * 100 - 100) * 3 / 2;
	}

	/**
	 * For example, location 3 becomes position 300 before the native jump.
	 */
	@Override
	public void gotoLocation(int location) {
		gotoPosition(getPositionForLocation(location));
	}

    public List<Integer> getTocPositions() {
        // Returns null, not an empty list, when the book has no NCX.
        if (!hasNcx()) {
            return null;
        }

        return NcxUtils.collectTocPositions(getContentSource());
    }

    public boolean supportsHighlights() {
        return false;
    }

    public Orientation getOrientation() {
        return Orientation.UNDEFINED;
    }

    public boolean isNextTogglablePossible() {
        return false;
    }

    public boolean isPreviousTogglablePossible() {
        return false;
    }

    public boolean hasTogglable() {
        return false;
    }

    public boolean isTogglableOnPageTurn() {
        return false;
    }

    /**
     * Both image searches take the book's path from getBookInfo and pass this reader so NcxUtils
     * can query positions.
     */
    public int getPreviousImagePosition(int position) {
        return NcxUtils.findPreviousImageTag(getBookInfo().getPath(), bookStore, this, position); 
    }

    public int getNextImagePosition(int position) {
        return NcxUtils.findNextImageTag(getBookInfo().getPath(), bookStore, this, position);
    }

    public String getSnippet(int position) {
        return NcxUtils.getSnippet(this, position, bookStore);
    }

    /**
     * searchIndexer is null before a successful openDocument and after release, so calling this
     * then throws NullPointerException.
     */
    public boolean isSearchIndexReady() {
        return searchIndexer.isIndexed();
    }

    /**
     * The mode is ignored; positions come straight from the search indexer.
     */
    @Override
    public List<Integer> search(String phrase, SearchMode mode) {
        return searchIndexer.findPositions(phrase);
    }

    /**
     * The returned list is also kept in recordedIndices, replacing the previous one.
     */
    public List<Integer> findWordPositions(String text, int position) {
    	recordedIndices = NcxUtils.findWordPositions(bookStore, engine.getBookItem(), text, position);
        return recordedIndices;
    }

    /**
     * Always true, since search returns its results directly.
     */
    public boolean isSearchFinished() {
        return true;
    }

    public boolean isFixedLayoutBook() {
        return false;
    }

    public String getSelectedWord() {
        return null;
    }

    public boolean selectFont(String font) {
        return false;
    }

    public boolean isTapHandled() {
        return false;
    }

    public boolean panPage(int startX, int startY, int endX, int endY) {
        return false;
    }

    public void setScale(double scale) {
    }

    /**
     * The native reader jumps to the cover first, so the paint that follows draws it.
     */
    @Override
    public void showCover(Surface surface) {
        gotoCover(); // Show cover 
        paint(surface);
    }
    
    @Override
    public void setDrawEnabled(boolean enabled) {
    	renderEnabled = enabled;
    }
    
    /**
     * The surface's bitmap is cast to GcCanvas, so the surface must create that type.
     */
    @Override
    public void paint(Surface surface) {
    	// The canvas size comes from the device for the orientation recorded by setPageSize.
    	drawImage((GcCanvas) surface.createBitmap(super.context.getMarginedSize(landscape, false).width, super.context.getMarginedSize(landscape, false).height));
    }

    public boolean startSearch(String query, SearchCallback callback) {
        return false;
    }
    
    /**
     * Wraps the engine's table of contents, the same source getContentSource returns.
     */
    @Override
    public ContentInfo getContentInfo() {
        ContentSource source = this.getContentSource();
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.setMobi7Content(source);
        return contentInfo;
    }
    
    /**
     * This and the getters and setters below are fixed answers: null, false or nothing done.
     */
    public TextCursor getTextCursor() { return null; }
    
    public boolean supportsSearchList() {
    	return false;
    }
    
    public void gotoFirstPage() {}
    
    public String getFontName() { return null; }
	
    public String getWritingMode() { return null; }
    
    public String getBookType() { return null; }
    
    public String getRegionMagnification() { return null; }
    
    public String getOrientationLock() { return null; }
    
    public void setTwoColumnLayout(boolean enable) { }

    public boolean setColorTheme(ColorTheme theme) {
    	return false;
    }
}
