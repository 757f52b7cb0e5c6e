package com.amazon.epub.reader.swt;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.common.FileUtils;
import com.amazon.common.IViewPlugin;
import com.amazon.epub.reader.book.Viewer;
import com.amazon.epub.reader.book.ViewerFactory;
import com.amazon.epub.reader.kindlegen.AsyncProcessRunner;
import com.amazon.epub.reader.kindlegen.LocalizedBundles;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.epub.reader.swt.dialog.ShellDialog;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.Reader;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.utils.DefaultBookSource;
import com.amazon.dalvilix.common.utils.FormatUtils;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.pagination.MediaPlaybackException;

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

public class SWTReader {
    private final Logger LOG = Logger.getLogger(SWTReader.class.getName());

    public static final String TITLE = " Previewer"; //$NON-NLS-1$
    public static final double VERSION = 2.901;
    public static final double MOBIGEN_VERSION = 6.2;
    public static final int MOBIGEN_BUILD = 43;
    private final boolean stopAsynchronousTasks;
    public static final String LANGUAGE_PREFERENCE_KEY  = "LANGUAGE_PREFERENCE_KEY";
	private static final Preferences readerPreferences = Preferences.userNodeForPackage(SWTReader.class);
	private static final Map<String, Locale> localeMap = new LinkedHashMap<String, Locale>();
	private static Locale currentLocale;
	private static ResourceBundle kprMessages;
	private static ResourceBundle languages;
	private static java.util.Hashtable<String, Integer> languageIdMap;

