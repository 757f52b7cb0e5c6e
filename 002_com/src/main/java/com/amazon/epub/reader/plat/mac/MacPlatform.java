/*
 * Supplies the macOS behavior of PlatformApplication: the constructor creates the SWT Display and
 * routes the Cocoa application menu's Quit and About items to the inherited closePreviewer and
 * openAboutDialog handlers. Most other methods return fixed sizes or build argument lists for the
 * macOS open command, osascript, perl and ffmpeg. Reader discovery and opening share the
 * readerPath field, so isLocalPlatformReaderAvailable must fill it before
 * openBookInLocalPlatformReader passes its first line to open -a. Update info, download URLs and
 * message strings come from inherited property lookups and the SWTReader resource bundle.
 */
package com.amazon.epub.reader.plat.mac;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.amazon.previewer.PreviewerUtils;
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

public class MacPlatform extends PlatformApplication {

    /**
     * Set only in the constructor; stays null when the base constructor reports a restart.
     */
    private CocoaUIEnhancer menuEnhancer;
    /**
     * Bundle path printed by the perl lookups, possibly with trailing line breaks; null until a
     * lookup runs, and left unchanged when the lookup process fails to start or is interrupted.
     */
    private String readerPath;
    /**
     * Cached PlatformUtils.isLeopard() result that picks the download URL key; stays false on
     * restart.
     */
    private boolean leopard = false;

    private static Logger logger = Logger.getLogger(MacPlatform.class.getPackage().getName());

    /**
     * The quit callback hands closePreviewer's boolean back to the menu enhancer, and the about
     * callback only opens the dialog.
     */
    private MacAppMenuListener createMenuListener() {
        return new MacAppMenuListener() {
            @Override
            public boolean onQuitMenuSelected() {
                return closePreviewer();
            }

            @Override
            public void onAboutMenuSelected() {
                openAboutDialog();
            }
        };
    }

    @SuppressWarnings("static-access")
    public MacPlatform(String[] args, Properties props) throws UtilityException {
        super(args, props);
        // On restart no Display, menu hook or DPI setup is made, so those members keep their
        // defaults.
        if (restart) {
            return;
        }
        // SWT reads the application name when a Display is constructed, so it has to be set first.
        Display.setAppName("Kindle Previewer");
        iDisplay = new Display();

        try {
            // A failure is logged and rethrown unchecked, so construction aborts instead of
            // leaving the menu unhooked.
            menuEnhancer = new CocoaUIEnhancer(iDisplay, createMenuListener());
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Error while initializing the application menu", e);
            throw new IllegalArgumentException(e);
        }
        // Sets the shared DpiScale baseline to 72 once the display exists.
        DpiScale.init(72);
        leopard = PlatformUtils.isLeopard();
    }

    @Override
    public List<String> getMailingCommand(String emailId) {
        System.out.println("email id " + emailId);
        return Arrays.asList("open",
                "mailto:" + emailId + "?subject=Kindle Previewer " + 2.8);

    }

