/*
 * Renders a book by sending paging, positions, drawing and taps to a native library through a long
 * handle, while a Java BookView opened on the same book answers guide, page-map, table-of-contents
 * and configuration questions. loadNativeLibrary has to run before any native method is called.
 * openBook then creates the handle with init, opens the BookView and starts a background
 * SearchIndexer. Page queries on the BookView first copy the native start position into it, so
 * both sides agree on where the reader is. A tap on media resolves to a code that picks an audio
 * or video file under the book directory for the platform player, either directly or through a
 * popup menu with a transcoding check. release tears this state down and leaves the handle at 0.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.epub.reader.image.SwtGraphics;
import com.amazon.epub.reader.graphics.SwtImage;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.search.SearchIndexer;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialogs.ProgressDialog;
import com.amazon.epub.reader.transcode.TranscodeManager;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.SearchSession;
import com.amazon.kindlepreview.common.reader.AbstractPageRenderer;
import com.amazon.kindlepreview.common.reader.NcxUtils;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.tasks.TaskRunner;
import com.dalvilix.mobi.reader.view.book.BookConfig;
import com.dalvilix.mobi.reader.view.book.BookView;
import com.dalvilix.layout.Annotation;
import com.dalvilix.mobi.reader.view.book.Mobi7Book;
import com.dalvilix.mobi.reader.view.book.NavItem;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.mobi.reader.view.link.LinkHandler;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.ImageFactory;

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

/**
 * Page renderer whose calls are forwarded to the native iPhone reader
 * library, which is loaded from the lib folder.
 */
public class BookViewManager_Iphone extends AbstractPageRenderer {
    /**
     * Returns the parent directory of the last opened book file as set by openBook, or null before
     * the first openBook.
     */
    public String getBookPath() {
        return bookDirectory;
    }

    /**
     * Passed as the last argument of each native call in this class. It holds what init returned:
     * 0 before any open and after closeBook, and -1 after a failed init. isOpen treats both 0 and
     * -1 as closed.
     */
    private long nativeHandle;

    private Shell parentShell;

    /**
     * Platform player fetched once at construction; playMedia and playMediaWith hand it the
     * finished file path.
     */
    private final PlatformPreviewer mediaPlayer = PlatformManager.getPlatform();

    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Set only by setPageSize. It becomes part of transcoded video file names and of the
     * transcoding checks, so setPageSize has to run before any transcoded video is looked up.
     */
    private String deviceType = null;

    /**
     * Filled only by putMediaId and keyed by its first argument. For a handle found here,
     * resolveMedia returns the stored value instead of asking the native library.
     */
    private HashMap<Long, Long> mediaIdMap = new HashMap<Long, Long>();

    /**
     * Null until setTranscodeManager runs. playMedia and playMediaWith dereference it whenever
     * forceTranscoding is set or the file check fails.
     */
    private TranscodeManager transcodeManager;

    /**
     * Background indexer created by openBook, then stopped and set back to null by release.
     */
    private SearchIndexer bookReader = null;

    /**
     * Size sent to the native reader by openBook after every successful open.
     */
    private final int defaultFontSize = 3;

    /**
     * Maps audio media codes to file extensions. Its keys and those of videoExtensions do not
     * overlap, so a code falls into at most one map. handleMouseUp, buildMediaPath and
     * getMediaExtension all classify codes by looking them up here.
     */
    private static final HashMap<Integer, String> audioExtensions = new HashMap<Integer, String>() {
        {
            put(40, "mp3");
            put(101, "aac");
            put(102, "m4a");
            put(103, "m4b");
            put(104, "m4p");
            put(105, "m4r");
        }
    };

    /**
     * Maps video media codes to the source file's extension. Transcoded copies always use mp4
     * instead, as built in buildMediaPath.
     */
    private static final HashMap<Integer, String> videoExtensions = new HashMap<Integer, String>() {
        {
            put(41, "mp4");
            put(42, "m4v");
            put(43, "mpg");
            put(44, "mpeg");
            put(45, "ps");
            put(46, "ts");
        }
    };

    /**
     * @param transcodeManager
     *            the transcodeManager to set
     */
    public void setTranscodeManager(TranscodeManager transcodeManager) {
        this.transcodeManager = transcodeManager;
    }

    /**
     * Parent directory of the book file, set by openBook. It is the root for a.bmp and for every
     * media path.
     */
    private String bookDirectory;

