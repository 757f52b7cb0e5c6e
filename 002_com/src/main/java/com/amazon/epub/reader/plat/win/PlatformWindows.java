/*
 * Supplies the Windows behaviour for the reader application's platform layer: shell command lines
 * for mail, URLs, Explorer, media playback and self-update file copies, plus fixed UI metrics and
 * messages. The native reader is located by querying the registry through "reg query" run by
 * ProcessRunner2. The install directory found there is kept in mazamaInstallDir, so
 * isLocalPlatformReaderAvailable must run before openBookInLocalPlatformReader can launch
 * anything. Update settings come from the superclass's update properties, using Windows-prefixed
 * keys and a locale-specific popup message. Video conversion is described as two ffmpeg passes
 * that share the same size, frame rate and video bitrate.
 */
package com.amazon.epub.reader.plat.win;

import com.amazon.previewer.PreviewerUtils;
import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.dalvilix.common.utils.UtilityException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class PlatformWindows extends PlatformApplication
{

    // Install directory of the native reader, null if it is not installed
    private String mazamaInstallDir;

    /**
     * Per-instance logger named after the runtime class; in this class only setMenuBackGroundColor
     * writes to it, and the other methods log through LOG.
     */
    private final Logger Log = Logger.getLogger(getClass().getName());

    public PlatformWindows(String[] args, Properties properties) throws UtilityException
    {
        super(args, properties);

        // The SWT Display is created here, once per platform object, and stored in the inherited
        // iDisplay field.
        iDisplay = new Display();
        mazamaInstallDir = null;
        // DPI scaling is initialised with a fixed base of 96 rather than a value read from the
        // system.
        DpiScale.init(96);
    }

    @Override
    public List<String> getMailingCommand(String emailAddress)
    {
        return Arrays.asList(new String[] { "cmd", "/c", "start", "mailto:" + emailAddress.trim() + "?subject=Kindle%20Previewer%20" + 2.8 });

    }

    @Override
    public List<String> openURLCommand(String url)
    {
        // The URL is passed as its own argument, so rundll32's FileProtocolHandler opens it with
        // the default handler without a cmd layer.
        return Arrays.asList(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo()
    {
        Properties updateProps = loadUpdateProperties();

        // With no update properties there is nothing to report, so callers get null rather than an
        // UpdateInfo.
        if ( null == updateProps )
        {
            return null;
        }

        Double majorUpdateValue = converToDouble(updateProps.getProperty("Windows_MajorUpdateVersion"));
        Double minorUpdateValue = converToDouble(updateProps.getProperty("Windows_MinorUpdateVersion"));
        Double exeUpdateValue = converToDouble(updateProps.getProperty("Windows_ExeUpdateVersion"));
        String majorUpdateURL = updateProps.getProperty("Windows_MajorUpdateUrl");
        String minorUpdateURL = updateProps.getProperty("Windows_MinorUpdateUrl");
        String exeUpdateURL = updateProps.getProperty("Windows_ExeUpdateUrl");

        // The message key carries the lower-cased UI language, e.g. "fr" gives
        // "Windows_PopupUpdateMessage_fr"; English uses the unsuffixed key instead.
        String updateMessage = "Windows_PopupUpdateMessage_" + SWTReader.getCurrentLocale().getLanguage().toLowerCase();

        if (SWTReader.getCurrentLocale().getLanguage().equalsIgnoreCase("en"))
        {
            updateMessage = "Windows_PopupUpdateMessage";
        }

        String popupUpdateMessage = updateProps.getProperty(updateMessage);

        // A language with no translated message falls back to the unsuffixed key, which may also
        // be null.
        if(popupUpdateMessage == null)
        {
           popupUpdateMessage = updateProps.getProperty("Windows_PopupUpdateMessage");
        }

        String blackListedVersionsString = updateProps.getProperty("Windows_BlackListedOSVersions");
        String blackListedUpdateURL = updateProps.getProperty("Windows_BlackListedUpdateURL");

        // Any version that converToDouble returns as null is passed on as -1; the URL, message and
        // blacklist strings go through unchanged, even when null.
        return new UpdateInfo(majorUpdateValue == null ? -1 : majorUpdateValue.doubleValue(),
                minorUpdateValue == null ? -1 : minorUpdateValue.doubleValue(),
                exeUpdateValue == null ? -1 : exeUpdateValue.doubleValue(), majorUpdateURL,
                minorUpdateURL, exeUpdateURL, popupUpdateMessage, blackListedVersionsString,
                blackListedUpdateURL);
    }

    @Override
    public boolean isLocalPlatformReaderAvailable()
    {
        // Check if this is a Mazama or Breathless installation
        // Return true if it is else return false
        boolean returnval = isNewLocalPlatformReaderAvailable();
        // Lookup order is the newer install keys first, then the older keys, and each pair tries
        // the current user before the local machine; the first non-null InstallDir wins and is
        // kept for openBookInLocalPlatformReader.
        if (!returnval)
        {
            mazamaInstallDir = readRegistry(getMazamaRegistryKeyInCurrentUser(), "InstallDir");
            mazamaInstallDir = (mazamaInstallDir == null) ?
                               readRegistry(getMazamaRegistryKeyInLocalMachine(), "InstallDir") : mazamaInstallDir;
            returnval = (mazamaInstallDir != null);
        }

        return returnval;
    }

    private String getMazamaRegistryKeyInCurrentUser()
    {
        return "HKCU\\Software\\Amazon\\KindleForPC";
    }

    private String getMazamaRegistryKeyInLocalMachine()
    {
        return "HKLM\\Software\\Amazon\\KindleForPC";
    }

    private boolean isNewLocalPlatformReaderAvailable()
    {
        // Writes the field even on failure, so a null here is overwritten by the older-key lookup
        // in isLocalPlatformReaderAvailable.
        mazamaInstallDir = readRegistry(getNewMazamaRegistryKeyInCurrentUser(), "InstallDir");
        mazamaInstallDir = (mazamaInstallDir == null) ?
                           readRegistry(getNewMazamaRegistryKeyInLocalMachine(), "InstallDir") : mazamaInstallDir;
        return (mazamaInstallDir != null);
    }

    private String getNewMazamaRegistryKeyInCurrentUser()
    {
        return "HKCU\\Software\\Amazon\\Kindle\\Install";
    }

    private String getNewMazamaRegistryKeyInLocalMachine()
    {
        return "HKLM\\Software\\Amazon\\Kindle\\Install";
    }

    private String readRegistry(String location, String key)
    {
        try
        {
            // The key path is quoted so spaces survive cmd parsing; the value name follows /v
            // unquoted.
            List<String> command = Arrays.asList(new String[] { "cmd", "/c", "reg query \"" + location + "\" /v " + key });

            ProcessRunner2 prunner = new ProcessRunner2(command, true);
            // waitFor blocks until reg exits, so the output read next is complete.
            prunner.start().waitFor();

            String output = prunner.getOutput();

            // Only string values are recognised; a missing key, a missing value or another value
            // type gives null.
            if (!output.contains("REG_SZ"))
            {
                return null;
            }

            // The value text is everything after the last "REG_SZ", trimmed: "InstallDir    REG_SZ
            // C:\Apps\Reader" yields "C:\Apps\Reader".
            String splitArr[] = output.split("REG_SZ");
            return (splitArr[splitArr.length - 1].trim());

        }
        catch (Exception ex)
        {
            // Any failure while running reg or reading its output is logged and reported as null,
            // which callers treat as not installed.
            LOG.log(Level.WARNING, " Exception while reading registry ", ex);
        }

        return null;
    }

    // Open the book in the native reader
    // Return true if the reader was launched, else false
    @Override
    public boolean openBookInLocalPlatformReader(String absoluteName)
    {
        // A null directory means the availability check found nothing or has not run yet.
        if (mazamaInstallDir == null)
        {
            return false;
        }

        String executable = mazamaInstallDir + "\\" + "Kindle.exe";

        // if the executable does not exists.. it may be older version where the
        // exe is named KindleForPC.exe
        if (!new File(executable).exists())
        {
            // The older executable name is used without checking that it exists; if it is absent
            // too, exec throws and false is returned.
            executable = mazamaInstallDir + "\\" + "KindleForPC.exe";
        }

        try
        {
            LOG.info("executing command: " + executable + " " + absoluteName);
            // The reader is started without waiting, so true means the process launched, not that
            // the book opened.
            Runtime.getRuntime().exec(new String[] { executable, absoluteName });
            return true;
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, "error while opening Kindle Previewer ", e);
            return false;
        }
    }

    @Override
    public String getCmdCtrlKey()
    {
        return "Ctrl";
    }

    @Override
    public int getHeightOfTitleBar()
    {
        // Fixed pixel heights used for Windows title and menu bars rather than values measured
        // from the window.
        return 31;
    }

    @Override
    public int getHeightOfMenuBar()
    {
        return 20;
    }

    // Currently SWT does not allow to set the background color
    // for the menubar at the top ...Hence use the reflection to
    // set the background
    @Override
    public void setMenuBackGroundColor(Menu menu)
    {
        Method setBackGroundMethod;
        Class<?> menuBarClass = menu.getClass();
        Color menuColor;
        try
        {
            // getDeclaredMethod only looks at the menu's own runtime class; if setBackground is
            // not declared there, the exception is logged and the menu keeps its colour.
            setBackGroundMethod = menuBarClass.getDeclaredMethod("setBackground", new Class[] { Color.class });
            setBackGroundMethod.setAccessible(true);
            menuColor = menu.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            setBackGroundMethod.invoke(menu, menuColor);
            // Accessibility is reset after the call; if invoke throws, this line is skipped.
            setBackGroundMethod.setAccessible(false);
        }
        catch (Exception e)
        {

            Log.log(Level.WARNING, "Exception while setting the color for MenuBar ", e);

        }
    }

    @Override
    public boolean needShellIcon()
    {
        return true;
    }

	@Override
	public String getDownloadUrlForKindleForPlatform() {
		return getconfigProperty("KINDLE_FOR_PC_DOWNLOAD_URL");
	}

	@Override
	public String getKindleForPlatformString() {
		return "Kindle_for_PC";
	}

        @Override
        public boolean playMedia(String absoluteName)
        {
            File fileToPlay = new File(absoluteName);
            // A missing file returns false before any process is started.
            if(!fileToPlay.exists()){
                return false;
            }

            // ShellExec_RunDLL opens the file with the application associated with its type; the
            // absolute path keeps the working directory from mattering.
            List<String> command = Arrays.asList(new String[] { "rundll32", "shell32,ShellExec_RunDLL", fileToPlay.getAbsolutePath() });
            ProcessRunner2 prunner = new ProcessRunner2(command, true);
            try
            {
                // Success is judged only by rundll32's exit code 0, not by whether the player
                // stayed open.
                int exitValue = prunner.start().waitFor();

                if(0 == exitValue){
                    return true;
                }
                else{
                    return false;
                }

            }
            catch (IOException ex)
            {
            	LOG.log(Level.WARNING,"Unexpected Error While trying to play the media file", ex);
            }
            catch (InterruptedException ex)
            {
                LOG.log(Level.WARNING,"Interrupted Exception", ex);
            }
            return false;
        }

        @Override
        public boolean playMediaWith(String absoluteName)
        {
            File fileToPlay = new File(absoluteName);
            if(!fileToPlay.exists()){
                return false;
            }
            // OpenAs_RunDLL shows the system "Open with" chooser for the file instead of using the
            // default association.
            String[] command = { "rundll32", "shell32,OpenAs_RunDLL", fileToPlay.getAbsolutePath() };
            try
            {
               Process process = Runtime.getRuntime().exec(command);
               // Blocks until rundll32 exits, so this call waits on the chooser.
               int exitValue = process.waitFor();
               if(0 == exitValue){
                   return true;
               }
               else{
                   return false;
               }
            }
            catch (IOException ex)
            {
                LOG.log(Level.WARNING," Exception while trying to play the multimedia in openwith mode", ex);
            }
            catch (InterruptedException ex)
            {
                LOG.log(Level.WARNING," Exception while trying to play the multimedia in openwith mode", ex);
            }
            return false;
        }

        @Override
        public List<String> getExplorerCommand(String location)
        {
            // The location is wrapped in quotes so a path with spaces reaches Explorer as one
            // argument.
            return Arrays.asList(new String[] { "explorer", "\"" + location + "\"" });
        }

        @Override
        public String getExeFileName()
        {
            // The installed and downloaded names are the same path, so the rename copy goes from
            // that path plus "_tmp" onto the path itself.
            return PreviewerUtils.kindlePreviewerExePath;
        }

        @Override
        public String getDownloadExeFileName()
        {
            return PreviewerUtils.kindlePreviewerExePath;
        }

        @Override
        public List<String> getExecutionStringForRename()
        {
            String os = System.getProperty("os.name").toLowerCase();
            File renamedExe = new File (getDownloadExeFileName()+"_tmp");
            File finalExe = new File (getExeFileName());
            // Only file names are used, so the copy runs relative to cmd's working directory:
            // "C:\app\kp.exe" gives "copy /Y kp.exe_tmp kp.exe"; /Y overwrites without a prompt.
            String[] commandArr = {"cmd", "/C", "copy /Y " + renamedExe.getName() + " " + finalExe.getName()};
            return Arrays.asList(commandArr);
        }

        @Override
        public boolean isAutoUpdateStartedDownloading()
        {
            return false;
        }

        @Override
        public String getFfmpegFileExtension()
        {
            return ".exe";
        }

        @Override
        public String[] getFfmpegPass1Command(String targetDevice, String ffmpegFileName, String inputFileName)
        {
            String size = null;
            // Only the exact string "iPad" selects 720x480, while every other device gets 360x240;
            // a null targetDevice throws NullPointerException.
            if( targetDevice.equals("iPad") )
            {
                size = "720x480";
            }
            else
            {
                size = "360x240";
            }
        // First pass of a two-pass encode: audio is dropped (-an) and the video output goes to
        // NUL, the Windows null device, so this pass only produces the rate statistics that pass 2
        // reads.
        return new String[]{ffmpegFileName, "-i", inputFileName, "-r", "23.98", "-s", size, "-aspect", "16:9", "-b", "1200k", "-threads", "0", "-vcodec", "libx264", "-flags", "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-refs", "1", "-coder", "0", "-subq", "5", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y",  "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250", "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'", "-qcomp", "0.6", "-qdiff", "4", "-an", "-pass", "1", "NUL"};
        }

        @Override
        public String[] getFfmpegPass2Command(String targetDevice, String ffmpegFileName, String inputFileName, String outputFileName) {

            String size = null;
            if( targetDevice.equals("iPad") )
            {
                size = "720x480";
            }
            else
            {
                size = "360x240";
            }
            // Second pass repeats pass 1's size, frame rate, bitrate and GOP settings so the
            // statistics match, and adds stereo AAC audio at 128000 bit/s and 44100 Hz, written to
            // outputFileName.
            return new String[]{ffmpegFileName, "-i", inputFileName, "-r", "23.98", "-s", size, "-aspect", "16:9", "-b", "1200k", "-ab", "128000", "-threads", "0", "-vcodec", "libx264", "-flags", "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-deblockalpha", "0", "-deblockbeta", "0", "-strict" , "experimental", "-acodec", "aac", "-ac", "2", "-refs", "1", "-coder", "0", "-subq", "6", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y",  "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250", "-keyint_min", "25", "-rc_eq", "'blurCplx^(1-qComp)'", "-qcomp", "0.6", "-qdiff", "4", "-async" , "1", "-ar", "44100", "-maxrate", "1000k", "-minrate", "0k", "-bufsize" , "2M", "-pass", "2", outputFileName};
        }

        @Override
        public List<String> getExecutionStringForFileRename(File finalJaFile, File jaTempFile)
        {
            String os = System.getProperty("os.name").toLowerCase();
            //explanation to copy command, the "Y" is for forcing overwrite all the existing files. or else the batch would stop the execution and wait for user input.
            String[] commandArr = {"cmd", "/C", "copy /Y " + jaTempFile.getName() + " " + finalJaFile.getName()};
            return Arrays.asList(commandArr);
        }

        @Override
        public String getNativeReaderUnAvailableString()
        {
            // Localised text comes from the shared message bundle under a Windows-specific key.
            return SWTReader.getKprMessages().getString("native_reader_not_available_win");
        }

        @Override
        public String getBookNotOpeningInNativeReaderString()
        {
            return SWTReader.getKprMessages().getString("unable_to_open_book_in_native_reader_win");
        }

    	@Override
        public int getTextFontSize()
        {
            return 10;
        }

	/**
	 * MS WINDOWS specific environment variables
	 * @return the case-insensitive process environment, or an empty map if it cannot be read
	 */
	@Override
	public Map<String, String>getEnvironmentVariables()
	{
	    try
	    {
		    // Reads a private static field of the JDK's internal environment class through
		    // reflection; the map returned is that object itself, not a copy.
		    Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
		    Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
		    theCaseInsensitiveEnvironmentField.setAccessible(true);
		    Map<String, String> env = (Map<String, String>)theCaseInsensitiveEnvironmentField.get(null);
			return env;
		}
		catch (Exception e)
		{
		    // Any failure, such as the class or field being absent or access being refused, yields
		    // an empty, modifiable map rather than an exception.
		    return new HashMap<String, String>();
		}
	}
	
	/**
	 * Windows dont need to set the path variables,never
	 */
	@Override
    public boolean setEnvironmentVariables()
    {
		// Returning false reports that no environment variables were set here.
		return false;
    }

    @Override
    public boolean isForcedThreadDownloading()
    {
        return false;
    }
}