    Shell shell;
    Display display;
    private boolean isAsin ;
    HomePanel homePage;
    LibraryPanel libraryPanel;
    MenuBuilder menuBar;
    MenuBuilder2 toolbar;
    ReaderController previewManager;
    Viewer asin;
    public static String transcodeAutomatically;
    boolean isLoadingBook;
    private  Logger iLogger = Logger.getLogger(SWTReader.class.getName());
    protected ShellDialog openBookdialog;
    protected Thread openBookThread; 
    public boolean isCompiling;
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
    		ReaderLayout defaultSkin) {
        this.display = display;
        openBookdialog = null;
        isCompiling = false;
        isOpening = false;
        shell = new Shell(SWT.DIALOG_TRIM | SWT.MIN | SWT.RESIZE);
        shell.setImages(DialogUtils.loadIcons(this.display));
        SwtComponentWrapper.setMinimumSizeZero(true);
        toolbar = new MenuBuilder2(this, shell);
        
        this.stopAsynchronousTasks = stopAsynchronousTasks;

        asin = ViewerFactory.create(shell, this);
        FlipSettings.appVersion = String.valueOf(VERSION);
        // initialize locale Map for all locales which are to be supported
        initializeLocaleMap();
        // Add listener to readerPreferences to listen for the changes to language in future
        addPreferencesListener();
        // Set valid Locale on startup
        setDefaultLocale();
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
                e.doit = PlatformServices.getInstance().closeReaderWindow(SWTReader.this);
            }
        });
        shell.addListener(SWT.Resize,
                new Listener() {
                    @Override
                    public void handleEvent(Event arg0) {
                        previewManager.handleResize();
                    }
                });
        DropTarget target = new DropTarget(shell, DND.DROP_DEFAULT | DND.DROP_MOVE);
        target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                if (isLoadingBook || isCompiling || isOpening)
                    return;
                String[] filenames = null;
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    filenames = (String[])event.data;
                    createSelector(false).openBook(filenames[0]);
                    if(filenames.length > 1) {
                        for( int i = 1; i < filenames.length; i++) {
                           openBookInNewProcess(filenames[i]); 
                        }
                    }
                }
            }
        });
        loadTranscodingData();
        PlatformPreviewer.getUdcDisabled();
    }

    /*
     * Initialize Scale factor for Skin
     */
    private void initScaleFactorForSkin(ReaderLayout l, String key ){
        int zoomLevel = readerPreferences.getInt(key,0); 
        if(zoomLevel!=0){
            l.setZoomLevel(zoomLevel);
        }
    }
    
    private void initializeSkinScaleFactorFromPref(){
        initScaleFactorForSkin(KindleSkinFactory.paperwhiteProfile,"PAPERWHITE_SCALE_FACTOR");
        initScaleFactorForSkin(KindleSkinFactory.fireProfile,"FIRE_SCALE_FACTOR");
        initScaleFactorForSkin(KindleSkinFactory.fireHdProfile,"FIRE_HD_SCALE_FACTOR");
        initScaleFactorForSkin(KindleSkinFactory.fireHd8Profile,"FIRE_HD_8_SCALE_FACTOR");
        
    }
    
    /*
     * This method is used to fetch the key for specific skin
     */
    private String getScalePrefsKeyForSkin(ReaderLayout skinToBeSet) {
       String key = null;
        if (skinToBeSet == KindleSkinFactory.paperwhiteProfile ) {
            key = "PAPERWHITE_SCALE_FACTOR";
        } else if (skinToBeSet == KindleSkinFactory.fireProfile ) {
            key ="FIRE_SCALE_FACTOR";
        } else if (skinToBeSet == KindleSkinFactory.fireHdProfile ) {
            key="FIRE_HD_SCALE_FACTOR";
        } else if (skinToBeSet == KindleSkinFactory.fireHd8Profile ) {
            key="FIRE_HD_8_SCALE_FACTOR";
        } 
        return key;
    }

    /***
     * This method is to be used to save scale factor of skin to pref file
     * @param skinToBeSet
     */
    public void saveScaleFactorForSkin(ReaderLayout skinToBeSet) {
        if(skinToBeSet==null || readerPreferences==null)
            return;
        int zoomLevel = skinToBeSet.getZoomLevel();
        String key = getScalePrefsKeyForSkin(skinToBeSet);
        if(key!=null){
            readerPreferences.putInt(key, zoomLevel);
            try {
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
		languageIdMap = new Hashtable<String, Integer>();
		ResourceBundle map = ResourceBundle.getBundle("com.amazon.epub.reader.language.resources.languageidmap");
		Enumeration<String> keys = map.getKeys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			languageIdMap.put(key, Integer.decode(map.getString(key)));
		}
	}

	private void setDefaultLocale(){
		iLogger.log(Level.INFO,"Default System Locale is "+Locale.getDefault().toString());
		String languageCode = readerPreferences.get(LANGUAGE_PREFERENCE_KEY, null);
		if(languageCode==null){
			// Set a valid default locale
			currentLocale = getValidDefaultLocale();
		}else {
			// current language present in pref file will be set
			currentLocale = localeMap.get(getLanguageFromId(Integer.parseInt(languageCode)));
		}
		FlipSettings.languageCode = currentLocale.getLanguage();
		kprMessages = LocalizedBundles.getBundle("com.amazon.epub.reader.language.resources.kprmessages",currentLocale);
		refreshSkinNames();
	}
	/*
	 * checks the locales present in the map, if system's default locale is absent it
	 * returns Locale with language set to english
	 */
	private Locale getValidDefaultLocale(){
		Locale defaultLocale = Locale.getDefault();
		if(!localeMap.containsKey(defaultLocale.getLanguage()))
			defaultLocale = localeMap.get("en");
		return defaultLocale;
	}
	private String getLanguageFromId(int languageId){
		String languageCode = "en";
		Set<String> keys = languageIdMap.keySet();
		for(String languages : keys){
			if(languageId == languageIdMap.get(languages)){
				languageCode = languages;
				break;
			}
		}
		return languageCode;
	}
	private void addPreferencesListener() {

		readerPreferences.addPreferenceChangeListener(new PreferenceChangeListener() {
			@Override
			public void preferenceChange(PreferenceChangeEvent pce) {
				if (LANGUAGE_PREFERENCE_KEY.equals(pce.getKey())) {
					currentLocale = localeMap.get(getLanguageFromId(Integer.parseInt(pce.getNewValue())));
					kprMessages = LocalizedBundles.getBundle(
							"com.amazon.epub.reader.language.resources.kprmessages", currentLocale);
					refreshSkinNames();
					com.amazon.epub.reader.LocaleSupport.onLocaleChanged();
					
					// update menu
					refreshAllViews();
					resetViewOnLangChange();
					resetHomePage();
				}
			}

		});
	}

    static void refreshSkinNames() {
        KindleSkinFactory.fireProfile.setName(getKprMessages().getString("Kindle_for_Android"));
        KindleSkinFactory.paperwhiteProfile.setName(getKprMessages().getString("Kindle_Touch"));
        KindleSkinFactory.kindleKeyboardProfile.setName(getKprMessages().getString("Kindle"));
        KindleSkinFactory.kindleDxProfile.setName(getKprMessages().getString("Kindle_DX"));
        KindleSkinFactory.iphoneProfile.setName(getKprMessages().getString("Kindle_for_iPhone"));
        KindleSkinFactory.ipadProfile.setName(getKprMessages().getString("Kindle_for_iPad"));
    }

    /**
     * This method is called when language is changed from UI
     */
    
    protected void resetViewOnLangChange() {
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (previewManager.currentView == previewManager.defaultView) {
					previewManager.currentView.clearHighlight();
					previewManager.currentView.redraw();
					previewManager.currentView.update();
				}

				if (ReaderController.cachedView == previewManager.defaultView) {
					ReaderController.cachedView.refreshText();
					ReaderController.cachedView.redraw();
					ReaderController.cachedView.update();
				}
				
				if(previewManager != null && previewManager.pageBar != null && previewManager.hasDocument()) {
					previewManager.pageBar.refresh();
				}
			}
		});
	}

	private void resetHomePage(){
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (previewManager != null
						&& previewManager.homeView != null) {
					previewManager.homeView.reload();
				}
			}
		});
	}
	
    void refreshHomePage(){
    	shell.getDisplay().asyncExec(new Runnable() {
        	@Override
        	public void run() {
	    		homePage.refresh();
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
	    		homePage.refresh();
	    		menuBar.refreshMenus();
	    		updateBookState(previewManager.getReader(), previewManager.hasDocument());
	    		if(previewManager.hasDocument()) {
					previewManager.updateLayout();
					homePage.setBookLoaded(previewManager.getCurrentLayout().isFixedLayout() && previewManager.orientation.equals(Orientation.UNDEFINED));
				}
	    		libraryPanel.refreshLibrary();
	    		String kprName = previewManager.getCurrentLayout().getName() + " Previewer";
	            if (previewManager.getReader() != null) {
	                kprName += " - " + previewManager.getReader().getBookInfo().getIsbn();
	            }
	    		setWindowTitle(kprName);
	    		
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
        String pathTemp = (System.getProperty("user.dir")) + File.separator + "previewerstate.properties";

        File file = new File(pathTemp);
        Properties props = new Properties();
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(pathTemp);
                props.load(fis);
                fis.close();
            } catch (FileNotFoundException e) {
                iLogger.log(Level.INFO, "Exception while searching for properties file", e);
            } catch (IOException e) {
                iLogger.log(Level.INFO, "Exception while Reading the data into the properties object", e);
            }
        }

        if (PlatformServices.getInstance().getFfmpegPath() == null || 
                PlatformServices.getInstance().getFfmpegPath().equals("")) {
            PlatformServices.getInstance().setFfmpegPath(props.getProperty("FFmpeg_library_Path"));
        }

        if (props.getProperty("Transcode_Automatically") != null) {
            transcodeAutomatically = props.getProperty("Transcode_Automatically");
        } else {
            transcodeAutomatically = "true";
        }

        getMenuBar().getMenu().getItem(2).setSelection(Boolean.parseBoolean(transcodeAutomatically));

    }


    public void run(String filename) {
        if (!stopAsynchronousTasks) {
            shell.layout();
            shell.pack();
            shell.open();
        }
        if (filename != null) {
            try {
                createSelector(false).openBook(filename);
            }
            catch (Exception e) {
                showErrorMessage(kprMessages.getString("could_not_open_book") + filename, kprMessages.getString("error_opening_book"));
                iLogger.log(Level.WARNING, "Could not open book " + filename, e);
            }
        }

        if (!stopAsynchronousTasks) {
            boolean error = false;
            while (!shell.isDisposed()) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
                catch (Exception e) {
                    error = true;
                    iLogger.log(Level.SEVERE, "Unexpected Error", e);
                    FlipSettings.unexpectedErrorOccurred = true;
                    AutoUpdater.updateDeferred = true;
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
    
    private void initializeReader(ReaderLayout defaultSkin) {
        MigLayout layout = new MigLayout();
        layout.setLayoutConstraints("fill, gap 0 0, novisualpadding, ins 0");
        shell.setLayout(layout);
        menuBar = new MenuBuilder(this, shell);
        menuBar.build(true);

        homePage = new HomePanel(this, shell);
        homePage.init();
        homePage.setVisible(false);

        libraryPanel = new LibraryPanel(this, shell);
        libraryPanel.init();

        previewManager = new ReaderController(shell, this, defaultSkin);
        previewManager.setSkin(defaultSkin);

        FlipSettings.init();
        File flipLib = new File (FileUtils.updateCompletePath);
        if (flipLib.exists()){
            FlipSettings.setFlag("1");
            String fontPath = PlatformUtils.getGenericLibPath("touchLibs"+File.separator+"etc"+File.separator+"fonts"+File.separator+"fontconfig");
            File fontDir = new File(fontPath);
            if (fontDir.exists() && fontDir.isDirectory()){
                FileUtils.deleteDirectory(fontPath);
            }
            flipLib.delete();
        }
    }

    public MenuBuilder getMenuBar() {
        return menuBar;
    }

    public ReaderController getPreviewManager() {
        return previewManager;
    }

    public FileOpener createSelector(final boolean allowEncrypted) {
        BookOpenHandler handler = new BookOpenHandler() {
            @Override
            public void open(String filename, String fileType) {
                BookFormat format = FormatUtils.identifyFormat(filename);
                if (format == null) {
                    showErrorMessage(kprMessages.getString("unsupported_file_format"), kprMessages.getString("file_error"));
                    iLogger.log(Level.INFO, "Error opening book " + filename);
                    return;
                }
                if (format == BookFormat.MOBI_7 || format == BookFormat.MOBI_8 || format == BookFormat.MASTER_MOBI) {
                    try {
                        DefaultBookSource d = new DefaultBookSource();
                        BookMetadata m = new BookMetadata(filename, d);
                        if (!allowEncrypted && m.isEncrypted()) {
                            showErrorMessage(kprMessages.getString("encrypted_book"), kprMessages.getString("encrypted_kindle_book"));
                            return;
                        }
                    } catch (MediaPlaybackException e) {
                        showErrorMessage(kprMessages.getString("unsupported_file_format"), kprMessages.getString("file_error"));
                        iLogger.log(Level.INFO, "Error opening book", e);
                        return;
                    }

                }
                isAsin = false;
                
                openBookdialog = new ShellDialog() {
                    @Override
                    protected void initContent(Shell shell) {
                        shell.setLayout(new MigLayout());
                        shell.setText(kprMessages.getString("opening_eBook"));
                        Label label = new Label(shell, SWT.NONE);
                        label.setText(kprMessages.getString("kpr_opening_book"));
                    }
                };
                openBookdialog.openWithStyle(shell, SWT.TITLE
                        | SWT.BORDER | SWT.APPLICATION_MODAL);
                isOpening = true;
                try {
                    SWTReader.this.openBook(filename, fileType);
                } finally {
                    openBookdialog.close();
                    openBookdialog = null;
                    isOpening = false;
                }
            }
        };
        return new FileOpener(shell, this, handler);
    }

    void openFileChooser() {
        createSelector(false).openFileDialog();
    }

    void setWindowTitle(String label) {
        shell.setText(label);
    }

    protected void openGotoUserLocationDialog() {
        if (previewManager.getReader() == null || previewManager.getReader().getBookInfo() == null)
            return;
        Dialogs.showGoToLocation(shell, previewManager);
    }

    protected void openSearchDialog() {
        Dialogs.showSearchDialog(shell, previewManager);
    }
    
    public void openBookInNewProcess(String filename){
        LOG.info("building process builder");
        String filePath = PlatformServices.getInstance().getExeFileName();
        List<String> commandList = Arrays.asList(new String[]{filePath,filename});
        AsyncProcessRunner asyncProcessRunner = new AsyncProcessRunner(commandList, true);
        LOG.info("open in new Process command" + commandList);
        try {
            LOG.info("starting open Book in a new window");
            asyncProcessRunner.start3();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
            showErrorMessage(kprMessages.getString("exception_running_kpr_process"),kprMessages.getString("IO_Error"));
        }
    }

    public void openBook(String filename, String fileType) {
        previewManager.closeDocument();

        try {
            previewManager.open(filename, fileType);
        } 
        catch (MediaPlaybackException e) {
            updateBookState(null, false);
            iLogger.log(Level.SEVERE, "Rendering library failed to open book ", e);
            String errorType = e.getMessage();
            String errorMessage;
            if (errorType.equals(MediaPlaybackException.b)) {
                errorMessage = kprMessages.getString("invalid_book");
            } 
            else if (errorType.equals(MediaPlaybackException.j)){
                errorMessage = kprMessages.getString("unsupported_book_file_format");
            }
            
            else if (errorType.equals(MediaPlaybackException.c)) {
                errorMessage = kprMessages.getString("corrupted_book");
            }
            else if (errorType.equals(MediaPlaybackException.a)) {
                errorMessage = kprMessages.getString("expired_book");
            }
            else if (errorType.equals(MediaPlaybackException.e)) {
                errorMessage = kprMessages.getString("locked_book");
            }
            else if (errorType.equals(MediaPlaybackException.i)) {
                errorMessage = kprMessages.getString("unsupported_multipart_book");
            }
            else if (errorType.equals(MediaPlaybackException.h)) {
                errorMessage = kprMessages.getString("inactive_book");
            } 
            else if (errorType.equals(MediaPlaybackException.k)) {
                errorMessage = kprMessages.getString("wrong_file_format");
            } 
            else if (errorType.equals(MediaPlaybackException.d)) {
            errorMessage = kprMessages.getString("unknown_error"); //$NON-NLS-1$
            }
            else if (errorType.equals(MediaPlaybackException.f)) {
            errorMessage = kprMessages.getString("password_required");
            }
            else if (errorType.equals(MediaPlaybackException.g)) {
                errorMessage = kprMessages.getString("book_not_allowed");
            }
            else {
                errorMessage = kprMessages.getString("unexpected_error_occurred");
            }

            showErrorMessage(errorMessage, kprMessages.getString("open_error"));
        }
        catch (Exception e) {
            e.printStackTrace();
            iLogger.log(Level.SEVERE, "Error opening book " + filename, e);
            KindleSkinFactory.reset();
            showErrorMessage(kprMessages.getString("error_opening_book") + e.getMessage(), kprMessages.getString("open_error"));
        }
    }

    public void closeBook() {
        if (previewManager != null) {
            previewManager.closeDocument();
        }
    }

    void updateBookState(Reader reader, boolean editable) {
        homePage.setVisible(editable);
        menuBar.updateBookState(reader,editable);
    }
 
    public void showWarningMessage(String message, String title) {
        displayMessage(title + "\n" + message, SWT.OK | SWT.ICON_WARNING);
    }

    public void showErrorMessage(String message, String title) {
        displayMessage(title + "\n" + message, SWT.OK | SWT.ICON_ERROR);
    }

    private void displayMessage(String message, int style) {
        MessageBox box = new MessageBox(shell, style);
        box.setText(shell.getText());
        box.setMessage(message);
        box.open();
    }

    void updateHomePage(boolean isVisible) {
        homePage.showHome();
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

	public static java.util.Hashtable<String, Integer> getLanguageIdMap() {
		return languageIdMap;
	}
	
	public static ResourceBundle getLanguages() {
		return languages;
	}

    public void setIsCompiling(boolean b) {
        this.isCompiling = b;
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
  
     class MenuItemSelectionAdapter extends SelectionAdapter {
        final int menuIndex;

        public MenuItemSelectionAdapter(int menuIndex) {
            this.menuIndex = menuIndex;
        }

        public void widgetSelected(SelectionEvent e) {
            previewManager.handleMenuSelection(menuIndex);
        }
    }
}
