package com.amazon.epub.reader.plat.win;

import com.amazon.epub.reader.process.ProcessLauncher;
import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * The Windows specific Platform
 */
public class PlatformWindows extends BasePlatform {

    // Members
    private final Logger Log = Logger.getLogger( this.getClass().getName() ); // Instance Logger
    private String mazamaInstallDir;

    /*
     * Constructor for Windows Platform
     * @param args - command line args
     * @param properties - config properties
     */
    public PlatformWindows(String[] args, Properties properties) {
        super(args, properties);
        this.iDisplay = new Display();
        this.mazamaInstallDir = null;
    }

    /**
     * Return the mail command
     * @return  the execution string required to send mail
     */
    @Override
    public List<String> getMailingCommand(String mailto) {
        final double appVersion = 1.5;
        final String message = "mailto:" + mailto.trim() +
                                "?subject=Kindle%20Previewer%20" + appVersion;
        return Arrays.asList(new String[] {  "rundll32", "url.dll,FileProtocolHandler", message});
    }

    /**
     * Return the Open URL command, if required.
     * @param url the URL
     * @return the command arguments
     */
    @Override
    public List<String> openURLCommand(String url) {
        return Arrays.asList(new String[] {  "rundll32", "url.dll,FileProtocolHandler", url });
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo() {
        Properties properties = loadUpdateProperties();

        if (properties == null) {
            return null;
        }

        Double minVersionForChecking = converToDouble(properties.getProperty("Windows_MinUpdateVersion"));
        Double latestVersion = converToDouble(properties.getProperty("Windows_LatestUpdateVersion"));
        String minDownloadUrl = properties.getProperty("Windows_MinUpdateUrl");
        String latestDownloadUrl = properties.getProperty("Windows_LatestUpdateUrl");

        return new UpdateInfo(
                minVersionForChecking == null ? -1 : minVersionForChecking.doubleValue(),
                latestVersion == null ? -1 : latestVersion.doubleValue(),
                minDownloadUrl,
                latestDownloadUrl);
    }

    /**
     * Return the booleans value on whether Kindle for PC is installed on the machine.
     * @return boolean value indicating whether Kindle for PC is available
     */
    @Override
    public boolean isLocalPlatformReaderAvailable() {
        // Read the install dir from HKCU first, then fall back to HKLM.
            mazamaInstallDir = readRegistry(getMazamaRegistryKeyInCurrentUser(),
                                            "InstallDir");
            mazamaInstallDir = (mazamaInstallDir == null) ?
                                readRegistry(getMazamaRegistryKeyInLocalMachine(),
                                    "InstallDir") :
                                    mazamaInstallDir;
        return (mazamaInstallDir != null);
    }

    /**
    * Returns the Kindle for PC registry key in Current User.
    * @return the Mazama Registry Key in Current User
    */
    private String getMazamaRegistryKeyInCurrentUser() {
        return new StringBuilder("HKCU").append("\\").
                append("Software").
                append("\\").
                append("Amazon").
                append("\\").
                append("KindleForPC").toString();
    }

    /**
    * Returns the Kindle for PC registry key in Local Machine.
    * @return the Mazama Registry Key in Local Machine
    */
    private String getMazamaRegistryKeyInLocalMachine() {
            return new StringBuilder("HKLM").append("\\").
                append("Software").
                append("\\").
                append("Amazon").
                append("\\").
                append("KindleForPC").toString();
    }

    /**
    * Returns the Registry member value/key.
    * @param keyName  the name of the registry key
    * @param valueName  the name of the registry value
    * @return value for the valueName in the key keyName
    */
    private String readRegistry(final String keyName, final String valueName) {
        try {
            String regQueryString = "reg query \"";
            regQueryString += keyName + "\" /v " + valueName;
            List<String> valueQueryCommand =
                Arrays.asList(new String[]{"cmd", "/c", regQueryString});

            ProcessLauncher pl = new ProcessLauncher(valueQueryCommand, true);
            pl.start().waitFor();
            String responseForReadValue = pl.getOutput();
            if(!responseForReadValue.contains("REG_SZ")) {
                return null;
            }
            String[] split = responseForReadValue.split("REG_SZ");
            return split[split.length-1].trim();
        } catch (Exception exception) {
            LOG.log(Level.WARNING, " Exception while reading registry ", exception);
        }
        return null;
    }

    /**
    * Facilitates the opening of an epub book in Kindle PC, if available on the client machine.
    * @return false on case there is no KPC installed or if there is an exception
    */
    @Override
    public boolean openBookInLocalPlatformReader(String asin) {
        if(mazamaInstallDir == null) {
            return false;
        }
        Runtime rt = Runtime.getRuntime();
        try {
            StringBuilder installString =
                new StringBuilder(mazamaInstallDir).
                    append("\\").
                    append("KindleForPC.exe");
            String cmd = installString.toString();
            LOG.info("executing command: " + cmd + " " + asin);
            rt.exec(new String[]{cmd, asin});
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "error while opening Kindle Previewer ", e);
            return false;
        }
        return true;
    }

