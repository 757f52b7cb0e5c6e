/*
 * macOS platform. The constructor sets the application name, creates the SWT Display and hooks the
 * application menu so that Quit and About reach closePreviewer and openAboutDialog. Local-reader
 * support is two steps: isLocalPlatformReaderAvailable runs a Perl lookup and stores the
 * application path, and openBookInLocalPlatformReader then launches that path. Media opening uses
 * open, either with the default application or with one picked through an osascript chooser. Move,
 * explore and delete are expressed as cp, open and rm argument lists.
 */
package com.amazon.epub.reader.plat.mac;

import com.amazon.epub.reader.process.ProcessLauncher;
import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.belvozo.cocoauienhancer.CocoaUIEnhancer;
import com.belvozo.cocoauienhancer.MacAppMenuListener;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class MacPlatform extends BasePlatform {
    /**
     * Holds the object that routes application-menu events to the listener made in
     * createMenuListener.
     */
    private CocoaUIEnhancer enhancer;
    /**
     * Written by isLocalPlatformReaderAvailable and read by openBookInLocalPlatformReader, so the
     * first must have found the application before the second is called.
     */
    private String appPath;
    private Logger logger = Logger.getLogger(MacPlatform.class.getPackage().getName());

    public MacPlatform(String[] arguments, Properties configProperties) {
        super(arguments, configProperties);
        // SWT takes the application name only before a Display exists, so this line must come
        // before new Display().
        Display.setAppName("Kindle Previewer");
        this.iDisplay = new Display();
        try {
            this.enhancer = new CocoaUIEnhancer(this.iDisplay, createMenuListener());
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, " Error while initializing the application menu", e);
            throw new IllegalArgumentException(e);
        }
    }

    private MacAppMenuListener createMenuListener() {
        return new MacAppMenuListener() {
            @Override
            public void onQuitMenuSelected() {
                // Closes every reader window; the last close disposes the Display.
                MacPlatform.this.closePreviewer();
            }

            @Override
            public void onAboutMenuSelected() {
                MacPlatform.this.openAboutDialog();
            }
        };
    }

    @Override
    public List<String> openURLCommand(String url) {
        return Arrays.asList("open", url);
    }

    @Override
    public List<String> getMailingCommand(String emailId) {
        System.out.println("email id " + emailId);
        // The double 1.5d is concatenated as "1.5" in the subject text.
        return Arrays.asList("open", "mailto:" + emailId + "?subject=Kindle Previewer " + 1.5d);
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo() {
        Properties prop = loadUpdateProperties();
        if (prop == null) {
            return null;
        }
        // Missing or unparsable versions become -1.0 below; missing URLs stay null.
        Double tmpMindouble = converToDouble(prop.getProperty("Mac_MinUpdateVersion"));
        Double tmpLatsetdouble = converToDouble(prop.getProperty("Mac_LatestUpdateVersion"));
        String tmpMinUrl = prop.getProperty("Mac_MinUpdateUrl");
        String tmpLatestUrl = prop.getProperty("Mac_LatestUpdateUrl");
        UpdateInfo info = new UpdateInfo(tmpMindouble == null ? -1.0d : tmpMindouble.doubleValue(), tmpLatsetdouble == null ? -1.0d : tmpLatsetdouble.doubleValue(), tmpMinUrl, tmpLatestUrl);
        return info;
    }

    private List<String> getFindAppCommand() {
        // Uses Perl's Mac::Processes to ask LaunchServices for the application's path; printf
        // writes it without adding a newline.
        return Arrays.asList("perl", "-MMac::Processes", "-e", "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle for Mac.app\")");
    }

    @Override
    public boolean isLocalPlatformReaderAvailable() {
        List<String> cmd = getFindAppCommand();
        Map envMap = new HashMap();
        // Tells the system Perl to run in 32-bit mode for the Mac::Processes call.
        envMap.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
        ProcessLauncher p = new ProcessLauncher(cmd, envMap, true);
        Process proc = null;
        try {
            proc = p.start();
            proc.waitFor();
            // The output is read only after waitFor, so it holds the complete printed path.
            this.appPath = p.getOutput();
        } catch (IOException e) {
            this.logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        } catch (InterruptedException e2) {
            this.logger.log(Level.WARNING, "Interrupted Exception", e2);
        }
        // True only for non-empty output. If starting the process throws, appPath keeps whatever
        // value it had before.
        return (this.appPath == null || this.appPath.contentEquals("")) ? false : true;
    }

    @Override
    public boolean openBookInLocalPlatformReader(String filePath) {
        boolean status = false;
        try {
            // Keeps only the first line and drops any carriage return; for example,
            // "/Applications/X.app\r\n" becomes "/Applications/X.app". The field itself is
            // overwritten with the result.
            this.appPath = this.appPath.split("\n")[0].split("\r")[0];
            // Success means the open process was launched, not that the book was actually shown.
            Runtime.getRuntime().exec(new String[]{"open", this.appPath, filePath});
            status = true;
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, "error while opening Kindle Previewer ", e);
        }
        return status;
    }

    @Override
    public String getCmdCtrlKey() {
        return "Cmd";
    }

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
    public void setMenuBackGroundColor(Menu mnuView) {
    }

    @Override
    public boolean needShellIcon() {
        return false;
    }

    @Override
    public String getDownloadUrlForKindleForPlatform() {
        return getconfigProperty("KINDLE_FOR_MAC_DOWNLOAD_URL");
    }

    @Override
    public String getKindleForPlatformString() {
        return "Kindle for Mac";
    }

    @Override
    public boolean playMedia(String path) {
        // Opens the file with its default application; only exit status 0 counts as success.
        List<String> cmd = Arrays.asList("open", path);
        ProcessLauncher launcher = new ProcessLauncher(cmd, true);
        try {
            Process p = launcher.start();
            int status = p.waitFor();
            if (status == 0) {
                return true;
            }
            return false;
        } catch (IOException e) {
            this.logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
            return false;
        } catch (InterruptedException e2) {
            this.logger.log(Level.WARNING, "Interrupted Exception", e2);
            return false;
        }
    }

    /**
     * Builds an osascript call in which each -e argument is one script line; the chooser prints
     * the path of the chosen application. Backslashes are escaped before quotes, so the escapes
     * added for quotes are not doubled; for example, my "b" becomes my \"b\".
     */
    List<String> getChooseAppCommand(String fileName) {
        // escape the name so it stays inside the AppleScript string literal
        String quotedName = fileName.replace("\\", "\\\\").replace("\"", "\\\"");
        return Arrays.asList("/usr/bin/osascript", "-e", "tell application \"System Events\"", "-e", "activate", "-e", "set appsFolder to path to applications folder", "-e", "choose file of type \"public.executable\" with prompt \"Choose an Application to open " + quotedName + "\" default location appsFolder without invisibles", "-e", "end tell");
    }

    @Override
    public boolean playMediaWith(String path) {
        // Only the file's base name appears in the prompt, while the full path is passed to open
        // below.
        List<String> cmd = getChooseAppCommand(new File(path).getName());
        ProcessLauncher launcher = new ProcessLauncher(cmd, true);
        Process p = null;
        try {
            p = launcher.start();
            int status = p.waitFor();
            // A non-zero status, such as when the chooser is cancelled, ends the method with
            // false.
            if (status != 0) {
                return false;
            }
        } catch (IOException e) {
            this.logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        } catch (InterruptedException e2) {
            this.logger.log(Level.WARNING, "Interrupted Exception", e2);
        }
        // the chosen application is returned as a colon-separated path; take the application bundle part
        String args = launcher.getOutput();
        // For a result of the form "Macintosh HD:Applications:Foo.app:", the output is trimmed and
        // the trailing colon is dropped by split, so the last part is "Foo.app".
        String[] components = args.trim().split(":");
        String appName = components[components.length - 1];
        // open -a takes the application name rather than its full path; exit status 0 counts as
        // success.
        List<String> cmd2 = Arrays.asList("open", "-a", appName, path);
        ProcessLauncher launcher2 = new ProcessLauncher(cmd2, true);
        try {
            p = launcher2.start();
            int status2 = p.waitFor();
            if (status2 == 0) {
                return true;
            }
            return false;
        } catch (IOException e3) {
            this.logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e3);
            return false;
        } catch (InterruptedException e4) {
            this.logger.log(Level.WARNING, "Interrupted Exception", e4);
            return false;
        }
    }

    @Override
    public List<String> getExecutionStringForMove(String source, String target) {
        // cp -f overwrites an existing target.
        return Arrays.asList("cp", "-f", source, target);
    }

    @Override
    public List<String> getExplorerCommand(String path) {
        return Arrays.asList("open", path);
    }

    @Override
    public List<String> getExecutionStringForDelete(String path) {
        // -f makes rm succeed even when the file is already gone.
        return Arrays.asList("rm", "-f", path);
    }
}
