/*
 * Mac implementation of the previewer's platform layer: it turns each platform task into a shell
 * command (open, a Perl lookup via Launch Services, osascript, ffmpeg, cp) and runs it through
 * ProcessRunner or Runtime.exec, or reads Mac-prefixed keys from the update properties. The
 * constructor builds the SWT Display with the application-menu hooks, sets a 72 dpi scale and
 * records the isLeopard flag, unless the superclass reports a restart. readerPath is shared state:
 * one of the two lookup methods must run before openBookInLocalPlatformReader, which opens the
 * book with whatever path they left. The environment helpers work on the map returned by
 * getEnvironmentVariables.
 */
package com.amazon.epub.reader.plat.mac;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.common.FileUtils;
import com.amazon.epub.reader.kindlegen.DpiScale;
import com.amazon.epub.reader.kindlegen.ProcessRunner;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.utils.PlatformException;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.belvozo.cocoauienhancer.CocoaUIEnhancer;
import com.belvozo.cocoauienhancer.MacAppMenuListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class MacPlatform extends PlatformPreviewer {
    /**
     * Set once in the constructor and left false when the constructor returns early on restart; it
     * picks which config key getDownloadUrlForKindleForPlatform reads.
     */
    private boolean leopard = false;
    /**
     * Holds the raw output of the most recent reader lookup, written by
     * isLocalPlatformReaderAvailable and locateKindleForMac and read by
     * openBookInLocalPlatformReader.
     */
    private String readerPath;
    private static Logger logger = Logger.getLogger(MacPlatform.class.getPackage().getName());
    private CocoaUIEnhancer cocoaUIEnhancer;
    
    public MacPlatform(String[] args, Properties updateProperties) throws PlatformException {
        super(args, updateProperties);
        
        // On restart the constructor stops here, so no Display, menu enhancer, DPI scale or
        // isLeopard value is set up by this instance.
        if(restart)
            return; // skip initialization when restarting
        
        // SWT takes the application name given before the Display is created, so this call has to
        // come first.
        Display.setAppName("Kindle Previewer");
        iDisplay = new Display();
        try{
            // A failure while hooking the application menu is logged and rethrown unchecked, so
            // construction fails rather than returning a previewer without Quit and About
            // handling.
            cocoaUIEnhancer = new CocoaUIEnhancer(iDisplay, createMenuListener());
        } catch(Exception e){
            logger.log(Level.SEVERE," Error while initializing the application menu",e);
            throw new IllegalArgumentException(e);
        }
        // we take 72 as the default dpi on the mac platform.
        DpiScale.initialize(72);
        leopard = PlatformUtils.isLeopard();
    }
    
    /**
     * Routes the application menu's Quit item to closePreviewer, passing its boolean back to the
     * enhancer, and the About item to openAboutDialog.
     */
    private MacAppMenuListener createMenuListener(){
        return new MacAppMenuListener (){
            public boolean onQuitMenuSelected() {
                return closePreviewer();
            }
            public void onAboutMenuSelected() {
                openAboutDialog();
            }
        };
    }
    
    @Override
    public List<String> getMailingCommand(String emailId) {
        System.out.println("email id " + emailId);
        return Arrays.asList("open", "mailto:" + emailId + "?subject=Kindle Previewer " + SWTReader.VERSION);
    }
    
    @Override
    public List<String> openURLCommand(String url) {
        return Arrays.asList("open", url);
    }
    
    @Override
    public UpdateInfo getPlatformUpdateInfo () {
        // Returns null when no update properties could be loaded; otherwise every value comes from
        // Mac-prefixed keys.
        Properties p = loadUpdateProperties ();
        if (p == null) {
        	return null;
        }
        
        // A version the converter returns as null is passed on as -1 below, so a missing
        // Mac_LightUpdateVersion becomes a light version of -1.
        Double heavyUpdateVer = converToDouble(p.getProperty("Mac_HeavyUpdateVersion"));
        Double lightUpdateVer = converToDouble(p.getProperty("Mac_LightUpdateVersion"));
        Double exeUpdateVer = converToDouble(p.getProperty("Mac_ExeUpdateVersion"));
        String heavyUpdateUrl = p.getProperty("Mac_HeavyUpdateUrl");
        String lightUpdateUrl = p.getProperty("Mac_LightUpdateUrl");
        String exeUpdateUrl = p.getProperty("Mac_ExeUpdateUrl");
        // The popup key is chosen by language: "fr" gives "Mac_PopupUpdateMessage_fr", while "en"
        // uses the plain key. If the localized key has no value, the plain key is read instead.
        String popupString = "Mac_PopupUpdateMessage_" + SWTReader.getCurrentLocale().getLanguage().toLowerCase();
        if (SWTReader.getCurrentLocale().getLanguage().equalsIgnoreCase("en")){
            popupString = "Mac_PopupUpdateMessage";
        }
        String popupMessage = p.getProperty(popupString);
        if (popupMessage == null) {
        	popupMessage = p.getProperty("Mac_PopupUpdateMessage");
        }
        
        //Blacklist updates
        String macBlackListedVersion =  p.getProperty("Mac_BlackListedOSVersions");
        // This Windows key is read here as well and passed through unchanged.
        String windowsBlackListedURL =  p.getProperty("Windows_BlackListedUpdateURL");
        return new UpdateInfo(heavyUpdateVer == null ? -1 : heavyUpdateVer, lightUpdateVer == null ? -1 : lightUpdateVer, exeUpdateVer == null ? -1 : exeUpdateVer, heavyUpdateUrl, 
        					  lightUpdateUrl, exeUpdateUrl, popupMessage,macBlackListedVersion,windowsBlackListedURL); 
    }
    
    private List<String> getKindleAppLookupCommand() {
        // Runs a Perl one-liner that asks Launch Services, through Mac::Processes, for the bundle
        // path of the named application and prints it with no added newline. Empty output means no
        // match.
        return Arrays.asList("perl", "-MMac::Processes", "-e", "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle.app\")");
    }
    
    private List<String> getKindleForMacLookupCommand() {
        // Same lookup as getKindleAppLookupCommand but for the second bundle name; used only as
        // the fallback in locateKindleForMac.
        return Arrays.asList("perl", "-MMac::Processes", "-e", "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle for Mac.app\")");
    }
    
    
    @Override
    public boolean isLocalPlatformReaderAvailable() {
        List<String> lookup = getKindleAppLookupCommand();
        Map<String, String> envMap = new HashMap<String, String>();
        // Asks the system Perl to run its 32-bit interpreter for this lookup.
        envMap.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
        ProcessRunner runner = new ProcessRunner(lookup, envMap, true);
        boolean isFound = false;
        try {
            // The process is waited on before its output is read. If it throws, the exception is
            // only logged and readerPath keeps whatever value it had before.
            runner.getProcess().waitFor();
            readerPath = runner.getOutput();            
        } 
        catch (IOException e) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "Interrupted Exception", e);
        }
        
        // Found only for non-empty output. Otherwise the second bundle name is tried, and that
        // lookup overwrites readerPath.
        if (readerPath != null && !readerPath.contentEquals("")) {
            isFound = true;
        } else {
            isFound = locateKindleForMac();
        }
        
        return isFound;
    }
    
    private boolean locateKindleForMac() {
        List<String> lookup = getKindleForMacLookupCommand();
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
        ProcessRunner runner = new ProcessRunner(lookup, envMap, true);
        boolean isFound = false;
        try {
            runner.getProcess().waitFor();
            readerPath = runner.getOutput();
        } 
        catch (IOException e) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        }
        catch (InterruptedException e) {
            logger.log(Level.WARNING, "Interrupted Exception", e);
        }
        // Same rule as in isLocalPlatformReaderAvailable: any non-empty output counts as found.
        if (readerPath != null && !readerPath.contentEquals("")) {
            isFound = true;
        }
        return isFound;
    }
    
    @Override
    public boolean openBookInLocalPlatformReader(String bookPath) {
        try {
            // keep only the first line of the lookup output.
            readerPath = readerPath.split("\n")[0].split("\r")[0];
            // open -a starts the chosen application with the book. exec does not wait, so true
            // means only that the command was started.
            Runtime.getRuntime().exec (new String[]{"open", "-a", readerPath, bookPath});
        } 
        catch (IOException e) {
            logger.log(Level.SEVERE, "error while opening Kindle Previewer ",e);
            return false;
        }
        return true;
    }
    
    @Override
    public String getCmdCtrlKey() {
        return "Cmd";
    }

    @Override
    public int getHeightOfTitleBar() {
        // Fixed height of 22 for the window title bar. The menu bar height below is 0, and
        // hasApplicationMenu reports true.
        return 22;
    }

    @Override
    public boolean hasApplicationMenu() {
        return true;
    }

    @Override
    public int getHeightOfMenuBar() {
    	return 0;
    }

    @Override
    public void setMenuBackGroundColor(Menu menu) {
    }

    @Override
    public boolean needShellIcon() {
    	return false;
    }
    @Override
    public String getDownloadUrlForKindleForPlatform(){
        String key;
        // The flag set in the constructor selects between two config keys for the reader download
        // link.
        if(leopard)
            key = "KINDLE_FOR_MAC_LEOPARD_DOWNLOAD_URL";
        else
            key = "KINDLE_FOR_MAC_DOWNLOAD_URL";
        return getconfigProperty(key);    
    }
    
    public boolean isLeopard()
    {
        return leopard;
    }

    @Override
    public String getKindleForPlatformString()
    {
        return "Kindle_for_Mac";
    }

    @Override
    public boolean playMedia(String mediaName)
    {
        File mediaFile = new File(mediaName);
        // A missing file returns false without running anything. The absolute path is passed so
        // that open does not depend on the working directory.
        if(!mediaFile.exists())
        {
            return false;
        }
        List<String> cmdList=Arrays.asList("open",mediaFile.getAbsolutePath());
        ProcessRunner playerCmd = new ProcessRunner(cmdList, true);
        try
        {
            // A non-zero exit of open means the file could not be opened.
            if (playerCmd.getProcess().waitFor() == 0)
            {                  
                return true;
            } 
            else
            {
                return false;
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
            return false;
        }
        catch (InterruptedException e)
        {
            logger.log(Level.WARNING, "Interrupted Exception", e);
            return false;
        }
    }
    
	@Override
	public boolean setEnvironmentVariables() {
        // Acts only when DYLD_LIBRARY_PATH is unset and returns true just in that case. It puts
        // "." into the map from getEnvironmentVariables, which after a successful reflective read
        // is the map behind System.getenv() itself.
        if(System.getenv("DYLD_LIBRARY_PATH") == null) {
        	Map<String, String> env = getEnvironmentVariables();
        	env.put("DYLD_LIBRARY_PATH", "."); //look up .dylib files in the current directory
          return true;
        }
      return false;
	}
    List<String>  getChooseApplicationCommand(String mediaName)
    {
        // Each -e argument is one line of AppleScript. The script brings up a choose-file dialog
        // for executables that starts in the Applications folder. The file name is escaped by
        // doubling backslashes first and then escaping quotes, so a"b becomes a\"b. Reversing that
        // order would double the backslashes just added for the quotes.
        return Arrays.asList("/usr/bin/osascript","-e","tell application \"System Events\"","-e","activate","-e","set appsFolder to path to applications folder","-e", "choose file of type \"public.executable\" with prompt \"Choose an Application to open "+mediaName.replace("\\", "\\\\").replace("\"", "\\\"")+"\" default location appsFolder without invisibles","-e","end tell");
    }
    @Override
    public boolean playMediaWith(String mediaName)
    {
        File mediaFile = new File(mediaName);
        if(!mediaFile.exists())
        {
            return false;
        }
        // Only the bare file name goes into the prompt; the full mediaName is used for the later
        // open.
        List<String> cmdList=getChooseApplicationCommand(mediaFile.getName());
        ProcessRunner chooseAppCmd = new ProcessRunner(cmdList, true);
        
        
        try
        {
            // A non-zero exit from osascript returns false at once.
            if(chooseAppCmd.getProcess().waitFor()!=0)
            {
                
                return false;
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        }
        catch (InterruptedException e)
        {
            logger.log(Level.WARNING, "Interrupted Exception", e);
        }
        String appFullPath=chooseAppCmd.getOutput();
        // The chosen path is split on colons and the second-to-last piece is used as the
        // application name. For output ending in "Apps:Foo.app:" followed by a newline, the pieces
        // end with "Foo.app" and the newline, so "Foo.app" is passed to open -a.
        String[] splits=appFullPath.split(":");
        String appName=splits[(splits.length-2)];
        cmdList=Arrays.asList("open","-a",appName,mediaName);
        // A second process opens the media with that application, and its exit status is the
        // result.
        chooseAppCmd = new ProcessRunner(cmdList, true);
        
        try
        {
            if (chooseAppCmd.getProcess().waitFor() == 0)
            {                  
                return true;
            } 
            else
            {
                return false;
            }
        }
        
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
            return false;
        }
        catch (InterruptedException e)
        {
            logger.log(Level.WARNING, "Interrupted Exception", e);
            return false;
        }
    
    }
    @Override
    public List<String> getExplorerCommand(String filePath){
        return Arrays.asList("open",filePath);
    }
    
    @Override
    public String getExeFileName() {
    	// The executable name is the previewer directory; the download target below is the
    	// previewer path.
    	return FileUtils.kindlePreviewerDir;
    }
    @Override
    public String getDownloadExeFileName(){
        return FileUtils.kindlePreviewerPath;
    }
    
    @Override
    public List<String> getExecutionStringForRename() {
        System.getProperty("os.name").toLowerCase();
        // The temporary file is the download path with "_tmp" appended. cp -f gets only the bare
        // names, so both files must be in the working directory of whatever runs the command.
        File tmpFile = new File(getDownloadExeFileName()+"_tmp");
        File exeFile = new File(getExeFileName());
        return Arrays.asList("cp", "-f", tmpFile.getName(), exeFile.getName());
    }

    @Override
    public String getFfmpegFileExtension(){
        // Returns the empty string, so no suffix is appended to the ffmpeg binary name.
        return "";
    }

    @Override
    public List<String> getExecutionStringForFileRename(File destinationFile,File sourceFile) {
        System.getProperty("os.name").toLowerCase();
        // Copies the source over the destination by bare names, with the same working-directory
        // requirement as getExecutionStringForRename.
        return Arrays.asList("cp", "-f", sourceFile.getName(), destinationFile.getName());
    }
    
    @Override
    public String[] getFfmpegPass1Command(String device, String ffmpegPath,
            String kf4pOptions) {
        String size = null;
        // The one device string matched here gets a 720x480 frame; every other device gets
        // 360x240.
        if (device.equals("iPad")) {
            size = "720x480";
        } else {
            size = "360x240";
        }
        // Pass 1 encodes video only (-an) to /dev/null with -pass 1, which writes the x264
        // statistics that pass 2 reads. It has to run first, with the same video settings as pass
        // 2.
        String[] list = { ffmpegPath, "-i", kf4pOptions, "-r", "24.0", "-s", size, "-aspect", "16:9", "-b", "1200k", "-threads", "0", "-vcodec", "libx264", "-flags", "+loop", "-cmp", "chroma",
                "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-refs", "1", "-coder", "0", "-subq", "5", "-bt", "100k",
                "-me_method", "umh", "-trellis", "2", "-y", "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250",
                "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'", "-qcomp", "0.6", "-qdiff", "4", "-an", "-pass", "1", "/dev/null" };
        return list;
    }
    
    @Override
    public String[] getFfmpegPass2Command(String device, String ffmpegPath,
            String kf4pOptions, String unifiedVideo) {
        String size;
        if (device.equals("iPad")) {
             size = "720x480";
        }
        else {
            size = "360x240";
        }
        
        // Pass 2 repeats the pass 1 video settings except -subq. It adds stereo AAC audio at
        // 128000 bit/s and 44100 Hz, caps the rate at 1000k with a 2M buffer, and writes the
        // result to unifiedVideo.
        String[] unix = { ffmpegPath, "-i", kf4pOptions, "-r", "24.0", "-s", size, "-aspect", "16:9", "-b", "1200k", "-ab", "128000",
                "-threads", "0", "-vcodec", "libx264", "-flags", "+loop", "-cmp", "chroma",
                "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-strict", "experimental",
                "-acodec", "aac", "-ac", "2", "-refs", "1", "-coder", "0", "-subq", "6", "-bt", "100k",
                "-me_method", "umh", "-trellis", "2", "-y", "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250",
                "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'", "-qcomp", "0.6", "-qdiff", "4", "-async", "1",
                "-ar", "44100", "-maxrate", "1000k", "-minrate", "0k", "-bufsize", "2M", "-pass", "2", unifiedVideo };
        
        return unix;
    }     
 
    @Override
    public String getNativeReaderUnAvailableString() {
        // Both messages are localized strings looked up by Mac-specific keys in the previewer's
        // message bundle.
        return SWTReader.getKprMessages().getString("native_reader_not_available_mac");
    }
    
    @Override
    public String getBookNotOpeningInNativeReaderString() {
        return SWTReader.getKprMessages().getString("unable_to_open_book_in_native_reader_mac");
    }
    
    @Override
    public int getTextFontSize() {
    	return 12;
    }
    
	@Override
	public boolean isForcedThreadDownloading() {
		// True only while AutoUpdater.updateThread exists and is still running.
		return com.amazon.autoupdate.AutoUpdater.updateThread != null && com.amazon.autoupdate.AutoUpdater.updateThread.isAlive();
	}

	@Override
	public boolean isAutoUpdateStartedDownloading() {
		// Also true when AutoUpdater has flagged that a download started and the PlatformServices
		// update thread is still alive.
		return isForcedThreadDownloading() || (AutoUpdater.startedDownloading && PlatformServices.autoUpdateThread != null && PlatformServices.autoUpdateThread.isAlive());
	}

	@Override
	public Map<String, String> getEnvironmentVariables() {
		try {
			Map<String, String> env = System.getenv();
			// System.getenv() returns an unmodifiable view. Reading its private field "m"
			// reflectively yields the underlying map, so entries put into it change this process's
			// environment map.
			Field field = env.getClass().getDeclaredField("m");
			field.setAccessible(true);
			return (Map<String, String>) field.get(env);
		} catch (Exception e) {
		}

		// If the field is missing or access is refused, the exception is swallowed and an empty
		// HashMap is returned, so puts then change only that new map.
		return new HashMap<String,String>();
	}
}