    /**
     * The BookView is created here but stays unopened until openBook. The same settings store
     * later feeds the BookConfig in openBook, the search indexer and the NcxUtils helpers.
     */
    public BookViewManager_Iphone(Shell parentShell, BookStore settings,
            FontFactory smallDisplay,
            ImageFactory smallMarginsSmallDisplay,
            TextMetrics viewportSurfaceMetrics,
            SearchListener resources, LinkHandler linkHandler,
            BookView.FontProvider customFontProvider,
            BookView.Flags bookViewFactoryFlags) {

        this.parentShell = parentShell;

        this.bookManager = BookView.create(settings,
                smallDisplay, smallMarginsSmallDisplay,
                viewportSurfaceMetrics, resources, linkHandler,
                customFontProvider, bookViewFactoryFlags);

        this.settings = settings;

    }

    /**
     * Factory that passes every argument unchanged to the constructor.
     */
    public static BookViewManager_Iphone create(Shell parentShell,
            BookStore settings,
            FontFactory smallDisplay,
            ImageFactory smallMarginsSmallDisplay,
            TextMetrics viewportSurfaceMetrics,
            SearchListener resources, LinkHandler linkHandler,
            BookView.FontProvider customFontProvider,
            BookView.Flags bookViewFactoryFlags) {

        return new BookViewManager_Iphone(parentShell, settings, smallDisplay,
                smallMarginsSmallDisplay, viewportSurfaceMetrics, resources,
                linkHandler, customFontProvider, bookViewFactoryFlags);

    }

    public static void loadNativeLibrary() {

        // Both the library and the LocalLib directory are resolved against the process working
        // directory, so the program has to start from the folder that holds lib.
        String projectHome = System.getProperty("user.dir");

        // Load the native library or die...
        try {
            // Any failure here, including UnsatisfiedLinkError, is rethrown as
            // IllegalStateException so startup stops. Until this load succeeds, every native
            // method of this class fails with UnsatisfiedLinkError when called.
            System.load(projectHome + File.separator + "lib"
                    + File.separator + "iphonelib.jni");
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }

        // Make sure the LocalLib directory exists.

        File localdir = new File(projectHome + File.separator + "LocalLib");

        // Creates LocalLib when the path is not already a directory; the boolean returned by mkdir
        // is not checked.
        if (!localdir.exists() || localdir.exists() && !localdir.isDirectory()) {
            localdir.mkdir();
        }

    }

    /**
     * Wraps the BookView guide references in a new GuideInfo on each call.
     */
    public GuideInfo getGuideData() {

        GuideInfo gi = new GuideInfo();
        gi.setGuide(bookManager.guide.getReferences());

        return gi;
    }

    /**
     * canLoadFirst, canLoadLast, getNextPageNumber, getPreviousPageNumber and getPageMap first move
     * the book view to the native reader's current start position, so their answers match what the
     * native side is showing.
     */
    public boolean canLoadFirst() {

        bookManager.setPosition(getCurrentStartPosition());
        return bookManager.guide.canLoadFirst();

    }

    public boolean canLoadLast() {
        bookManager.setPosition(getCurrentStartPosition());
        return bookManager.guide.canLoadLast();
    }

    /**
     * Java-side BookView of the same book, created by the constructor and opened by openBook.
     * Guide, page map, configuration and layout calls go to it, while page display goes to the
     * native reader.
     */
    BookView bookManager;

    public boolean gotoGuideItem(Object item) {

        // Throws ClassCastException for anything that is not an Annotation.
        Annotation nextPosition = (Annotation) item;

        // The BookView selects the guide entry and reports its position, and the native reader is
        // then moved there so the jump shows in the native pages. The method returns true in every
        // case.
        bookManager.guide.select(nextPosition);

        gotoPosition(bookManager.getSelectedPosition());

        return true;
    }

    public int getNextPageNumber() throws IOException {
        bookManager.setPosition(getCurrentStartPosition());
        return bookManager.pages.getFirstPage().getIndex();
    }

    public int getPreviousPageNumber() throws IOException {
        bookManager.setPosition(getCurrentStartPosition());
        return bookManager.pages.getLastPage().getIndex();
    }

    public Indexer getPageMap() throws IOException {
        bookManager.setPosition(getCurrentStartPosition());
        return bookManager.pages.getPageMap();

    }

    /**
     * Gate for drawBookImage. setDrawEnabled clears or sets it, and each successful openBook sets
     * it back to true.
     */
    private boolean drawEnabled = true;

