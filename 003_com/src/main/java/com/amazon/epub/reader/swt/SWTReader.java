/*
 * Builds and runs one previewer window on SWT. The constructor creates the shell and viewer, loads
 * the language state, builds the menu bar, toolbars and view composite, and wires close, resize
 * and file-drop handling before loading transcoding settings. Language data lives in static fields
 * backed by a user Preferences node, so every window in the process shares it, and a per-window
 * preference listener reloads messages and posts view refreshes to the display thread. Books open
 * through a BookOpener whose loader shows a modal dialog around openBook, which closes the current
 * book before opening the next. run shows the shell, may open a first file, then pumps SWT events
 * until the shell is disposed, unless stopAsynchronousTasks is set.
 */
package com.amazon.epub.reader.swt;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.common.IViewPlugin;
import com.amazon.epub.reader.book.Viewer;
import com.amazon.epub.reader.book.ViewerFactory;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.kindlegen.LocalizedBundles;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plat.UpdateDialogRunner;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.previewer.PreviewerUtils;
import com.dalvilix.layout.BookFormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import net.miginfocom.swt.MigLayout;
import net.miginfocom.swt.SwtComponentWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The constructor passes this to the font menu, viewer factory, menu bar, toolbars and view
 * composite, so those collaborators receive the reader before its constructor has finished; fields
 * without modifiers are package-visible.
 */
public class SWTReader {
    private final Logger LOG = Logger.getLogger(SWTReader.class.getName());

    public static final String TITLE = " Previewer"; //$NON-NLS-1$
    public static final double VERSION = 2.901;
    public static final double MOBIGEN_VERSION = 6.2;
    public static final int MOBIGEN_BUILD = 43;
    /**
     * When true, run neither shows the shell nor runs the event loop; only the optional first
     * openBook call happens.
     */
    private final boolean stopAsynchronousTasks;
    public static final String LANGUAGE_PREFERENCE_KEY  = "LANGUAGE_PREFERENCE_KEY";
	/**
	 * One node shared by every instance in the JVM; it holds the language id under
	 * LANGUAGE_PREFERENCE_KEY and the per-skin zoom keys from getScalePrefsKeyForSkin.
	 */
	private static final Preferences readerPreferences = Preferences.userNodeForPackage(SWTReader.class);
	/**
	 * Insertion order is kept, so iteration follows the put order in initializeLocaleMap; each new
	 * window re-puts the same keys, replacing entries rather than adding more.
	 */
	private static final Map<String, Locale> localeMap = new LinkedHashMap<String, Locale>();
	/**
	 * These static fields are replaced on every language change, so a change applies to all
	 * windows at once.
	 */
	private static Locale currentLocale;
	private static ResourceBundle kprMessages;
	private static ResourceBundle languages;
	/**
	 * Maps a language code to the numeric id that is stored as a string in the preferences.
	 */
	private static java.util.Hashtable<String, Integer> languageIdMap;

    Shell shell;
    Display display;
    private boolean isAsin ;
    ReaderMenuBar menuBar;
    ReaderToolBar2 toolBar;
    ReaderToolBar navigationBar;
    FontMenu fontMenu;
    ReaderViewComposite previewManager;
    /**
     * While true, files dropped on the shell are ignored.
     */
    boolean dropDisabled;
    Viewer asin;
    /**
     * Holds "true" or "false" text; static, so the setter on any instance changes it for all.
     */
    public static String transcodeAutomatically;
    /**
     * One of four flags that make the drop handler ignore drops.
     */
    boolean isLoadingBook;
    private  Logger iLogger = Logger.getLogger(SWTReader.class.getName());
    protected ShellDialog openBookdialog;
    protected Thread openBookThread; 
    public boolean isCompiling;
    /**
     * True only while the BookLoader in createBookOpener is running openBook.
     */
    protected boolean isOpening;
    private List<IViewPlugin> viewPlugins = null;
    
    public boolean stopAsynchronousTasks() {
		return stopAsynchronousTasks;
	}

    public boolean isAsin() {
        return isAsin;
    }

