/*
 * Base for the desktop previewer's platform layer. The constructor takes launch arguments and
 * config properties, fixes the open-dialog filters, sets up fonts and loads the native library.
 * startReading opens one reader window per argument, or one empty window, and may run only once.
 * Windows are tracked in iReaders. When the last one closes, the display is disposed and the
 * ffmpeg path and transcode setting are written to a temp file. A platform command then moves that
 * file over the real state file. Subclasses supply OS-specific commands and sizes through the
 * abstract methods.
 */
package com.amazon.epub.reader.plat;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.view.AboutDialog;
import com.amazon.epub.reader.view.PreviewerWindow;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class PlatformBase {

	/**
	 * Shared by every window, dialog and message box created here. Closing the last reader window
	 * disposes it.
	 */
	protected Display iDisplay;
	/**
	 * Open reader windows. When a close leaves this empty, the previewer shuts down.
	 */
	protected List<PreviewerWindow> iReaders = new ArrayList<PreviewerWindow>();
	protected final  Logger LOG = Logger.getLogger(getClass().getName());

    /**
     * Never null, because the constructor rejects a null set.
     */
    protected final Properties configProps;
    /**
     * Built once and wrapped as unmodifiable, so later changes to EPUB_SUPPORT do not alter the
     * filters.
     */
    private final Map<String, String> iFilters;
    /**
     * Guards startReading and is set under that method's lock.
     */
    private boolean iIsInitialized;
    private final String iArgs[];
    private final FileLock previewerLock;
    // ffmpeg path
    private String ffmpegPath = "";

    public PlatformBase (String args[], Properties inProps) {
         if (inProps == null)
             throw new IllegalStateException("cofiguration properties is null");

        iArgs = args;
        configProps = inProps;
        // getStandardFilters reads configProps, so configProps must be assigned before this line.
        iFilters = Collections.unmodifiableMap(getStandardFilters());
        previewerLock = FileUtils.lockFile("./previewer.lock", true);

        FreeTypeFontManager.init(72);

        BookViewManager_Iphone.loadNativeLibrary();
    }

    public String getconfigProperty(String pKey){
        return configProps.getProperty(pKey);
    }

	/**
	 * Throws on a second call. With no arguments it opens one window without a path; otherwise it
	 * opens one window per argument, in order.
	 */
	public synchronized void startReading (){
		 if (iIsInitialized)
	            throw new IllegalStateException("Reading can be started only once");
	    iIsInitialized = true;
	    if (iArgs.length == 0)
	    	newReaderWindow();
	    else
	    	{
		    for (int i=0; i<iArgs.length; i++)
		    	newReaderWindow(iArgs[i]);
	    	}
	}

	/**
	 * Maps a filter label to ';'-separated glob patterns. .epub is added only when EPUB support is
	 * enabled.
	 */
	protected Map<String, String> getStandardFilters() {

		HashMap<String, String> map = new HashMap<String, String>();
        if (isEPUBConversionSupported())
            map.put("Books", "*.azw;*.mobi;*.prc;*.epub");
        else
            map.put("Books", "*.azw;*.mobi;*.prc");
        return map;
    }

    public Map<String, String> getFileFilters() {
        return iFilters;
    }

    public boolean isEPUBConversionSupported() {
        // A missing key defaults to "true". Any other value, such as "yes", turns support off; the
        // comparison ignores case.
        return configProps.getProperty("EPUB_SUPPORT","true").equalsIgnoreCase("true");        
    }

    public abstract UpdateInfo getPlatformUpdateInfo();

	public PreviewerWindow newReaderWindow(){
    	return newReaderWindow(null);
    }

    public PreviewerWindow newReaderWindow(String path){
    	return newReaderWindow(path, false);
    }

    /**
     * Both shorter overloads end here, with a null path and preventLicensedBook false as their
     * defaults. The window is added to iReaders before its book is opened.
     */
    public PreviewerWindow newReaderWindow(String path, boolean preventLicensedBook){

    	PreviewerWindow window = new PreviewerWindow(iDisplay, preventLicensedBook);
        iReaders.add(window);
        window.openBookAndRun(path);
        return window;
    }

    public void closeReaderWindow(PreviewerWindow toClose) {
    	// Read before removal because this value is what gets saved if this is the last window.
    	String transcodeSetting = toClose.getTranscodeSetting();
		iReaders.remove(toClose);
		
	if(toClose!=null){
		
		toClose.refreshViewer();
	
	}
	
        // Only the close that empties the list disposes the display and saves state. A
        // closePreviewer call therefore saves once, with the setting of the last window it closes.
        if (iReaders.size() <= 0) {
            iDisplay.dispose();
            savePreviewerState(transcodeSetting);
        }
    }
    
    /**
     * Writes to a temporary file first, then has the platform command replace the real file. A
     * failed write therefore leaves the earlier state file untouched. Failures are logged at INFO
     * level, not thrown.
     */
    private void savePreviewerState(String transcodeSetting) {
    	Properties props = new Properties();
		FileOutputStream out;
		// setFfmpegPath turns null into an empty string, so this value is never null.
		props.put("FFmpeg_library_Path", ffmpegPath); 
		props.put("Transcode_Automatically", transcodeSetting);
		File previewerState = new File(System.getProperty("user.dir") + File.separator + "previewerstate.properties");
		File previewerState_temp = new File(System.getProperty("user.dir") + File.separator + "previewerstate.properties_temp");
		try {
			out = new FileOutputStream(previewerState_temp);
			props.store(out, null);
			out.close();
			renameFile(previewerState, previewerState_temp);
		} catch (FileNotFoundException e) {
			LOG.log(Level.INFO, "Exception while creating the file to write the previewer state", e);
		} catch (IOException e) {
			LOG.log(Level.INFO, "Exception while writing the previewer state into the file", e);
		}
	}

	/**
	 * Runs the platform's rename command for the two files and waits for it to finish. Returns
	 * true only on exit code 0, and only then deletes the temp file. An empty command, a failed
	 * start or an interrupt returns false and keeps the temp file.
	 */
	private boolean renameFile(File properties_file, File properties_temp_file) {
		List<String> command = PlatformLoader.getPlatform().getExecutionStringForFileRename(properties_file, properties_temp_file);
    	LOG.info("Command String: " + command);
        if (command.isEmpty())
            return false;
        LOG.info("building process builder");
        ProcessBuilder ps = new ProcessBuilder(command);
        

        Process unzipProcess = null;
        int exitCode = -1;
        try {
           LOG.info("starting update");
            unzipProcess= ps.start();
            exitCode =  unzipProcess.waitFor();
            
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
        }
        // exitCode is still -1 when the process could not start or the wait was interrupted.
        if (exitCode !=0)
            return false;

        // the rename succeeded, so the temporary file can be removed
        boolean deleted = properties_temp_file.delete();
        LOG.info("update file " + (PlatformLoader.getPlatform().getDownloadExeFileName() + "_tmp") + " deleted " + deleted);
        return true;
	}

	public void closePreviewer() {
    	// Iterates over a copy because closeReaderWindow removes entries from iReaders. Iterating
    	// the live list would throw ConcurrentModificationException.
    	ArrayList<PreviewerWindow> copy = new ArrayList<PreviewerWindow>(iReaders);
        for (PreviewerWindow myReader : copy) {
            closeReaderWindow(myReader);
        }
    }
    
    public void showErrorMessage(String pMsg, String title) {

        // A temporary shell parents the box. open blocks until the user dismisses it, and then the
        // shell is disposed.
        Shell message = new Shell(iDisplay);
        MessageBox messageBox = new MessageBox(message, SWT.ICON_ERROR | SWT.OK);
        messageBox.setText(title);
        messageBox.setMessage(pMsg);
        messageBox.open();
        message.dispose();
    }

    public abstract List<String> getMailingCommand(String pUrl);
    public abstract List<String> openURLCommand(String pUrl);

    /**
     * Loads properties from the URL in the PREVIEWER_RELEASE_INFO_URL config value, looked up
     * through the global platform. Any failure, including a missing key, is logged and returns
     * null. The stream is closed in every case.
     */
    protected Properties loadUpdateProperties() {

        InputStream urlIS = null;
        Properties props = new Properties();
        try {
             urlIS = new URL(PlatformLoader.getPlatform().getconfigProperty("PREVIEWER_RELEASE_INFO_URL")).openStream();
             props.load(urlIS);
                    

        } catch (Exception e) {
            LOG.log(Level.SEVERE, " exception while loading update info", e);
            return null;
        } finally {
            if (urlIS != null) {
                try {
                    urlIS.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
        return props;
    }

    /**
     * Returns null for null, empty or unparsable input. For example, "1.5" gives 1.5, while "abc"
     * gives null and logs a warning.
     */
    protected Double converToDouble(String pValue) {
                Double d = null;
                if (pValue != null && pValue.length() != 0){
                    try{
                    d = new Double(pValue);
                    } catch (NumberFormatException nfe){
                        LOG.log(Level.WARNING, " error coverting double [" + pValue + "]", nfe);                        
			}
		}
		return d;
	}

    public abstract boolean openBookInLocalPlatformReader(String path);
    public abstract boolean isLocalPlatformReaderAvailable();
    public abstract String getCmdCtrlKey();
    public abstract String getKindleForPlatformString();
    public abstract String getDownloadUrlForKindleForPlatform();
    public abstract int getHeightOfTitleBar();
    public abstract int getHeightOfMenuBar();

	public void openAboutDialog() {
		AboutDialog.show(iDisplay);
	}

	public void openAboutDialog(Shell parent) {
		AboutDialog.showOver(parent);
	}

	/**
	 * Defaults to false; subclasses may override it.
	 */
	public boolean hasApplicationMenu() {
		return false;
	}
    public abstract void setMenuBackGroundColor(Menu menu);
    public abstract boolean needShellIcon();
    public abstract boolean playMedia(String path);
    public abstract boolean playMediaWith(String path);
    public abstract List<String> getExecutionStringForMove(String fileName, String destination);
    public abstract List<String> getExplorerCommand(String path);
    public abstract List<String> getExecutionStringForDelete(String symbolicLink);
    public abstract String getExeFileName();
    public abstract String getDownloadExeFileName();
    public abstract List<String> getExecutionStringForRename();
    
    /**
     * @return ffmpeg path
     */
	public String getFfmpegPath() {
		return ffmpegPath;
	}
	
	/**
	 * @param ffmpegPath
	 *            the ffmpeg path to set
	 */
	public void setFfmpegPath(String ffmpegPath) {
		// Null is stored as "", so getFfmpegPath and the saved state never hold null.
		if (ffmpegPath == null)
			this.ffmpegPath = "";
		else
			this.ffmpegPath = ffmpegPath;
	}
		
	/**
	 * Get the file extension for the platform.
	 */
	public abstract String getFfmpegFileExtension();
	
	/**
	 * get the ffmpeg command pass1 for encoding.
	 */
	public abstract String[] getFfmpegPass1Command(String video,
			String fileNameWithoutExt, String NULL);
	
	/**
	 * get the ffmpeg command pass2 for encoding.
	 */
	public abstract String[] getFfmpegPass2Command(String video,
			String mp4VideoName, String startTime, String endTime);
	
	/**
	 * get the command for rename.
	 */
	public abstract List<String> getExecutionStringForFileRename(File f,
			File mp4Video);
	
}