    /**
    * Returns the string for the Ctrl key on Windows
    * @return the string for the CTRL key on Windows
    */
    @Override
    public String getCmdCtrlKey() {
        return "Ctrl";
    }

    /**
    * Returns the platform specific height of the title bar
    * @return the platform specific height of the title bar
    */
    @Override
    public int getHeightOfTitleBar() {
        return 31;
    }

    /**
    * Returns the platform specific height of the Menu bar
    * @return the platform specific height of the Menu bar
    */
    @Override
    public int getHeightOfMenuBar() {
        return 20;
    }

    /**
    * Set the background color of the menu for Windows. Use reflection as the method
    * setBackground() is not exported in SWT.
    * @param   menu  the menu object whose background needs to be changed.
    */
    @Override
    public void setMenuBackGroundColor(Menu menu) {
        Class<?> cls = menu.getClass();
        try {
            Method method = cls.getDeclaredMethod("setBackground", new Class[]{Color.class});
            method.setAccessible(true);
            Color color = menu.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            method.invoke(menu, new Object[]{color});

            // restore the accessibility flag
            method.setAccessible(false);
        } catch (Exception exception) {
           Log.log(Level.WARNING, "Exception while setting the color for MenuBar ", exception);
        }
    }

    /**
    * @return  always returns true.
    */
    @Override
    public boolean needShellIcon() {
        return true;
    }

    /**
      * get the download url of kindle for PC. Used to embed the download of kindle for PC.
      * It picks this value up from the config property file
      * @return download url for Kindle for PC.
      */
    @Override
    public String getDownloadUrlForKindleForPlatform() {
        return getconfigProperty("KINDLE_FOR_PC_DOWNLOAD_URL");
    }

    /**
      * get the string for Kindle for PC. Used to display the string in the preview
      * locally message.
      * @return the string for Kindle for PC.
      */
    @Override
    public String getKindleForPlatformString() {
        return "Kindle for PC";
    }

    /**
      * Play the Multimedia file using the local media player, started through cmd.exe.
      * @param mediaUrl file url that needs to be invoked.
      * @return status of the operation
      * False if the command exits with a non-zero code, True otherwise.
      */
    @Override
    public boolean playMedia(String mediaUrl) {
        List<String> commandLine;

        commandLine = Arrays.asList(new String[]{ "cmd", "/C", "start", "\"\"", "\"" + mediaUrl + "\""});
        ProcessLauncher pl = new ProcessLauncher(commandLine, true);
        try {
            int exitCode = pl.start().waitFor();
            if(exitCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unexpected Error While trying to play the media file"
                                    ,e);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "Interrupted Exception"
                                    ,e);
        }
        return false;
    }

    /**
      * Play the Multimedia file by showing the Windows "Open With" dialog,
      * started through rundll32.
      * @param mediaUrl file url that needs to be invoked.
      * @return status of the operation
      * True for the success case and False otherwise.
      */
    @Override
    public boolean playMediaWith(String mediaUrl) {
        File playMedia = new File(mediaUrl);
        final String[] playMediaCommand_win = {"cmd", "/C", "start", "\"\"", "rundll32", "shell32,OpenAs_RunDLL", "\"" + playMedia.getAbsolutePath() + "\""};
        Process ps;
        try {
            ps = Runtime.getRuntime().exec(playMediaCommand_win);
            int exitCode = ps.waitFor();
            if(exitCode == 0){
                return true;
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, " Exception while trying to play the multimedia in openwith mode"
                                    ,e);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, " Exception while trying to play the multimedia in openwith mode"
                                    ,e);
        }
        return false;
    }

    /**
    * Returns the execution string for moving a file; the file is copied over the destination.
    * @param oldpath
    * @param newpath
    * @return the execution string for moving a file
    */
    @Override
    public List<String> getExecutionStringForMove(String oldpath, String newpath) {
        return Arrays.asList(new String[] { "cmd", "/C", "copy /Y " +
                                             "\"" + oldpath + "\"" + " " + "\"" +
                                             newpath + "\"" });
    }

    /**
     * Returns the execution string for deleting a file.
     * @param path path of file to be deleted
     * @return the execution string for deleting a file
     */
    @Override
    public List<String> getExecutionStringForDelete(String path) {
        return Arrays.asList(new String[] { "cmd", "/C", "del /F \"" + path + "\"" });
    }

    /**
     * Returns the Windows Explorer command for a particular URL / file location
     * @param filepath  The filepath can be a URL or local path
     * @return Required command to open Windows explorer
     */
    @Override
    public List<String> getExplorerCommand(String filepath) {
        String execString = new String ("\"" + filepath + "\"");
        return Arrays.asList(new String[] { "explorer", execString } );
    }
}