    public void setAsin(boolean isAsin) {
        this.isAsin = isAsin;
    }

   
    public SWTReader(Display display, boolean stopAsynchronousTasks, 
    		ReaderPageBase defaultSkin) {
        this.display = display;
        openBookdialog = null;
        isCompiling = false;
        isOpening = false;
        // DIALOG_TRIM gives a title bar and close box; MIN and RESIZE add minimize and resizing.
        shell = new Shell(SWT.DIALOG_TRIM | SWT.MIN | SWT.RESIZE);
        shell.setImages(SwtUtils.loadIcons(this.display));
        // A static MigLayout setting, so it affects every MigLayout in the process, not only this
        // shell.
        SwtComponentWrapper.setMinimumSizeZero(true);
        fontMenu = new FontMenu(this, shell);
        
        this.stopAsynchronousTasks = stopAsynchronousTasks;

        // Created before the language setup, so the viewer exists before kprMessages is assigned
        // by this constructor.
        asin = ViewerFactory.create(shell, this);
        // initialize locale Map for all locales which are to be supported
        initializeLocaleMap();
        // Add listener to readerPreferences to listen for the changes to language in future
        addPreferencesListener();
        // Set valid Locale on startup
        setDefaultLocale();
        // Locale setup runs first because refreshSkinNames needs kprMessages; the saved skin zooms
        // are applied only after the UI is built with the default skin.
        initializeReader(defaultSkin);
        initializeSkinScaleFactorFromPref();
        shell.addShellListener(new ShellListener() {
            public void shellDeactivated(ShellEvent e) {
            }

            public void shellDeiconified(ShellEvent e) {
            }

            public void shellIconified(ShellEvent e) {
            }

            public void shellActivated(ShellEvent e) {
            }

            public void shellClosed(ShellEvent e) {
                // Setting doit to false cancels the close, so the platform decides whether the
                // window may close.
                e.doit = PlatformLauncher.getPlatform().closeReaderWindow(SWTReader.this);
            }
        });
        shell.addListener(SWT.Resize,
                new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        // previewManager is already set by initializeReader before any resize can
                        // be delivered.
                        previewManager.adjustWindowSize();
                    }
                });
        // Only FileTransfer is accepted, so event.data arrives as an array of file paths.
        DropTarget target = new DropTarget(shell, DND.DROP_DEFAULT | DND.DROP_MOVE);
        target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                // Ignoring drops while a load, compile or open is in progress keeps a second open
                // from starting on top of the first.
                if (isLoadingBook || isCompiling || isOpening || dropDisabled)
                    return;
                String[] filenames = null;
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    filenames = (String[])event.data;
                    // The first file opens in this window and each remaining file starts its own
                    // process; dropping three files opens one here and launches two processes.
                    createBookOpener().openBook(filenames[0]);
                    if(filenames.length > 1) {
                        for( int i = 1; i < filenames.length; i++) {
                           openBookInNewProcess(filenames[i]); 
                        }
                    }
                }
            }
        });
        // Reads the transcode menu from the menu bar, so it must follow initializeReader.
        loadTranscodingData();
        PlatformApplication.getUdcDisabled();
    }

    /*
     * Initialize Scale factor for Skin
     */
    private void initScaleFactorForSkin(ReaderPageBase skin, String key ){
        // Zero is the default for a missing key and is treated as "no saved zoom", so that skin
        // keeps its current zoom.
        int zoomLevel = readerPreferences.getInt(key,0); 
        if(zoomLevel!=0){
            skin.zoomTo(zoomLevel);
        }
    }
    
    /**
     * The keys here must match those returned by getScalePrefsKeyForSkin, or saved zooms would
     * never be read back.
     */
    private void initializeSkinScaleFactorFromPref(){
        initScaleFactorForSkin(KindleDevices.kindlePaperwhite,"PAPERWHITE_SCALE_FACTOR");
        initScaleFactorForSkin(KindleDevices.kindleFire,"FIRE_SCALE_FACTOR");
        initScaleFactorForSkin(KindleDevices.kindleFireHd,"FIRE_HD_SCALE_FACTOR");
        initScaleFactorForSkin(KindleDevices.kindleFireHd8,"FIRE_HD_8_SCALE_FACTOR");
        
    }
    
    /*
     * This method is used to fetch the key for specific skin
     */
    private String getScalePrefsKeyForSkin(ReaderPageBase skinToBeSet) {
       // Skins other than these four map to null, and saveScaleFactorForSkin then stores nothing
       // for them.
       String key = null;
        if (skinToBeSet == KindleDevices.kindlePaperwhite ) {
            key = "PAPERWHITE_SCALE_FACTOR";
        } else if (skinToBeSet == KindleDevices.kindleFire ) {
            key ="FIRE_SCALE_FACTOR";
        } else if (skinToBeSet == KindleDevices.kindleFireHd ) {
            key="FIRE_HD_SCALE_FACTOR";
        } else if (skinToBeSet == KindleDevices.kindleFireHd8 ) {
            key="FIRE_HD_8_SCALE_FACTOR";
        } 
        return key;
    }

    /***
     * This method is to be used to save scale factor of skin to pref file
     * @param skinToBeSet
     */
    public void saveScaleFactorForSkin(ReaderPageBase skinToBeSet) {
        // A null skin is ignored.
        if(skinToBeSet==null || readerPreferences==null)
            return;
        int zoomLevel = skinToBeSet.getCurrentZoom();
        String key = getScalePrefsKeyForSkin(skinToBeSet);
        if(key!=null){
            readerPreferences.putInt(key, zoomLevel);
            try {
                // flush writes the value to the backing store immediately; a failure is only
                // logged.
                readerPreferences.flush();
            } catch (BackingStoreException e) {
                iLogger.log(Level.SEVERE,"Error while flushing the preferences to the backing store "+ e);
            }
        }
    }
    
    /**
     * Create language map with corresponding Locale fetched from properties file 
     */
	private void initializeLocaleMap() {

    	// Maps language codes to display names; getLanguageCode searches it in reverse.
    	languages = LocalizedBundles.getBundle("com.amazon.epub.reader.language.resources.languages");
    	initializeLanguageIdMap();
    	// putting Locale for supported languages
		localeMap.put("en", new Locale("en", "US"));
		localeMap.put("fr", new Locale("fr", "FR"));
		localeMap.put("de", new Locale("de", "DE"));
		localeMap.put("it", new Locale("it", "IT"));
		localeMap.put("es", new Locale("es", "ES"));
		localeMap.put("pt", new Locale("pt", "PT"));
	    localeMap.put("zh", new Locale("zh", "CN"));
		localeMap.put("ja", new Locale("ja", "JA"));
		localeMap.put("ru", new Locale("ru", "RU"));
		
	}

	private void initializeLanguageIdMap() {
		// A fresh table replaces the static one each time a window is built.
		languageIdMap = new Hashtable<String, Integer>();
		ResourceBundle map = ResourceBundle.getBundle("com.amazon.epub.reader.language.resources.languageidmap");
		Enumeration<String> keys = map.getKeys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			// Integer.decode also accepts hex with 0x or # and octal with a leading 0, so "0x10"
			// becomes 16; a malformed value throws NumberFormatException out of the constructor.
			languageIdMap.put(key, Integer.decode(map.getString(key)));
		}
	}

	private void setDefaultLocale(){
		iLogger.log(Level.INFO,"Default System Locale is "+Locale.getDefault().toString());
		// The stored value is the numeric id as text, parsed with parseInt below; an id with no
		// match in languageIdMap falls back to "en", giving en_US.
		String languageCode = readerPreferences.get(LANGUAGE_PREFERENCE_KEY, null);
		if(languageCode==null){
			// Set a valid default locale
			currentLocale = getValidDefaultLocale();
		}else {
			// current language present in pref file will be set
			currentLocale = localeMap.get(getLanguageFromId(Integer.parseInt(languageCode)));
		}
		// refreshSkinNames reads kprMessages, so the bundle must be loaded first.
		kprMessages = LocalizedBundles.getBundle("com.amazon.epub.reader.language.resources.kprmessages",currentLocale);
		refreshSkinNames();
	}
	/*
	 * returns the map's locale for the system's default language, or the English one when the map
	 * lacks that language
	 */
	private Locale getValidDefaultLocale(){
		Locale defaultLocale = Locale.getDefault();
		if(!localeMap.containsKey(defaultLocale.getLanguage()))
			defaultLocale = localeMap.get("en");
		return localeMap.get(defaultLocale.getLanguage());
	}
	/**
	 * Linear scan of languageIdMap; if two codes share an id, Hashtable iteration order decides
	 * which one is found, and no match yields "en".
	 */
	private String getLanguageFromId(int languageId){
		String languageCode = "en";
		Set<String> keys = languageIdMap.keySet();
		for(String key : keys){
			// The Integer from the map is unboxed, so ids are compared by value.
			if(languageId == languageIdMap.get(key)){
				languageCode = key;
				break;
			}
		}
		return languageCode;
	}
	private void addPreferencesListener() {

		// Preference change events can arrive on a thread other than the SWT one, so the UI work
		// below is posted through asyncExec by the called methods.
		final PreferenceChangeListener listener = new PreferenceChangeListener() {
			@Override
			public void preferenceChange(PreferenceChangeEvent pce) {
				if (LANGUAGE_PREFERENCE_KEY.equals(pce.getKey())) {
					// Every open window registers its own listener, so each one reassigns the same
					// static locale and bundle, then refreshes its own views.
					currentLocale = localeMap.get(getLanguageFromId(Integer.parseInt(pce.getNewValue())));
					kprMessages = LocalizedBundles.getBundle(
							"com.amazon.epub.reader.language.resources.kprmessages", currentLocale);
					refreshSkinNames();
					
					// update menu
					refreshAllViews();
					resetViewOnLangChange();
					resetHomePage();
				}
			}

		};
		readerPreferences.addPreferenceChangeListener(listener);
		// A closed window stops listening, so a later change reaches only the open windows.
		shell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				readerPreferences.removePreferenceChangeListener(listener);
			}
		});
	}

    /**
     * Renames the shared static skin objects from the current kprMessages; the other device skins
     * keep their names.
     */
    static void refreshSkinNames() {
        KindleDevices.kindleFire.setName(getKprMessages().getString("Kindle_for_Android"));
        KindleDevices.kindlePaperwhite.setName(getKprMessages().getString("Kindle_Touch"));
        KindleDevices.kindleKeyboard.setName(getKprMessages().getString("Kindle"));
        KindleDevices.kindleDx.setName(getKprMessages().getString("Kindle_DX"));
        KindleDevices.kindleIphone.setName(getKprMessages().getString("Kindle_for_iPhone"));
        KindleDevices.kindleIpad.setName(getKprMessages().getString("Kindle_for_iPad"));
    }

    /**
     * This method is called when language is changed from UI
     */
    
    protected void resetViewOnLangChange() {
		// Posted to the display thread; it only redraws when a book is open, since the location
		// text depends on it.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (previewManager != null && previewManager.hasBookOpen()) {
					previewManager.updateLocationText();
					previewManager.bookView.redraw();
					previewManager.bookView.update();
				}
			}
		});
	}

	private void resetHomePage(){
		// Unlike refreshHomePage, this checks previewManager and startView for null before
		// refreshing.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (previewManager != null
						&& previewManager.startView != null) {
					previewManager.startView.refresh();
				}
			}
		});
	}
	
    /**
     * Needs previewManager and its startView to exist when the posted runnable runs.
     */
    void refreshHomePage(){
    	shell.getDisplay().asyncExec(new Runnable() {
        	@Override
        	public void run() {
	    		previewManager.startView.refresh();
        	}
    	});	
    }
    
    /*
     * Called when language preference is altered. Refreshes menus, panels and the window title.
     */
    void refreshAllViews(){
    	shell.getDisplay().asyncExec(new Runnable() {
        	@Override
        	public void run() {
	    		previewManager.startView.refresh();
	    		menuBar.refresh();
	    		toolBar.updateToolTips();
	    		// Reapplies menu and toolbar enablement with the new texts, based on whether a
	    		// book is open.
	    		updateBookState(previewManager.getCurrentBookView(), previewManager.hasBookOpen());
	    		if(previewManager.hasBookOpen()) {
					previewManager.refreshLayout();
				}
	    		// The title is the skin's new localized name plus " Previewer".
	    		String kprName = previewManager.getSkin().getName() + " Previewer";
	    		setWindowTitle(kprName);
	    		
        		// Sends a Selection event with an empty Event to every undisposed shell of this
        		// display, including other windows and dialogs, so their Selection listeners can
        		// apply the new language.
        		Shell[]list=shell.getDisplay().getShells();
        		for(int i=0; i<list.length; i++){
        			if(!list[i].isDisposed()){
        				//Make action to refresh language.
        				list[i].notifyListeners(SWT.Selection,new Event());
        			}
        			

        		}
	    		
        	}
    	});	
    }
    
    
    
    private void loadTranscodingData() {
        // Read from the working directory; a missing or unreadable file leaves props empty, and
        // the defaults below apply.
        String statePath = (System.getProperty("user.dir")) + File.separator + "previewerstate.properties";

        File file = new File(statePath);
        Properties props = new Properties();
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(statePath);
                props.load(fis);
                fis.close();
            } catch (FileNotFoundException e) {
                iLogger.log(Level.INFO, "Exception while searching for properties file", e);
            } catch (IOException e) {
                iLogger.log(Level.INFO, "Exception while Reading the data into the properties object", e);
            }
        }

        // A path the platform already has wins; otherwise the file's value, possibly null, is set.
        if (PlatformLauncher.getPlatform().getFfmpegPath() == null || 
                PlatformLauncher.getPlatform().getFfmpegPath().equals("")) {
            PlatformLauncher.getPlatform().setFfmpegPath(props.getProperty("FFmpeg_library_Path"));
        }

        if (props.getProperty("Transcode_Automatically") != null) {
            transcodeAutomatically = props.getProperty("Transcode_Automatically");
        } else {
            // With no saved setting, automatic transcoding defaults to on.
            transcodeAutomatically = "true";
        }

        // Item index 2 of the transcode menu mirrors the setting; any text other than "true" in
        // any case unchecks it.
        getMenuBar().getTranscodeMenu().getItem(2).setSelection(Boolean.parseBoolean(transcodeAutomatically));

    }


    public void run(String filename) {
        // Skipped when stopAsynchronousTasks is set, so no window appears in that mode.
        if (!stopAsynchronousTasks) {
            shell.layout();
            shell.pack();
            shell.open();
        }
        if (filename != null) {
            try {
                createBookOpener().openBook(filename);
            }
            catch (Exception e) {
                // The message is the localized prefix followed directly by the file name.
                showErrorMessage(kprMessages.getString("could_not_open_book") + filename, kprMessages.getString("error_opening_book"));
                iLogger.log(Level.WARNING, "Could not open book " + filename, e);
            }
        }

        if (!stopAsynchronousTasks) {
            boolean error = false;
            // Standard SWT loop: dispatch pending events, sleep when none remain, and stop once
            // the shell is disposed.
            while (!shell.isDisposed()) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
                catch (Exception e) {
                    // Any exception during dispatch shows an error, then the finally block
                    // disposes the shell, which ends the loop; error is never reset.
                    error = true;
                    iLogger.log(Level.SEVERE, "Unexpected Error", e);
                    if (!shell.isDisposed())
                        showErrorMessage(kprMessages.getString("book_unexpected_error") + 
                                         kprMessages.getString("contact_amazon"),
                                         kprMessages.getString("unexpected_error"));
                }
                finally {
                    if(error){
                        if(!shell.isDisposed())
                            shell.dispose();
                    }
                }
            }
        }
    }
   
    public Viewer getAsin () {
        return asin;
    }
    
    private void initializeReader(ReaderPageBase defaultSkin) {
        MigLayout layout = new MigLayout();
        // The layout fills the shell with no gaps, visual padding or insets, and the bars and
        // composite are added in creation order.
        layout.setLayoutConstraints("fill, gap 0 0, novisualpadding, ins 0");
        shell.setLayout(layout);
        menuBar = new ReaderMenuBar(this, shell);
        menuBar.buildMenuBar(false);

        toolBar = new ReaderToolBar2(this, shell);
        toolBar.createToolBar();

        navigationBar = new ReaderToolBar(this, shell);
        navigationBar.populateToolBar();

        previewManager = new ReaderViewComposite(shell, this, defaultSkin);
        previewManager.setSkin(defaultSkin);
        // Plugins load after the view composite exists.
        menuBar.loadPlugins();

        File updateCompleteFile = new File (PreviewerUtils.updateCompletePath);
        // When the file at PreviewerUtils.updateCompletePath exists, the fontconfig directory
        // under touchLibs is removed and the marker is deleted, so this cleanup runs once per
        // marker.
        if (updateCompleteFile.exists()){
            String fontPath = PlatformUtils.getGenericLibPath("touchLibs"+File.separator+"etc"+File.separator+"fonts"+File.separator+"fontconfig");
            File fontDir = new File(fontPath);
            if (fontDir.exists() && fontDir.isDirectory()){
                PreviewerUtils.deleteDirectory(fontPath);
            }
            updateCompleteFile.delete();
        }
    }

    public ReaderMenuBar getMenuBar() {
        return menuBar;
    }

    public ReaderViewComposite getPreviewManager() {
        return previewManager;
    }

    /**
     * Each call builds a new opener and loader; the loader runs this window's openBook inside a
     * modal "opening" dialog.
     */
    public BookOpener createBookOpener() {
        BookLoader loader = new BookLoader() {
            @Override
            public void load(String filename) {
                // A book opened through this loader clears the ASIN state.
                isAsin = false;
                
                openBookdialog = new ShellDialog() {
                    @Override
                    protected void buildContent(Shell shell) {
                        shell.setLayout(new MigLayout());
                        shell.setText(kprMessages.getString("opening_eBook"));
                        Label label = new Label(shell, SWT.NONE);
                        label.setText(kprMessages.getString("kpr_opening_book"));
                    }
                };
                // The application-modal dialog blocks other input to the app while the book opens.
                openBookdialog.openWithStyle(shell, SWT.TITLE
                        | SWT.BORDER | SWT.APPLICATION_MODAL);
                // The finally block closes the dialog and clears isOpening even when openBook
                // throws, so drops are accepted again.
                isOpening = true;
                try {
                    SWTReader.this.openBook(filename);
                } finally {
                    openBookdialog.close();
                    openBookdialog = null;
                    isOpening = false;
                }
            }
        };
        return new BookOpener(shell, this, loader);
    }

    void openFileDialog() {
        createBookOpener().openFileDialog();
    }

    void setWindowTitle(String label) {
        shell.setText(label);
    }

    protected void openGotoUserLocationDialog() {
        if (previewManager.getCurrentBookView() == null || previewManager.getCurrentBookView().getBookInfo() == null)
            return;
        Dialogs.showGoToLocation(shell, previewManager);
    }

    protected void openSearchDialog() {
        Dialogs.showSearchDialog(shell, previewManager);
    }

    public void openBookInNewProcess(String filename){
        LOG.info("building process builder");
        String filePath = PlatformLauncher.getPlatform().getExeFileName();
        // Runs the platform executable with the file as its only argument, which opens that book
        // in a separate reader process.
        List<String> commandList = Arrays.asList(new String[]{filePath,filename});
        ProcessRunner2 asyncProcessRunner = new ProcessRunner2(commandList, true);
        LOG.info("open in new Process command" + commandList);
        try {
            LOG.info("starting open Book in a new window");
            asyncProcessRunner.start();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
            showErrorMessage(kprMessages.getString("exception_running_kpr_process"),kprMessages.getString("IO_Error"));
        }
    }

    public void openBook(String filename) {
        // Closing first means at most one book is open in this window, and a failed open leaves
        // none.
        previewManager.closeBook();

        try {
            previewManager.openBook(filename);
        } 
        catch (BookFormatException e) {
            updateBookState(null, false);
            iLogger.log(Level.SEVERE, "Rendering library failed to open book ", e);
            showErrorMessage(kprMessages.getString("unsupported_book_file_format"), kprMessages.getString("open_error"));
        }
        catch (Exception e) {
            e.printStackTrace();
            iLogger.log(Level.SEVERE, "Error opening book " + filename, e);
            // The text is the localized prefix followed by the exception message, which may be
            // null.
            showErrorMessage(kprMessages.getString("error_opening_book") + e.getMessage(), kprMessages.getString("open_error"));
        }
    }

    public void closeReader() {
        if (previewManager != null) {
            // request 36 (Home): close the book and show the home panel
            previewManager.sendRequest(36);
        }
    }

    void updateBookState(ReaderView reader, boolean editable) {
        // The editable flag drives both the menu state for the given view and the toolbar
        // enablement.
        menuBar.updateMenus(reader, editable);
        toolBar.updateEnabledState(editable);
    }
 
    public void showUpdateMessage(String message, double version) {
        new UpdateDialogRunner(PlatformLauncher.getPlatform(), message, version).run();
    }

    public void showWarningMessage(String message, String title) {
        displayMessage(title + "\n" + message, SWT.OK | SWT.ICON_WARNING);
    }

    public void showErrorMessage(String message, String title) {
        displayMessage(title + "\n" + message, SWT.OK | SWT.ICON_ERROR);
    }

    /**
     * The box title is the shell's current title; the body is the caller's title, a newline, then
     * the message, so ("x", "Open error") shows "Open error\nx". open blocks until the user
     * dismisses it.
     */
    private void displayMessage(String message, int style) {
        MessageBox box = new MessageBox(shell, style);
        box.setText(shell.getText());
        box.setMessage(message);
        box.open();
    }

    public String getTranscodeAutomatically() {
        return transcodeAutomatically;
    }
    

    public void setTranscodeAutomatically(String transcodeAutomatically) {
        SWTReader.transcodeAutomatically = transcodeAutomatically;
    }
    
    public static Preferences getReaderpreferences() {
		return readerPreferences;
	}

	public static Map<String, Locale> getLocalemap() {
		return localeMap;
	}

	/**
	 * Reverse lookup from display name to language code in the languages bundle; no match gives
	 * "en". languages is null until a constructor has run initializeLocaleMap.
	 */
	public static String getLanguageCode(String language) {
		String languageKey = "en";
		Enumeration<String> keys = languages.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if(language.equals(languages.getString(key))) {
				languageKey  = key;
				break;
			}
		}
		return languageKey;
	}

	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	public static ResourceBundle getKprMessages() {
		return kprMessages;
	}

	/**
	 * Returns the shared table itself, so changes by callers affect every window.
	 */
	public static java.util.Hashtable<String, Integer> getLanguageIdMap() {
		return languageIdMap;
	}
	
	public static ResourceBundle getLanguages() {
		return languages;
	}

    public void setIsCompiling(boolean isCompiling) {
        this.isCompiling = isCompiling;
    }
    public Shell getShell() {
        return shell;
    }

    public void setViewPlugins(List<IViewPlugin> viewPlugins) {
        this.viewPlugins = viewPlugins;
    }

    public List<IViewPlugin> getViewPlugins() {
        return viewPlugins;
    }
  
     /**
      * Selection handler for menu and tool items that forwards a fixed request id to the view
      * composite of the enclosing reader.
      */
     class ItemSelectionListener extends SelectionAdapter {
        final int requestId;

        public ItemSelectionListener(int requestId) {
            this.requestId = requestId;
        }

        public void widgetSelected(SelectionEvent e) {
            previewManager.sendRequest(requestId);
        }
    }
}