    @Override
    public List<String> openURLCommand(String url) {
        // The URL goes to "open" as its own argument so that no shell parses it.
        return Arrays.asList("open", url);
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo() {
        Properties prop = loadUpdateProperties();
        if (prop == null) {
            return null;
        }
        Double lUpgradeVersion = converToDouble(prop.getProperty("Mac_HeavyUpdateVersion"));
        Double qUpgradeVersion = converToDouble(prop.getProperty("Mac_LightUpdateVersion"));
        Double eUpgradeVersion = converToDouble(prop.getProperty("Mac_ExeUpdateVersion"));
        String lurl = prop.getProperty("Mac_HeavyUpdateUrl");
        String qurl = prop.getProperty("Mac_LightUpdateUrl");
        String eurl = prop.getProperty("Mac_ExeUpdateUrl");
        // The popup key takes the lowercase language code as suffix, e.g.
        // Mac_PopupUpdateMessage_fr for French, while English uses the bare key; a missing
        // localized entry falls back to the bare key.
        String updateKey = "Mac_PopupUpdateMessage_" + SWTReader.getCurrentLocale().getLanguage().toLowerCase();
        if (SWTReader.getCurrentLocale().getLanguage().equalsIgnoreCase("en")) {
            updateKey = "Mac_PopupUpdateMessage";
        }
        String updateMessage = prop.getProperty(updateKey);
        if (updateMessage == null) {
            updateMessage = prop.getProperty("Mac_PopupUpdateMessage");
        }
        String blacklist = prop.getProperty("Mac_BlackListedOSVersions");
        String wBLurl = prop.getProperty("Windows_BlackListedUpdateURL");
        return new UpdateInfo(lUpgradeVersion == null ? -1 : lUpgradeVersion,
                qUpgradeVersion == null ? -1 : qUpgradeVersion, eUpgradeVersion == null ? -1 : eUpgradeVersion, lurl,
                qurl, eurl, updateMessage, blacklist, wBLurl);
    }

    /**
     * Asks perl's Mac::Processes LSFindApplicationForInfo for the bundle path of the named
     * application and prints it with printf, adding no newline; callers treat empty output as not
     * found.
     */
    private List<String> kindleAppLookupCommand() {
        return Arrays.asList("perl", "-MMac::Processes", "-e",
                "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle.app\")");

    }

    /**
     * Same lookup under the second bundle name, used only as a fallback.
     */
    private List<String> kindleForMacLookupCommand() {
        return Arrays.asList("perl", "-MMac::Processes", "-e",
                "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle for Mac.app\")");

    }

    @Override
    public boolean isLocalPlatformReaderAvailable() {
        List<String> command = kindleAppLookupCommand();

        Map<String, String> map = new HashMap<String, String>();
        map.put("VERSIONER_PERL_PREFER_32_BIT", "yes");

        ProcessRunner2 cmdRunner = new ProcessRunner2(command, map, true);
        Process p = null;
        try {
            p = cmdRunner.start();
            p.waitFor();
            // Output is read only after waitFor returns; on an exception this step is skipped and
            // readerPath keeps its earlier value.
            readerPath = cmdRunner.getOutput();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);

        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Interrupted Exception", ex);
        }
        boolean kindleFormacReaderAvailable = false;
        if ((readerPath == null) || (readerPath.contentEquals(""))) {
            kindleFormacReaderAvailable = lookupKindleForMacReader();
        } else {
            kindleFormacReaderAvailable = true;
        }

        return kindleFormacReaderAvailable;

    }

    /**
     * Reports true only when this second lookup, or an earlier one, left a non-empty readerPath.
     */
    private boolean lookupKindleForMacReader() {
        List<String> command = kindleForMacLookupCommand();

        Map<String, String> map = new HashMap<String, String>();
        map.put("VERSIONER_PERL_PREFER_32_BIT", "yes");

        ProcessRunner2 cmdRunner = new ProcessRunner2(command, map, true);
        Process p = null;
        try {
            p = cmdRunner.start();
            p.waitFor();
            readerPath = cmdRunner.getOutput();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);

        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Interrupted Exception", ex);
        }

        boolean kindleForMacReaderAvailable = false;
        if ((readerPath == null) || (readerPath.contentEquals(""))) {
            kindleForMacReaderAvailable = false;
        } else {
            kindleForMacReaderAvailable = true;
        }

