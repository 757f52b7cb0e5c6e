/*
 * Implements PlatformPreviewer for macOS. It sets up the display and application menu, and finds
 * and launches an installed reader application. It opens files and media through the open command,
 * builds update, mail, rename and two-pass ffmpeg commands, and reports update download progress.
 * previewerPath is shared state: isLocalPlatformReaderAvailable fills it by running application
 * lookups, and openBookInLocalPlatformReader launches that path, so the lookup must come first.
 * Most external commands run through ProcessRunner2 and are waited for before their exit status or
 * output is used. Download status is read from static fields of UpdateChecker and PlatformManager.
 */
package com.amazon.epub.reader.plat.mac;

import com.amazon.common.AppUtils;
import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.updater.UpdateChecker;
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
     * Holds the application menu hooks for the life of the platform. Quit and About are routed to
     * closePreviewer and openAboutDialog.
     */
    private CocoaUIEnhancer menuEnhancer;
    /**
     * Path printed by the lookup commands. It is null until isLocalPlatformReaderAvailable runs
     * and may hold more than one line of output.
     */
    private String previewerPath;
    /**
     * Set once in the constructor; it decides which download URL key is read further down.
     */
    private boolean isLeopard = false;
    private static Logger logger = Logger.getLogger(MacPlatform.class.getPackage().getName());
	
    public MacPlatform(String[] args, Properties props){
        super(args, props);
        // When a restart is pending the constructor stops here. No display, menu enhancer, DPI
        // scale or isLeopard value is set up.
        if(restart){
            return;
        }
        // The application name is set before the Display is created so that it applies to that
        // display.
        Display.setAppName("Kindle Previewer");
        iDisplay = new Display();

        try {
            menuEnhancer = new CocoaUIEnhancer(iDisplay, createAppMenuListener());

        } catch (Exception e) {
            // A menu setup failure is logged and rethrown wrapped, which aborts construction of
            // the platform.
            logger.log(Level.SEVERE, " Error while initializing the application menu", e);
            throw new IllegalArgumentException(e);
        }

        DpiScale.init(72);
        isLeopard = PlatformUtils.isLeopard();
    }

    private MacAppMenuListener createAppMenuListener() {
        return new MacAppMenuListener(){

            // Hands closePreviewer's result back to the menu handler unchanged.
            public boolean onQuitMenuSelected() {
                return closePreviewer();
            }

            public void onAboutMenuSelected() {
                openAboutDialog();
            }
        };
    }    
	
    public List<String> getMailingCommand(String mailId){

        System.out.println("email id " + mailId);
        // Builds an open command for a mailto: URL with a fixed subject. The double literal is
        // appended as its text form, "2.71".
        return Arrays.asList("open","mailto:"+mailId+"?subject=Kindle Previewer "+2.71);
    }
	
    public List<String> openURLCommand(String url){
        return Arrays.asList("open",url);
    }

    public UpdateInfo getPlatformUpdateInfo() {
        // No update properties means no update info, so callers must handle null.
        Properties props = loadUpdateProperties();
        if (props == null) {
            return null;
        }

        // A null from converToDouble becomes -1 in the UpdateInfo built below.
        Double heavyUpdateVersion = converToDouble(props.getProperty("Mac_HeavyUpdateVersion"));
        Double lightUpdateVersion = converToDouble(props.getProperty("Mac_LightUpdateVersion"));
        Double exeUpdateVersion = converToDouble(props.getProperty("Mac_ExeUpdateVersion"));
        String heavyUpdateUrl = props.getProperty("Mac_HeavyUpdateUrl");
        String lightUpdateUrl = props.getProperty("Mac_LightUpdateUrl");
        String exeUpdateUrl = props.getProperty("Mac_ExeUpdateUrl");

        // try searching for locale specific property - default is overall message.
        String popupMessageKey = "Mac_PopupUpdateMessage_" + SWTReader.getCurrentLocale().getLanguage().toLowerCase();
        // English uses the base key directly. Example: language de looks up
        // Mac_PopupUpdateMessage_de, and if that is absent it falls back to
        // Mac_PopupUpdateMessage.
        if (SWTReader.getCurrentLocale().getLanguage().equalsIgnoreCase("en")) {
            popupMessageKey = "Mac_PopupUpdateMessage";
        }
        String popupUpdateMessage = props.getProperty(popupMessageKey);
        if (popupUpdateMessage == null) {
            popupUpdateMessage = props.getProperty("Mac_PopupUpdateMessage");
        }
        String blackListedOSVersion = props.getProperty("Mac_BlackListedOSVersions");
        // The Windows blacklisted update URL is read here as well and passed through in
        // UpdateInfo.
        String winblackListedUpdateUrl = props.getProperty("Windows_BlackListedUpdateURL");
        return new UpdateInfo(
            heavyUpdateVersion == null ? -1 : heavyUpdateVersion,
            lightUpdateVersion == null ? -1 : lightUpdateVersion,
            exeUpdateVersion == null ? -1 : exeUpdateVersion,
            heavyUpdateUrl, lightUpdateUrl, exeUpdateUrl, popupUpdateMessage, blackListedOSVersion, winblackListedUpdateUrl);
    }

    private List<String> getKindleAppLookupCommand(){

    	// Perl one-liner using the Mac::Processes module to print the path the system finds for
    	// the named application bundle. Callers treat null or empty output as not found.
    	return Arrays.asList("perl","-MMac::Processes","-e","printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle.app\")");
    }
    
    /**
     * The same lookup for a second application name, used only as a fallback.
     */
    private List<String> getKindleForMacLookupCommand(){
    	return Arrays.asList("perl","-MMac::Processes","-e","printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle for Mac.app\")");
    }

    public boolean isLocalPlatformReaderAvailable(){

        List<String> launchCmd = getKindleAppLookupCommand();
        Map<String, String> environment = new HashMap<String, String>();
        environment.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
        ProcessRunner2 runner = new ProcessRunner2(launchCmd, environment,true);

        Process proc = null;
        try{

            proc = runner.start();
            // Waits for the lookup to finish before its output is read. An IO or interrupt failure
            // is only logged, and previewerPath then keeps whatever value it had.
            proc.waitFor();

            previewerPath = runner.getOutput();
        }catch(IOException ioe){
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
        }catch(InterruptedException ie){
            logger.log(Level.WARNING, "Interrupted Exception", ie);
        }
        int loopCount=0;
        
        boolean result = false;
        // The second lookup runs only when the first produced nothing. Any non-empty output counts
        // as available; the path itself is not checked.
        if(previewerPath==null || previewerPath.contentEquals("")){
        	result = searchKindleForMac();
        }else{
        	result = true;
        }
        
        return result;
    }
    
    private boolean searchKindleForMac(){
        List<String> launchCmd = getKindleForMacLookupCommand();
        Map<String, String> environment = new HashMap<String, String>();
        environment.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
        ProcessRunner2 runner = new ProcessRunner2(launchCmd, environment,true);

        Process proc = null;
        try{

            proc = runner.start();
            proc.waitFor();

            previewerPath = runner.getOutput();
        }catch(IOException ioe){
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
        }catch(InterruptedException ie){
            logger.log(Level.WARNING, "Interrupted Exception", ie);
        }
        
        if(previewerPath==null || previewerPath.contentEquals("")){
        	return false;
        }else{
        	return true;
        }    	
    }

    /**
     * Precondition: previewerPath must be non-null, which a true result from
     * isLocalPlatformReaderAvailable ensures. A null here throws a NullPointerException, which the
     * IOException handler does not catch.
     */
    public boolean openBookInLocalPlatformReader(String fileToOpen) {
        boolean success = false;
        try{
            // keep only the first line of the lookup output
            previewerPath = previewerPath.split("\n")[0].split("\r")[0];

            // Example: output "/Applications/Reader.app\r\n" is cut to "/Applications/Reader.app"
            // above. True means the open process was started, not that the book was shown.
            Runtime.getRuntime().exec(new String[]{"open", "-a", previewerPath, fileToOpen});
            success = true;
        }catch(IOException ioe){
            logger.log(Level.SEVERE, "error while opening Kindle Previewer ", ioe);
        }

        return success;
    }
	
    public String getCmdCtrlKey(){
        return "Cmd";
    }
	
    /**
     * Fixed pixel sizes: a 22-pixel title bar and no menu bar height inside the window.
     */
    public int getHeightOfTitleBar(){
        return 22;
    }
	
    public int getHeightOfMenuBar(){
        return 0;
    }

    @Override
    public boolean hasApplicationMenu() {
        // True, matching the application menu set up in the constructor.
        return true;
    }
    
    public void setMenuBackGroundColor(Menu menu){
    }
    
    public boolean needShellIcon(){
        return false;
    }
    
    public String getDownloadUrlForKindleForPlatform() {
        String key = null;
        // Leopard systems read a separate download URL key; the value is looked up through
        // getconfigProperty.
        if (isLeopard) {
            key = "KINDLE_FOR_MAC_LEOPARD_DOWNLOAD_URL";
        } else {
            key = "KINDLE_FOR_MAC_DOWNLOAD_URL";
        }
        return getconfigProperty(key);
    }

    public boolean isLeopard() {
        return isLeopard;
    }

    public String getKindleForPlatformString() {
        return "Kindle_for_Mac";
    }

    /**
     * Opens the file with its default application. Returns true only when the file exists and open
     * exits with status 0; any exception gives false.
     */
    public boolean playMedia(String path){
        File setUpFile = new File(path);

        if(!setUpFile.exists()){
            return false;
        }
        List<String> openCmd = Arrays.asList("open",setUpFile.getAbsolutePath());
        ProcessRunner2 runner = new ProcessRunner2(openCmd, true);
        Process proc = null;
        try{
            proc = runner.start();
            int exitValue = proc.waitFor();
            if(exitValue!=0){
                return false;
            }
        }catch(IOException ioe){
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
            return false;
        }catch(InterruptedException ie){
            logger.log(Level.WARNING, "Interrupted Exception", ie);
            return false;
        }

        return true;
    }

    List<String> getChooseAppCommand(String fileName){
        // escape the file name for use inside an AppleScript string literal
        String escapedFileName = fileName.replace("\\", "\\\\").replace("\"", "\\\"");
        // The escaping above doubles backslashes before escaping quotes, so the backslash added
        // for a quote is not doubled again: a"b becomes a\"b in the prompt. Each -e argument is
        // one AppleScript line; the dialog asks for an executable, starting in the applications
        // folder.
        return Arrays.asList("/usr/bin/osascript",
                             "-e",
                             "tell application \"System Events\"",
                             "-e",
                             "activate",
                             "-e",
                             "set appsFolder to path to applications folder",
                             "-e",
                             "choose file of type \"public.executable\" with prompt \"Choose an Application to open " + escapedFileName + "\" default location appsFolder without invisibles",
                             "-e",
                             "end tell");
    }

    /**
     * Two steps: the user chooses an application through osascript, then the file is opened with
     * it. A non-zero exit from either step returns false.
     */
    public boolean playMediaWith(String path) {
        File setUpFile = new File(path);

        if(!setUpFile.exists()){
            return false;
        }
        List<String> command = getChooseAppCommand(setUpFile.getName());

        ProcessRunner2 runner = new ProcessRunner2(command, true);
        Process proc = null;
        try{
            proc = runner.start();
            int exitValue = proc.waitFor();
            if(exitValue!=0){
                return false;
            }
        }catch(IOException ioe){
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
        }catch(InterruptedException ie){
            logger.log(Level.WARNING, "Interrupted Exception", ie);
        }

        // the chosen application's name is the second-to-last part of the colon separated path
        String appName = runner.getOutput().split(":")[runner.getOutput().split(":").length-2];


        // Example: chooser output "a:b:c:d" yields "c", which open -a then uses as the application
        // name for path.
        command = Arrays.asList("open", "-a",appName,path);
        runner = new ProcessRunner2(command, true);
        proc = null;
        try{
            proc = runner.start();
            int exitValue = proc.waitFor();
            if(exitValue!=0){
                return false;
            }
        }catch(IOException ioe){
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
            return false;
        }catch(InterruptedException ie){
            logger.log(Level.WARNING, "Interrupted Exception", ie);
            return false;
        }


        return true;
    }
	
    public List<String> getExplorerCommand(String rootFolderPath) {
        return Arrays.asList("open",rootFolderPath);
    }

    public String getExeFileName(){
        return AppUtils.exeFileName;
    }
    
    public String getDownloadExeFileName(){
    	return AppUtils.downloadExeFileName;
    }

    /**
     * Copies "<download exe name>_tmp" over the exe using bare file names, so both resolve against
     * the working directory of the process that runs the command.
     */
    public List<String> getExecutionStringForRename() {
        String osname = System.getProperty("os.name").toLowerCase();

        File tmpFile = new File(getDownloadExeFileName()+"_tmp");
        File exeFile = new File(getExeFileName());

        return Arrays.asList("cp","-f",tmpFile.getName(), exeFile.getName());
    }

    public String getFfmpegFileExtension() {
        return "";
    }

    public List<String> getExecutionStringForFileRename(File partitionedFile, File tmpMoveFile) {
    	String osname = System.getProperty("os.name").toLowerCase();

        // The same bare-name rule applies: tmpMoveFile is copied over partitionedFile in the
        // working directory.
        return Arrays.asList("cp","-f",tmpMoveFile.getName(), partitionedFile.getName());
    }
    
    /**
     * First of two ffmpeg passes. It encodes with the video settings also used in pass 2, drops
     * audio with -an and sends the output to /dev/null, keeping only the pass statistics. The -s
     * frame size is 720x480 when coverType equals the literal compared here, and 360x240
     * otherwise.
     */
    public String[] getFfmpegPass1Command(String coverType,String ffmpegPath,
            String fname) {
        String bitRate = null;
        if(coverType.equals("iPad")){
            bitRate = "720x480";
        }else{
            bitRate = "360x240";
        }
        String[] cmd = new String[]{ffmpegPath,
                "-i",fname, "-r", "23.98",
                "-s", bitRate, "-aspect", "16:9", "-b",
                "1200k", "-threads", "0", "-vcodec",
                "libx264", "-flags", "+loop", "-cmp", "+chroma",
                "-me_range", "16", "-qmin", "10", "-qmax", "51",
                "-sc_threshold", "40", "-i_qfactor", "0.71",
                "-refs", "1", "-coder", "0", "-subq",
                "5", "-bt", "100k", "-me_method", "umh",
                "-trellis", "2", "-y", "-f", "mp4",
                "-deinterlace", "-bf", "0", "-g",
                "250", "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'",
                "-qcomp", "0.6", "-qdiff", "4",
                "-an","-pass", "1", "/dev/null"};
        return cmd;
    }

    /**
     * Second pass, which must follow pass 1 in the same working directory so that ffmpeg can read
     * its statistics. It repeats most video settings, with subq 6 instead of 5. It adds AAC stereo
     * audio at 128000 bit/s and 44100 Hz, rate limits and a 2M buffer, and writes the MP4 to
     * movieFile.
     */
    public String[] getFfmpegPass2Command(String coverType,String ffmpegPath,
            String fname, String movieFile) {
        String bitRate = null;
        if(coverType.equals("iPad")){
            bitRate = "720x480";
        }else{
            bitRate = "360x240";
        }
        String[] cmd = new String[]{ffmpegPath,
                "-i",fname, "-r", "23.98",
                "-s", bitRate, "-aspect", "16:9", "-b",
                "1200k", "-ab", "128000", "-threads", "0", "-vcodec",
                "libx264", "-flags", "+loop", "-cmp", "+chroma",
                "-me_range", "16", "-qmin", "10", "-qmax", "51",
                "-sc_threshold", "40", "-i_qfactor", "0.71", "-deblockalpha", "0",
                "-deblockbeta", "0", "-strict", "experimental", "-acodec",
                "aac" , "-ac", "2", "-refs",
                "1", "-coder", "0", "-subq",
                "6", "-bt", "100k", "-me_method", "umh",
                "-trellis", "2", "-y", "-f", "mp4",
                "-deinterlace", "-bf", "0", "-g",
                "250", "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'",
                "-qcomp", "0.6", "-qdiff", "4", "-async", "1", "-ar", "44100",
                "-maxrate", "1000k", "-minrate", "0k",
                "-bufsize", "2M", "-pass", "2", movieFile};
        return cmd;
    }

    public String getNativeReaderUnAvailableString() {
        // Both user messages come from the reader's message bundle under Mac-specific keys.
        return SWTReader.getKprMessages().getString("native_reader_not_available_mac");
    }

    public String getBookNotOpeningInNativeReaderString() {
        return SWTReader.getKprMessages().getString("unable_to_open_book_in_native_reader_mac");
    }

    public int getTextFontSize() {
        return 12;
	}

    /**
     * Reads field "m" through reflection to reach the map behind the read-only view from
     * System.getenv. Any failure returns an empty, unconnected HashMap.
     */
    public Map<String, String> getEnvironmentVariables(){
        Map<String,String> result = null;
        try{
            Map<String,String> env = System.getenv();
            Field editableEnvField;
            Class<?> editableEnvClass = env.getClass();
            editableEnvField = editableEnvClass.getDeclaredField("m");
            editableEnvField.setAccessible(true);
            result = (Map<String,String>) editableEnvField.get(env);
        }catch(Exception e){
            result = new HashMap<String,String>();
        }
        return result;
    }

    public boolean setEnvironmentVariables() {
        //sets the DYLD_LIBRARY_PATH variable to the current folder when it is not set
        if(System.getenv("DYLD_LIBRARY_PATH")==null){
            // Returns true whenever the variable was unset and a value was put. False means an
            // existing value was left as it was.
            getEnvironmentVariables().put("DYLD_LIBRARY_PATH",".");
            return true;
        }else{
            return false;
        }

    }

    public boolean isForcedThreadDownloading(){
        // True while the forced download thread exists and is still running.
        return  (UpdateChecker.forcedDownloadThread!=null && UpdateChecker.forcedDownloadThread.isAlive());
    }
    
    public boolean isAutoUpdateStartedDownloading(){
        // Also true while an automatic update download has started and the thread started by
        // PlatformManager.launch is alive. Before launch that thread is null, so only the forced
        // check counts.
        return isForcedThreadDownloading()||(UpdateChecker.updateDownloadStarted && PlatformManager.autoUpdateThread!=null && PlatformManager.autoUpdateThread.isAlive());
    }

    public String getJavaProcId(){
        // Empty string, not null, for the process id.
        return "";
    }

}