    /**
     * Renders the current page natively. When gc is not null, it then loads a.bmp from the book
     * directory and paints it at the top-left corner of gc. The file is read again on every call,
     * and both image objects are disposed afterwards.
     */
    public void drawBookImage(SwtGraphics gc) {
        // Turned off through setDrawEnabled(false) and turned back on by openBook.
        if (!drawEnabled) {
            return;
        }
        String imagePath = bookDirectory + File.separator + "a.bmp";

        // Native rendering runs before the null check, so a call with null, as openBook makes,
        // renders the page without painting anything.
        drawPage();

        if (gc == null) {
            return;
        }
        // SWT throws an exception here when a.bmp is missing or cannot be read as an image.
        Image coverImg = new Image(parentShell.getDisplay(), imagePath);
        Rectangle coverImgSize = coverImg.getBounds();

        SwtImage coverImage = new SwtImage(
                coverImg, coverImgSize.width, coverImgSize.height);

        gc.drawImage((Bitmap) coverImage, 0, 0);
        coverImg.dispose();

        coverImage.dispose();

    }

    /**
     * Returns 1 when handleMouseUp reports the tap handled and -1 otherwise. A nested tap returns
     * -1 without reaching the native reader. The passive flag is passed as handleMouseUp's
     * rightClick argument, so a passive tap on media opens the popup menus. canvas and
     * screenCoordinates are not used.
     */
    public int handleTap(Surface canvas, final int x, final int y,
            boolean passive, boolean screenCoordinates, boolean nested) {

        if (!nested) {
            if (handleMouseUp(x, y, passive)) {
                return 1;
            }
        }

        return -1;
    }

    public String getExternalLink() {
        return null;
    }

    public boolean isSearching() {
        return true;
    }

    public byte[] getImageData() {
        return null;
    }

    /**
     * The search indexer is stopped and dropped before the native book and the book view are
     * closed. After this, isSearchIndexReady and search have no indexer until openBook runs again.
     */
    public void release() {

        if (bookReader != null) {
            bookReader.stop();
            bookReader = null;
        }

        // closeBook also resets nativeHandle to 0, so isOpen reports false from here on.
        closeBook();

        bookManager.close();

    }

    public int getTotalPages() {
        return bookManager.getProgress();
    }

    /**
     * Builds a new TocNodeWrapper around the BookView config on each call.
     * getPreviousImagePosition and getNextImagePosition search from its root.
     */
    public TocNodeWrapper getBookInfo() {
        return new TocNodeWrapper(bookManager.getConfig());
    }

    /**
     * Asks the native reader for the first position on the displayed page; the BookView page
     * queries sync to this value.
     */
    public int getCurrentStartPosition() {
        return this
                .nativegetCurrentStartPosition(nativeHandle);
    }

    /**
     * Book held by the BookView, which getSectionPosition passes to NcxUtils.findNodePosition.
     */
    public Mobi7Book getSpine() {
        return bookManager.getBook();
    }

    /**
     * The native handle is created before the book view opens, but it is checked only afterwards,
     * so the book view is already open when BookFormatException is thrown. After a successful open, a
     * new search indexer starts in the background, drawing is re-enabled, the default font size is
     * applied, and the first page is rendered without painting.
     */
    public boolean openBook(String uri, boolean reset)
            throws BookFormatException {

        // The config resolves the book path from the uri and the settings, and the parent
        // directory of that path becomes bookDirectory.
        BookConfig config = new BookConfig(uri, this.settings);

        File bookFile = new File(config.getPath());

        bookDirectory = bookFile.getParent();
        // The native library receives the directory with a trailing separator, not the book file
        // itself.
        this.nativeHandle = init(bookDirectory + File.separator);

        // reset is passed to the BookView open unchanged.
        this.bookManager.open(config, reset);

        this.bookManager.setActive(false);

        // Only -1 counts as failure here. nativeHandle keeps that value, so isOpen returns false
        // after the exception.
        if (nativeHandle == -1) {
            throw new BookFormatException("Book failed to open in iphone reader");

        }

        // The indexer reads the BookView's resolved config path, not the raw uri.
        this.bookReader = new SearchIndexer(this.bookManager.getConfig().getPath(),
                this.settings);

        // The indexer runs through TaskRunner, so isSearchIndexReady can report false for a while
        // after openBook returns.
        TaskRunner.start(this.bookReader);

        drawEnabled = true;

        // defaultFontSize is an int, so this resolves to setFontSize(int) and goes straight to the
        // native reader.
        this.setFontSize(defaultFontSize);
        drawBookImage(null);
        return true;
    }

    /**
     * The cast truncates toward zero, so 2.9 becomes font size 2 before the int overload passes it
     * on.
     */
    public void setFontSize(float scale) {
        setFontSize((int) scale);
    }

    /**
     * Opens the book directory in the native library and returns the handle stored in
     * nativeHandle; openBook treats -1 as failure.
     */
    public native long init(String uri);

    /**
     * This method and the navigation and drawing methods after it forward to the native reader
     * with nativeHandle and return its answer as is.
     */
    public boolean canGoNext() {
        return nativeisNextPagePossible(nativeHandle);
    }