        return kindleForMacReaderAvailable;

    }

    @Override
    public boolean openBookInLocalPlatformReader(String filePath) {

        boolean booksOpended = false;

        try {

            readerPath = readerPath.split("\n")[0].split("\r")[0];
            // The array form passes each argument as is, with no shell; true below only means exec
            // started, not that the application opened the file.
            Runtime.getRuntime().exec(new String[] { "open", "-a", readerPath, filePath });
            booksOpended = true;

        } catch (IOException ex) {
            logger.log(Level.SEVERE, "error while opening Kindle Previewer ", ex);
        }
        return booksOpended;
    }

    @Override
    public String getCmdCtrlKey() {
        return "Cmd";
    }

    /**
     * Fixed pixel sizes: 22 for the window title bar, and 0 for the menu bar because macOS shows
     * menus in the screen-wide bar rather than in the window.
     */
    @Override
    public int getHeightOfTitleBar() {
        return 22;
    }

    @Override
    public int getHeightOfMenuBar() {
        return 0;
    }

    @Override
    public boolean hasApplicationMenu() {
        return true;
    }

    @Override
    public void setMenuBackGroundColor(Menu help_menu) {
    }

    @Override
    public boolean needShellIcon() {
        return false;
    }

    @Override
    public String getDownloadUrlForKindleForPlatform() {
        String key = "KINDLE_FOR_MAC_DOWNLOAD_URL";
        if (isLeopard()) {
            key = "KINDLE_FOR_MAC_LEOPARD_DOWNLOAD_URL";
        }
        return getconfigProperty(key);
    }

    public boolean isLeopard() {
        return leopard;
    }

    @Override
    public String getKindleForPlatformString() {
        return "Kindle_for_Mac";
    }

    @Override
    public boolean playMedia(String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return false;

        List<String> str = Arrays.asList("open", file.getAbsolutePath());

        ProcessRunner2 cmdRunner = new ProcessRunner2(str, true);

        Process p;
        try {
            p = cmdRunner.start();
            int returnCode = -1;
            returnCode = p.waitFor();
            if (returnCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Interrupted Exception", ex);
        }

        return false;
    }

    /**
     * Creates and returns the command to open a dialog box to choose an
     * application to open the file with the given file name
     * 
     * @param filename
     *            Name of the file
     * @return Command as a string list
     */
    List<String> getChooseAppCommand(String filename) {
        // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b inside the
        // AppleScript string literal; the reverse order would double the backslash just added for
        // the quote.
        String quotedName = filename.replace("\\", "\\\\").replace("\"", "\\\"");
        return Arrays.asList("/usr/bin/osascript", "-e", "tell application \"System Events\"", "-e", "activate", "-e",
                "set appsFolder to path to applications folder", "-e",
                "choose file of type \"public.executable\" with prompt \"Choose an Application to open " + quotedName
                        + "\" default location appsFolder without invisibles",
                "-e", "end tell");
    }

    @Override
    public boolean playMediaWith(String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return false;

        List<String> str = getChooseAppCommand(file.getName());

        ProcessRunner2 cmdRunner = new ProcessRunner2(str, true);

        Process p = null;
        try {
            p = cmdRunner.start();
            int returnCode = -1;
            returnCode = p.waitFor();
            if (returnCode != 0) {
                return false;
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Interrupted Exception", ex);
        }
        // Take the chosen application from the colon-separated path in the output.

        String fullPath = cmdRunner.getOutput();
        // Takes the second-to-last field: output "Disk:Apps:Viewer.app:" followed by a line break
        // splits into Disk, Apps, Viewer.app and the line break, because split drops only trailing
        // empty strings, so Viewer.app is picked and open -a resolves it by name.
        String[] pathArray = fullPath.split(":");
        String cmdargImage = pathArray[pathArray.length - 2];

        str = Arrays.asList("open", "-a", cmdargImage, filePath);

        cmdRunner = new ProcessRunner2(str, true);

        p = null;
        try {
            p = cmdRunner.start();
            int returnCode = -1;
            returnCode = p.waitFor();
            if (returnCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);
        } catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Interrupted Exception", ex);
        }

        return false;
    }

    @Override
    public List<String> getExplorerCommand(String filePath) {
        return Arrays.asList("open", filePath);

    }

    
    @Override
    public String getExeFileName() {
        // Both names come from PreviewerUtils paths; the rename command below appends _tmp to the
        // download path.
        return PreviewerUtils.kindlePreviewerDirPath;
    }

    
    @Override
    public String getDownloadExeFileName() {
        return PreviewerUtils.kindlePreviewerPath;
    }

    
    @Override
    public List<String> getExecutionStringForRename() {
        System.getProperty("os.name").toLowerCase();
        File downloadedExeFile = new File(getDownloadExeFileName() + "_tmp");
        File exeFile = new File(getExeFileName());
        return Arrays.asList("cp", "-f", downloadedExeFile.getName(), exeFile.getName());
    }

    
    @Override
    public String getFfmpegFileExtension() {
        // No extension is appended to the ffmpeg file name on this platform.
        return "";
    }

    
    @Override
    public List<String> getExecutionStringForFileRename(File originalFile, File tempFile) {
        System.getProperty("os.name").toLowerCase();
        return Arrays.asList("cp", "-f", tempFile.getName(), originalFile.getName());
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String[] getFfmpegPass1Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath) {
        // First pass of a two-pass H.264 encode: only the device string "iPad" gets 720x480 and
        // every other device 360x240; audio is dropped with -an and output goes to /dev/null,
        // since only the pass statistics are kept.
        String size;
        if (currentDevice.equals("iPad")) {
            size = "720x480";
        } else {
            size = "360x240";
        }
        return new String[] { ffmpegAbsoluteFilePath, "-i", inputFilePath, "-r", "23.98", "-s", size, "-aspect",
                "16:9", "-b", "1200k", "-threads", "0", "-vcodec", "libx264", "-flags", "+loop", "-cmp", "+chroma",
                "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-refs",
                "1", "-coder", "0", "-subq", "5", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y", "-f",
                "mp4", "-deinterlace", "-bf", "0", "-g", "250", "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'",
                "-qcomp", "0.6", "-qdiff", "4", "-an", "-pass", "1", "/dev/null" };
    }

    @Override
    public String[] getFfmpegPass2Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath,
            String outputFilePath) {
        // Uses the same size rule and most pass one video settings, adds AAC stereo audio at 44100
        // Hz, and writes an MP4; ffmpeg reads the first pass statistics from its working
        // directory, so both passes must run from the same directory.
        String size;
        if (currentDevice.equals("iPad")) {
            size = "720x480";
        } else {
            size = "360x240";
        }
        return new String[] { ffmpegAbsoluteFilePath, "-i", inputFilePath, "-r", "23.98", "-s", size, "-aspect",
                "16:9", "-b", "1200k", "-ab", "128000", "-threads", "0", "-vcodec", "libx264", "-flags", "+loop",
                "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40",
                "-i_qfactor", "0.71", "-deblockalpha", "0", "-deblockbeta", "0", "-strict", "experimental", "-acodec",
                "aac", "-ac", "2", "-refs", "1", "-coder", "0", "-subq", "6", "-bt", "100k", "-me_method", "umh",
                "-trellis", "2", "-y", "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250", "-keyint_min", "25",
                "-rc_eq", "'blurCplx^(1-qComp)'", "-qcomp", "0.6", "-qdiff", "4", "-async", "1", "-ar", "44100",
                "-maxrate", "1000k", "-minrate", "0k", "-bufsize", "2M", "-pass", "2", outputFilePath };
    }

    @Override
    public String getNativeReaderUnAvailableString() {
        // Message text comes from the SWTReader resource bundle under macOS-specific keys.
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
    public Map<String, String> getEnvironmentVariables() {
        Map<String,String> m;
        try {
            m = System.getenv(); 
            Field f = m.getClass().getDeclaredField("m"); 
            f.setAccessible( true ); 
            return (Map<String, String>)f.get(m);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
    
    @Override
    public boolean setEnvironmentVariables() {
        if (System.getenv("DYLD_LIBRARY_PATH")==null) {
            getEnvironmentVariables().put("DYLD_LIBRARY_PATH", ".");
            return true;
        }
        return false;
    }
    
    
    @Override
    public boolean isForcedThreadDownloading() {
        return AutoUpdater.updateThread!=null && AutoUpdater.updateThread.isAlive();
    }
    
    @Override
    public boolean isAutoUpdateStartedDownloading() {
        return isForcedThreadDownloading() ||
                AutoUpdater.startedDownloading && PlatformLauncher.autoUpdateThread!=null && PlatformLauncher.autoUpdateThread.isAlive();
    }

}