    public boolean canGoPrevious() {
        return nativeisPreviousPagePossible(nativeHandle);
    }

    public void gotoNextPage() {
        nativenextPage(nativeHandle);
    }

    public void gotoPreviousPage() {
        nativepreviousPage(nativeHandle);

    }

    public boolean gotoToc() {
        return nativegotoTOC(nativeHandle);

    }

    public void gotoFirstPage() {
        nativefirstPage(nativeHandle);
    }

    public void drawPage() {
        nativedrawPageInIphone(nativeHandle);

    }

    /**
     * A width or height of exactly 320 picks the first device type name, and anything else picks
     * the second. For example, 320x480 takes the first and 768x1024 the second. The BookView
     * layout and the native reader both receive the same size.
     */
    public void setPageSize(int currentViewportWidth, int currentViewportHeight) {
        if (currentViewportHeight == 320 || currentViewportWidth == 320) {
            deviceType = "iPhone";
        }
        else {
            deviceType = "iPad";
        }
        this.bookManager.layout.setSize(currentViewportWidth, currentViewportHeight);

        nativesetSize(currentViewportWidth, currentViewportHeight,
                nativeHandle);
    }

    public boolean setDefaultParagraphSpacing(int spacing) {
        return nativesetDefaultParagraphSpacing(spacing, nativeHandle);
    }

    public void enableHighResolutionImages(boolean enable) {
        nativeenableHighResolutionImages(enable, nativeHandle);

    }

    public boolean setDefaultParagraphIndentation(int indentation) {
        return nativesetDefaultParagraphIndentation(indentation, nativeHandle);
    }

    /**
     * The title becomes the first line of the message body, while the dialog's own title is the
     * parent shell's text. The box always shows the error icon and a single OK button.
     */
    public void showAlert(String mesg, String title) {
        showMessageBox(title + "\n" + mesg, SWT.OK | SWT.ICON_ERROR);

    }

    /**
     * The message box is modal, so open blocks until the user closes it.
     */
    private void showMessageBox(String mesg, int msgIcon) {
        MessageBox messageBox = new MessageBox(this.parentShell, msgIcon);
        messageBox.setText(parentShell.getText());
        messageBox.setMessage(mesg);

        messageBox.open();
    }

    /**
     * Codes found in audioExtensions produce a media<id>.<ext> name. All other codes go through
     * the video branch, either the transcoded mp4 for the current deviceType or the source file
     * with its mapped extension. The parts are appended to bookDirectory after a separator.
     */
    private String buildMediaPath(long mimetype, long id, boolean transcoded) {
        // Example with bookDirectory d and id 7: code 40 gives d/media7.mp3, code 41 untranscoded
        // gives d/source-videos/media7.mp4, and code 41 transcoded gives
        // d/transcoded-videos/media7_transcoded_<deviceType>.mp4. Audio codes ignore the
        // transcoded flag.
        String mimetypeFullPath = bookDirectory + File.separator;

        if (BookViewManager_Iphone.audioExtensions.get((int) mimetype) != null) {
            mimetypeFullPath = mimetypeFullPath.concat("media" + String.valueOf(id)
                    + "."
                    + BookViewManager_Iphone.audioExtensions.get((int) mimetype));
        }
        else {
            if (transcoded) {
                mimetypeFullPath = mimetypeFullPath.concat("transcoded-videos"
                        + File.separator + "media" + String.valueOf(id)
                        + "_transcoded_" + deviceType + ".mp4");
            }
            else {
                mimetypeFullPath = mimetypeFullPath.concat("source-videos"
                        + File.separator + "media" + String.valueOf(id) + "."
                        + BookViewManager_Iphone.videoExtensions
                                .get((int) mimetype));
            }
        }

        return mimetypeFullPath;
    }

    /**
     * Without forceTranscoding, the file only has to exist. With it, transcodeManager must also
     * report the video as transcoded for deviceType. Otherwise an alert is shown while the shell
     * is alive and the id is moved up in the transcoding queue. setTranscodeManager must have been
     * called before this method reaches the transcode check or the else branch.
     */
    public boolean playMedia(long mimetype, long id, boolean forceTranscoding) {

        String mimetypeFullPath = buildMediaPath(mimetype, id, forceTranscoding);

        File mediaFile = new File(mimetypeFullPath);

        // Both conditions must hold. With forceTranscoding, the transcode manager must confirm the
        // id for the current device type, and in every case the path must name an existing regular
        // file. The id is narrowed to int for the transcode check.
        if ((!forceTranscoding || this.transcodeManager.isTranscoded((int) id,
                deviceType))
                && (mediaFile.exists() && mediaFile.isFile())) {
            return this.mediaPlayer.playMedia(mimetypeFullPath);
        }
        else {
            // The alert is skipped once the shell is disposed, but the id is prioritized either
            // way. The message and the title both come from the message bundle.
            if (!this.parentShell.isDisposed()) {
                showAlert(
                        SWTReader.getKprMessages().getString(
                                "video_not_transcoded"),
                        SWTReader.getKprMessages().getString(
                                "transcoding_incomplete"));
            }
            this.transcodeManager.prioritize(id);

            return false;
        }
    }

    /**
     * Builds the path and checks it the same way as playMedia, but plays through the platform's
     * playMediaWith. Its alert uses fixed English text instead of the message bundle.
     */
    public boolean playMediaWith(long mimetype, long id, boolean forceTranscoding) {
        String mimetypeFullPath = buildMediaPath(mimetype, id, forceTranscoding);

        File mediaFile = new File(mimetypeFullPath);

        if ((!forceTranscoding || this.transcodeManager.isTranscoded((int) id,
                deviceType))
                && (mediaFile.exists() && mediaFile.isFile())) {
            return this.mediaPlayer.playMediaWith(mimetypeFullPath);
        }
        else {
            if (!this.parentShell.isDisposed()) {
                showAlert(
                        new String(
                                "The video is not transcoded yet.  Please try after some time.  You can view the source video using right click option"),
                        "Transcoding Incomplete");

            }
            this.transcodeManager.prioritize(id);

            return false;
        }
    }

    /**
     * Does nothing.
     *
     * @param inverted
     */
    public void setInverted(boolean inverted) {
    }

    /**
     * A key mapped to null counts as not downloaded, the same as a missing key.
     */
    private boolean isMediaDownloaded(long mediaId) {
        if (mediaIdMap.get(new Long(mediaId)) == null) {
            return false;
        }
        return true;
    }

    /**
     * Unboxes the stored value, so callers must check isMediaDownloaded first.
     */
    private long getDownloadedMediaId(long mediaId) {
        return mediaIdMap.get(new Long(mediaId)).longValue();
    }

    // Returns the value stored for the handle if there is one, otherwise
    // downloads the media through the native library.
    public long resolveMedia(long handle) {

        // A result fetched through the native download is not stored in mediaIdMap; only
        // putMediaId adds entries.
        if (!isMediaDownloaded(handle)) {
            return nativedownloadMultimedia(handle,
                    nativeHandle);
        }
        return getDownloadedMediaId(handle);
    }

    /**
     * Returns whether the native reader handled the release at (x, y). A negative native result
     * means nothing was hit, and zero means handled without media. A positive result is a media
     * handle: it is resolved to a code, then either played directly or offered in a popup menu
     * when rightClick is set.
     */
    public boolean handleMouseUp(final int x, final int y, boolean rightClick) {

        long handle = nativemouseUp(x, y, nativeHandle);

        ProgressDialog openImageProgress;

        if (handle < 0) {
            return false;
        }
        else if (handle == 0) {
            return true;
        }
        else {
            // Progress dialog shown while the media resolves; its texts come from the message
            // bundle.
            openImageProgress = new ProgressDialog() {
                @Override
                protected void buildContent(Shell progressShell) {
                    progressShell.setLayout(new MigLayout());
                    progressShell.setText(SWTReader.getKprMessages().getString(
                            "opening_multimedia"));

                    Label label = new Label(progressShell, SWT.NONE);
                    label.setText(SWTReader.getKprMessages().getString(
                            "opening_media_object"));
                }
            };

            // The finally block closes the dialog even when resolveMedia throws.
            openImageProgress.open(parentShell, true);

            long mimeType;
            try {
                mimeType = resolveMedia(handle);
            } finally {
                openImageProgress.close();
            }

            // The value from resolveMedia is looked up as a media code. Audio codes are tested
            // first, then video codes, and any other code returns false.
            if (BookViewManager_Iphone.audioExtensions.get((int) mimeType) != null) {
                // On right click the popup offers only open-with. The method returns true at once,
                // and playback waits for a menu selection.
                if (rightClick) {
                    Menu subMenu;
                    MenuItem menuOpenWith;

                    // Copied into final locals so the anonymous listeners can capture them.
                    final long m = mimeType;
                    final long h = handle;

                    subMenu = new Menu(parentShell, SWT.POP_UP);

                    menuOpenWith = new MenuItem(subMenu, SWT.PUSH);
                    menuOpenWith.setText(SWTReader.getKprMessages().getString(
                            "open_audio_with"));

                    subMenu.setVisible(true);

                    menuOpenWith.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent evt) {
                            // Audio is never forced through transcoding.
                            playMediaWith(m, h, false);
                        }
                    });

                    return true;
                }
                // A plain click plays the audio file directly with the platform player.
                return playMedia(mimeType, handle, false);
            }
            else if (BookViewManager_Iphone.videoExtensions.get((int) mimeType) != null) {

                // Offers three entries: the source video, the source video with the open-with
                // player, and the transcoded video with the open-with player.
                if (rightClick) {
                    Menu subMenu;
                    MenuItem menuOpenVideo;
                    MenuItem menuOpenVideoWith;
                    MenuItem menuTranscodedOpenVideoWith;

                    final long m = mimeType;
                    final long h = handle;

                    subMenu = new Menu(parentShell, SWT.POP_UP);

                    menuOpenVideo = new MenuItem(subMenu, SWT.PUSH);
                    menuOpenVideo.setText(SWTReader.getKprMessages().getString(
                            "open_source_video"));

                    menuOpenVideoWith = new MenuItem(subMenu, SWT.PUSH);
                    menuOpenVideoWith.setText(SWTReader.getKprMessages()
                            .getString("open_source_video_with"));

                    menuTranscodedOpenVideoWith = new MenuItem(subMenu, SWT.PUSH);
                    menuTranscodedOpenVideoWith.setText(SWTReader.getKprMessages()
                            .getString("open_transcoded_video_with"));

                    subMenu.setVisible(true);

                    menuOpenVideo.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent evt) {
                            playMedia(m, h, false);
                        }
                    });

                    menuOpenVideoWith
                            .addSelectionListener(new SelectionAdapter() {
                                public void widgetSelected(SelectionEvent sEvt) {
                                    playMediaWith(m, h, false);
                                }
                            });

                    menuTranscodedOpenVideoWith
                            .addSelectionListener(new SelectionAdapter() {
                                public void widgetSelected(SelectionEvent sEvt) {
                                    playMediaWith(m, h, true);
                                }
                            });
                    return true;
                }

                // A plain click on a video always asks for the transcoded copy, so the alert and
                // prioritize path runs until transcoding for the device type is done.
                return playMedia(mimeType, handle, true);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Returns the native reader's current position, which serves here as the end position of the
     * page.
     */
    public int getCurrentEndPosition() {
        return nativegetCurrentPosition(nativeHandle);
    }

    public int getMaxPosition() {

        return nativegetMaxPosition(nativeHandle);
    }

    /**
     * Zeroing the handle after the native close makes isOpen return false; native calls made
     * afterwards receive 0 as their handle.
     */
    public void closeBook() {
        nativecloseBookIphone(nativeHandle);
        nativeHandle = 0;
    }

    public void gotoPosition(int pos) {

        nativegotoPosition(pos, nativeHandle);

    }

    public boolean gotoStartReading(boolean gotoStartRead) {

        if (gotoStartRead) {
            return nativegotoStartReading(gotoStartRead,
                    nativeHandle);
        }
        else {
            return nativegotoStartReading(gotoStartRead,
                    nativeHandle);
        }

    }

    public void setFontSize(int fontSize) {
        nativesetFontSize(fontSize, nativeHandle);
    }

    public int[] getVideoRecIndices(String fullTranscodedPath) {
        return this.nativeGetVideoRecIndices(fullTranscodedPath,
                nativeHandle);
    }

    public int[] getVideoTagPositions() {
        return this.nativeGetVideoTagPositions(
                nativeHandle);
    }

    public long downloadVideo(long address) {
        return nativedownloadVideo(address, nativeHandle);
    }

    /**
     * The long parameter of each native method below receives nativeHandle from the Java wrappers
     * above.
     */
    public native int nativegetCurrentStartPosition(long renderTimeAverage);

    public native boolean nativeisNextPagePossible(long renderTimeAverage);

    public native boolean nativeisPreviousPagePossible(long renderTimeAverage);

    public native void nativenextPage(long renderTimeAverage);

    public native void nativepreviousPage(long renderTimeAverage);

    public native boolean nativegotoTOC(long renderTimeAverage);

    public native void nativefirstPage(long renderTimeAverage);

    public native void nativedrawPageInIphone(long renderTimeAverage);

    public native void nativesetSize(int a, int b, long renderTimeAverage);

    public native boolean nativesetDefaultParagraphSpacing(int a,
            long renderTimeAverage);

    public native void nativeenableHighResolutionImages(boolean mimesize,
            long renderTimeAverage);

    public native boolean nativesetDefaultParagraphIndentation(int mimesize,
            long renderTimeAverage);

    public native long nativemouseUp(int x, int y, long renderTimeAverage);

    public native int nativegetCurrentPosition(long renderTimeAverage);

    public native int nativegetMaxPosition(long renderTimeAverage);

    public native void nativecloseBookIphone(long renderTimeAverage);

    public native void nativegotoPosition(int pos, long renderTimeAverage);

    public native boolean nativegotoStartReading(boolean gotoStartRead,
            long renderTimeAverage);

    public native void nativesetFontSize(int fontSize, long renderTimeAverage);

    public native long nativedownloadMultimedia(long address,
            long renderTimeAverage);

    public native void nativegotoCover(long renderTimeAverage);

    public native int[] nativeGetVideoRecIndices(String fullTranscodedPath,
            long renderTimeAverage);

    public native int[] nativeGetVideoTagPositions(long renderTimeAverage);

    public native long nativedownloadVideo(long address,
            long renderTimeAverage);

    /**
     * Holds the most recent result of findWordPositions; each call replaces the list.
     */
    private List<Integer> searchPositions = new ArrayList<Integer>();

    /**
     * Changes only the BookView font family; nothing is sent to the native reader.
     */
    public void setFontFamily(String font) {
        this.bookManager.layout.getFontSettings().setFamily(font);
    }

    public void setMargin(int fontSize) {
    }

    public int getLanguageCode() {
        return this.bookManager.getBookmarkCount();
    }

    public void setPadding(int fontSize) {
    }

    public void setLineSpacing(int fontSize) {
    }

    /**
     * Refreshes only the BookView layout.
     */
    public void refresh() {
        bookManager.layout.refresh();
    }

    public boolean canScrollTable(int pos) {
        return false;
    }

    public void scrollTable(int i) {
    }

    public void gotoCover() {
        nativegotoCover(nativeHandle);

    }

    /**
     * Closed means the handle is 0, as before openBook or after closeBook, or -1, as after a
     * failed init.
     */
    public boolean isOpen() {
        if (nativeHandle == -1 || nativeHandle == 0) {
            return false;
        }
        return true;
    }

    public NavItem highlightMatch(int position) {
        return null;
    }

    public boolean removeNavItem(NavItem item) {

        return false;
    }

    /**
     * Audio codes are checked before video codes, but since the two maps share no key the order
     * never changes the answer. An unknown code gives null.
     */
    public String getMediaExtension(long mimeType) {
        String extension = BookViewManager_Iphone.audioExtensions
                .get((int) mimeType);
        if (extension != null) {
            return extension;
        }
        else {
            return BookViewManager_Iphone.videoExtensions.get((int) mimeType);
        }
    }

    /**
     * The first argument becomes the key that resolveMedia looks up and the second the value it
     * returns; an existing key is overwritten.
     */
    public void putMediaId(long newMediaId, long oldMediaid) {
        this.mediaIdMap.put(new Long(newMediaId), new Long(oldMediaid));

    }

    public boolean hasTocPage() {
        for (Annotation c : bookManager.guide.getReferences()) {
            // A guide reference counts only when its text equals "toc" exactly, including case.
            if (c.getText().equals("toc")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNcx() {
        return bookManager.getConfig().hasNavigation();
    }

    public boolean hasCover() {
        return bookManager.getConfig().isValid();
    }

    /**
     * The flag picks the direction: true uses canLoadFirst and getNextPageNumber, and false uses
     * canLoadLast and getPreviousPageNumber. Both paths sync the BookView to the native start
     * position first. The result is -1 when the guide check fails or the index is negative; for
     * example, index -5 becomes -1 and index 12 stays 12.
     */
    private int getPageForMode(boolean keepPreviousPositions)
            throws IOException {
        int pageNum = -1;
        if (keepPreviousPositions) {
            if (canLoadFirst()) {
                pageNum = getNextPageNumber();
            }
        }
        else {
            if (canLoadLast()) {
                pageNum = getPreviousPageNumber();
            }
        }
        pageNum = (pageNum >= 0) ? pageNum : -1;
        return pageNum;
    }

    /**
     * Returns -1 when the book has no navigation. For book types 257, 258 and 259 the answer comes
     * from getPageForMode. Every other type searches the NCX through NcxUtils with the spine and
     * the synced page map.
     */
    public int getSectionPosition(boolean keepPreviousPositions) {
        BookConfig book = bookManager.getConfig();
        if (!book.hasNavigation()) {
            return -1;
        }

        // An IOException from either path is logged at SEVERE and rethrown unchecked, so callers
        // get a RuntimeException rather than -1.
        try {
            switch (book.getType()) {
            case 257:
            case 258:
            case 259:
                return getPageForMode(keepPreviousPositions);

            default:
                return NcxUtils.findNodePosition(getSpine(), getPageMap(),
                        keepPreviousPositions);
            }

        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Integer division moves one location per 150 positions, starting at 1. Position 0 gives (0 +
     * 100) / 100 = 1, 149 gives (99 + 100) / 100 = 1, 150 gives (100 + 100) / 100 = 2, and 300
     * gives 3. The product 2 * position overflows int above about 1.07 billion.
     */
    public int getLocationForPosition(int position) {
        return (2 * position / 3 + 100) / 100;
    }

    /**
     * Maps in the opposite direction from getLocationForPosition. For example, 3 gives
     * (300 - 100) * 3 / 2 = 300, and 1 gives 0.
     */
    public int getPositionForLocation(int location) {
        return (location * 100 - 100) * 3 / 2;
    }

    /**
     * Converts the value with getPositionForLocation and jumps the native reader to that position.
     */
    public void gotoLocation(int location) {
        // Location 2 lands on position (200 - 100) * 3 / 2 = 150, which getLocationForPosition
        // maps back to 2.
        int pageNum = getPositionForLocation(location);
        gotoPosition(pageNum);
    }

    /**
     * Returns null rather than an empty list for books without an NCX, so callers must check.
     */
    public List<Integer> getTocPositions() {
        if (hasNcx()) {
            return NcxUtils.getTocPositions(bookManager.getBook());
        }
        else {
            return null;
        }

    }

    public boolean isFixedLayoutBook() {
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
     * Searches backward from position through the book info tree; getNextImagePosition searches
     * forward the same way. Each call builds a new TocNodeWrapper first.
     */
    public int getPreviousImagePosition(int position) {
        return NcxUtils.findImageTagBefore(getBookInfo().getRoot(),
                this.settings, this, position);
    }

    public int getNextImagePosition(int position) {
        return NcxUtils.findImageTagAfter(getBookInfo().getRoot(),
                this.settings, this, position);
    }

    /**
     * NcxUtils reads the text around pos through this renderer and the settings.
     */
    public String getSnippet(int pos) {
        return NcxUtils.getSnippet(this, pos, this.settings);
    }

    /**
     * Requires a successful openBook with no release since then, because bookReader is null
     * otherwise.
     */
    public boolean isSearchIndexReady() {
        return bookReader.isReady();
    }

    /**
     * The callback is ignored, and the indexer returns the result synchronously. Like
     * isSearchIndexReady, this needs bookReader, so a call before openBook or after release throws
     * NullPointerException.
     */
    public List<Integer> search(String text, SearchCallback callback) {
        return bookReader.search(text);
    }

    public List<Integer> findWordPositions(String text, int position) {
        // Searches through NcxUtils with the BookView config, starting at position, without using
        // the indexer.
        searchPositions = NcxUtils.findText(this.settings, bookManager.getConfig(), text, position);
        return searchPositions;
    }

    public boolean isSearchFinished() {
        return true;
    }

    public boolean isRightToLeft() {
        return false;
    }

    public String getFontName() {
        return null;
    }

    public boolean selectFont(String fontName) {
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

    public void showCover(Surface canvas) {

        // The native reader moves to the cover even while drawing is disabled, but then nothing is
        // rendered or painted.
        gotoCover();
        drawPage(canvas);
    }

    /**
     * Settings store given to the constructor and shared with the BookView, the BookConfig, the
     * search indexer and the NcxUtils helpers.
     */
    BookStore settings;

    @Override
    public void setDrawEnabled(boolean enabled) {
        // Takes effect on the next drawBookImage; openBook turns drawing back on regardless.
        drawEnabled = enabled;
    }

    @Override
    public void drawPage(Surface canvas) {

        // The surface's paint must be an SwtGraphics, otherwise the cast throws
        // ClassCastException.
        drawBookImage((SwtGraphics) canvas.getPaint());

    }

    public boolean startSearch(String text, SearchMode searchMode) {
        return false;
    }

    @Override
    public BookSource getToc() {
        // Wraps the BookView's book in a new BookSource on each call.
        Mobi7Book book = bookManager.getBook();
        BookSource source = new BookSource();
        source.setMobi7Book(book);
        return source;
    }

    @Override
    public SearchSession getTextCursor() {
        return null;
    }

    @Override
    public boolean supportsSearchList() {
        return false;
    }

    @Override
    public void markSearchFinished() {

    }

    @Override
    public boolean setColorTheme(Theme theme) {
        return false;
    }

    @Override
    public void setProfile(ReaderPage p, int size) {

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
    public String getFixedLayout() {
        return null;
    }

    @Override
    public String getOrientationLock() {
        return null;
    }

    @Override
    public String getRegionMagnification() {
        return null;
    }
}
