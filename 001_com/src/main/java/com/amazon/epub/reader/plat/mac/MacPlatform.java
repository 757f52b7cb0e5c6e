/*
 * Integrates the previewer with macOS. The constructor creates the SWT Display and hooks the
 * native application menu so that Quit and About reach the inherited closePreviewer and
 * openAboutDialog. Most methods only build argument lists ("open", "cp", "rm", ffmpeg) for callers
 * to run. The lookup, media and app-chooser methods start a CapturedProcess themselves and wait
 * for it. The reader lookup stores the found bundle path in previewerPath, which
 * openBookInLocalPlatformReader then reads, so the availability check has to run before any book
 * is opened.
 */
package com.amazon.epub.reader.plat.mac;

import com.amazon.epub.reader.conversion.CapturedProcess;
import com.amazon.epub.reader.conversion.DisplayScale;
import com.amazon.epub.reader.plat.PlatformBase;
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

public class MacPlatform extends PlatformBase {
  
  /**
   * The logger is named after the package, not the class, so it shares configuration with the
   * other classes in the package.
   */
  private Logger logger = Logger.getLogger(MacPlatform.class.getPackage().getName());
  
  /**
   * Keeps the application-menu hook for the platform's lifetime; it is built in the constructor
   * against iDisplay.
   */
  private CocoaUIEnhancer menuEnhancer;
  
  /**
   * path to the locally installed Kindle application.
   */
  private String previewerPath;
  
  /**
   * Instantiates the Platform.
   * 
   * @param parameters
   *          command line arguments
   * @param properties
   *          properties
   */
  public MacPlatform(String[] parameters, Properties properties) {
    super(parameters, properties);
    // The name is set before the Display is constructed, and the new Display goes into the
    // inherited iDisplay field.
    Display.setAppName("Kindle Previewer");
    iDisplay = new Display();
    try {
      menuEnhancer = new CocoaUIEnhancer(iDisplay, createAppMenuListener());
    } catch (Exception e) {
      // Any failure while hooking the menu is logged and rethrown as IllegalArgumentException, so
      // no half-initialised platform is returned.
      logger.log(Level.SEVERE, " Error while initializing the application menu", e);
      throw new IllegalArgumentException(e);
    }

    // This runs only after the menu hook succeeded, so a failed construction leaves DisplayScale
    // untouched.
    DisplayScale.initialize(72);
  }

  private MacAppMenuListener createAppMenuListener() {
    // Both menu actions delegate to inherited methods; nothing here checks state before closing.
    return new MacAppMenuListener() {
      
      public void onQuitMenuSelected() {
        closePreviewer();
      }

      public void onAboutMenuSelected() {
        openAboutDialog();
      }
    };
  }


  /**
   * Create a command to launch the default mail application to send mail to the given mail id.
   * 
   * @param toAddress
   *          - The email ID of the recipient.
   * @return command
   * 
   */
  public List<String> getMailingCommand(String toAddress) {
    System.out.println("email id " + toAddress);
    // The double literal is concatenated in its decimal form, so the subject ends in 1.61; the
    // address and the subject are inserted without URL encoding.
    String mailtoUrl = "mailto:" + toAddress + "?subject=Kindle Previewer " + 1.61;
    // Arrays.asList returns a fixed-size list, so callers cannot append arguments to it.
    return Arrays.asList("open", mailtoUrl);
  }

  @Override
  public List<String> openURLCommand(String url) {
    return Arrays.asList("open", url);
  }

  @Override
  public UpdateInfo getPlatformUpdateInfo() {
    Properties updateInfoProps = loadUpdateProperties();
    // A missing properties set yields null rather than an UpdateInfo with defaults.
    if (updateInfoProps == null) {
      return null;
    }
    Double minUpdateVersion = converToDouble(updateInfoProps.getProperty("Mac_MinUpdateVersion"));
    Double latestUpdateVersion = converToDouble(updateInfoProps.getProperty("Mac_LatestUpdateVersion"));
    Double exeVersion = converToDouble(updateInfoProps.getProperty("Mac_ExeUpdateVersion"));
    String updateUrl = updateInfoProps.getProperty("Mac_MinUpdateUrl");
    String newUpdateUrl = updateInfoProps.getProperty("Mac_LatestUpdateUrl");
    String exeUpdateUrl = updateInfoProps.getProperty("Mac_ExeUpdateUrl");

    // Any version for which converToDouble returns null becomes -1, so UpdateInfo always receives
    // three numbers, while absent URLs are passed on as null.
    minUpdateVersion = (minUpdateVersion == null) ? -1 : minUpdateVersion;
    latestUpdateVersion = (latestUpdateVersion == null) ? -1 : latestUpdateVersion;
    exeVersion = (exeVersion == null) ? -1 : exeVersion;
    return new UpdateInfo(minUpdateVersion, latestUpdateVersion, exeVersion, updateUrl, newUpdateUrl, exeUpdateUrl);
  }
  
  private List<String> kindleAppLookupCommand() {
    // Runs a perl one-liner that asks Launch Services, through Mac::Processes, for the bundle path
    // and prints it with printf so no newline is added.
    return Arrays.asList("perl", "-MMac::Processes", "-e", "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle.app\")");
  }

  private List<String> kindleForMacLookupCommand() {
    return Arrays.asList("perl", "-MMac::Processes", "-e", "printf \"%s\", LSFindApplicationForInfo(undef, undef, \"Kindle for Mac.app\")");
  }
  
  public boolean isLocalPlatformReaderAvailable() {

    List<String> commands = kindleAppLookupCommand();
    Map<String, String> envMap = new HashMap<String, String>();
    // Forces the system perl into 32-bit mode for this lookup; the same setting is repeated in the
    // fallback lookup.
    envMap.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
    CapturedProcess capturedProcess = new CapturedProcess(commands, envMap, true);
    try {
      // Waiting for exit makes the captured output complete before it is read; the exit code is
      // ignored and only the printed path counts.
      capturedProcess.start().waitFor();
      previewerPath = capturedProcess.getOutput();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
      // ignore
    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Interrupted Exception", e);
      // ignore
    }
    boolean result = false;
    // A null or empty path means the first bundle name was not found, so the second lookup runs
    // and overwrites previewerPath with its own result.
    if(previewerPath != null && !previewerPath.contentEquals(""))
      result = true;
    else
      result = checkKindleForMacInstalled();
    return result;
  }
  
  /**
   * checkKindleForMacInstalled checks if Kindle for Mac application is installed in the system.
   * @return boolean,true if Kindle for Mac is installed,false otherwise.
   */
  private boolean checkKindleForMacInstalled(){
    
    List<String> commands = kindleForMacLookupCommand();
    Map<String, String> envMap = new HashMap<String, String>();
    envMap.put("VERSIONER_PERL_PREFER_32_BIT", "yes");
    CapturedProcess capturedProcess = new CapturedProcess(commands, envMap, true);
    try {
      capturedProcess.start().waitFor();
      previewerPath = capturedProcess.getOutput();
      
    } catch (IOException e) {
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
      // ignore
    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Interrupted Exception", e);
      // ignore
    }
    boolean result = false;
    // Same test as the caller: any non-empty output is taken as an installed application.
    if(previewerPath != null && !previewerPath.contentEquals(""))
      result = true;
    return result;
  }

  @Override
  public boolean openBookInLocalPlatformReader(String filePath) {
    boolean result = false;
    try {
      // Open the file in the installed Kindle application.
      previewerPath = previewerPath.split("\n")[0].split("\r")[0];
      // exec returns without waiting, so true means "open" was launched, not that the book was
      // displayed.
      Runtime.getRuntime().exec(new String[] {"open", "-a", previewerPath, filePath});
      result = true;
    } catch (IOException e) {
      // If an exception has occurred, pass the failure upward for appropriate action.
      logger.log(Level.SEVERE, "error while opening Kindle Previewer ", e);
    }
    return result;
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
    // Zero, in line with hasApplicationMenu returning true.
    return 0;
  }
  
  /**
   * Left empty; menus keep their native colours here.
   */
  @Override
  public void setMenuBackGroundColor(Menu menu) {
  }
  
  @Override
  public boolean needShellIcon() {
    return false;
  }

  public boolean hasApplicationMenu() {
    return true;
  }

  @Override
  public String getDownloadUrlForKindleForPlatform() {
    // Reads the download link from the inherited configuration properties.
    return getconfigProperty("KINDLE_FOR_MAC_DOWNLOAD_URL");
  }

  @Override
  public String getKindleForPlatformString() {
    return "Kindle for Mac";
  }
  
  /**
   * Uses the default associated application for the type of file specified by
   * mediaFile.
   * 
   * @param mediaFile
   *          - absolute path to the file to play
   * @return <code>true</code> if execution of the app was successful;
   *         false otherwise
   */
  public boolean playMedia(String mediaFile) {
    List<String> commands = Arrays.asList("open", mediaFile);
    CapturedProcess captProcess = new CapturedProcess(commands, true);
    try {
      // A nonzero exit from open counts as failure, as does an IOException or interrupt.
      if (captProcess.start().waitFor() != 0) {
        return false;
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
      return false;
    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Interrupted Exception", e);
      return false;
    }
    return true;
  }
  
  List<String> appleScriptChooseAppCommand(String fileName){
    // Each AppleScript statement is a separate -e argument. The file name is escaped for
    // backslashes first and quotes second: a"b becomes a\"b, whereas the reverse order would
    // double the backslash just added and end the string literal early.
    List<String> appleScript = Arrays.asList("/usr/bin/osascript",
        "-e",
        "tell application \"System Events\"",
        "-e",
        "activate",
        "-e",
        "set appsFolder to path to applications folder",
        "-e",
        "choose file of type \"public.executable\" with prompt \"Choose an Application to open " + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" default location appsFolder without invisibles",
        "-e",
        "end tell");

    
    return appleScript;
  }
  
  public boolean playMediaWith(String mediaFile) {
        
    List<String> commands = appleScriptChooseAppCommand(new File(mediaFile).getName());

    CapturedProcess appChoiceProcess = new CapturedProcess(commands, true);
    try {
      // A nonzero osascript exit, such as a dismissed chooser dialog, returns false before any
      // output is parsed.
      if (appChoiceProcess.start().waitFor() != 0) {
        return false;
      }
    } catch (IOException e) {
      // Unlike the second process, failures here are only logged, and execution still goes on to
      // read the output.
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
      //ignore
    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Interrupted Exception", e);
      //ignore
    }
    
    String appSelectionPath = appChoiceProcess.getOutput();
    // Output "A:B:C" gives [A, B, C], and B is used. String.split drops trailing empty strings, so
    // a final colon adds no segment, and at least two segments are needed.
    String[] applicationPathAncestors = appSelectionPath.split(":");
    
    // Once the path to the application is selected, extract the app name from that path
    String controllingApplication = applicationPathAncestors[applicationPathAncestors.length - 2];
    
    // open -a is given the extracted application name, not its full path.
    commands = Arrays.asList("open", "-a", controllingApplication , mediaFile);
    CapturedProcess captProcess = new CapturedProcess(commands, true);
    try {
      if (captProcess.start().waitFor() != 0) {
        return false;
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
      return false;
    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Interrupted Exception", e);
      return false;
    }
    return true;
  }

  @Override
  public List<String> getExecutionStringForMove(String fromFile, String toFile) {
    // The "move" is a forced copy, so the source file remains.
    return Arrays.asList("cp","-f", fromFile, toFile);
  }

  @Override
  public List<String> getExplorerCommand(String filename) {
    return Arrays.asList("open", filename);
  }
  
  @Override
  public List<String> getExecutionStringForDelete(String path) {
    // -f keeps rm from failing when the path is already gone.
    return Arrays.asList("rm","-f",path);
  }

  @Override
  public String getExeFileName() {
    return "./Kindle Previewer";
  }
  
  @Override
  public String getDownloadExeFileName() {
     return "./KindlePreviewer";
  }

  @Override
  public List<String> getExecutionStringForRename() {
    System.getProperty("os.name").toLowerCase(); 
    File downloadExeName = new File(getDownloadExeFileName() + "_tmp");
    File exeFileName = new File(getExeFileName());
    // getName reduces both paths to bare names, so the downloaded _tmp file is copied over the
    // executable relative to the working directory.
    return Arrays.asList("cp","-f",downloadExeName.getName(),exeFileName.getName());
  }

  @Override
  public String getFfmpegFileExtension() {
    return "";
  }

  @Override
  public List<String> getExecutionStringForFileRename(File toFile, File fromFile) {
    System.getProperty("os.name").toLowerCase(); 
    // The arguments are emitted from-then-to, the reverse of the parameter order.
    return Arrays.asList("cp","-f",fromFile.getName(), toFile.getName());
  }

  @Override
  public String[] getFfmpegPass1Command(String deviceType, String ffmpegPath, String inputFilePath) {
    String dimensions = null;
  
    // Calling equals on deviceType requires it to be non-null; any value other than the one
    // literal gets the smaller size.
    if(deviceType.equals("iPad")) {
      dimensions = "720x480";
    }
    else {
      dimensions = "360x240";
    }
    
    // First pass of a two-pass libx264 encode: audio is disabled with -an and the video is thrown
    // away to /dev/null, because only the pass-1 statistics file is wanted.
    String[] ffmpegCommandTemplate1a = {ffmpegPath, "-i", inputFilePath, "-r", "23.98", "-s", dimensions, "-aspect", "16:9", "-b", "1200k", "-threads", "0", "-vcodec", "libx264", 
                                        "-flags", "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-refs", 
                                        "1", "-coder", "0", "-subq", "5", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y", "-f", "mp4", "-deinterlace", "-bf", "0", "-g", "250", 
                                        "-keyint_min", "25", "-rc_eq", "\'blurCplx^(1-qComp)\'", "-qcomp", "0.6", "-qdiff", "4", "-an", "-pass", "1", "/dev/null"};
    
    return ffmpegCommandTemplate1a;
  }

  @Override
  public String[] getFfmpegPass2Command(String deviceType, String ffmpegPath, String inputFilePath, String outputFilePath) {
    String dimensions = null;
    if(deviceType.equals("iPad")) {
      dimensions = "720x480";
    }
    else {
      dimensions = "360x240";
    }
    // Second pass: it repeats the pass-1 video settings, reads that pass's statistics, and adds
    // stereo AAC audio at 44100 Hz. "-strict experimental" is what ffmpeg needs to accept the aac
    // encoder, so this pass must run after pass 1 in the same working directory.
    String[] ffmpegCommandTemplate2b = {ffmpegPath, "-i", inputFilePath, "-r", "23.98", "-s", dimensions, "-aspect", "16:9", "-b", "1200k", "-ab", "128000", "-threads", "0", "-vcodec", 
            "libx264", "-flags", "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40", "-i_qfactor", "0.71", "-deblockalpha", "0", "-deblockbeta", 
            "0", "-strict", "experimental", "-acodec", "aac", "-ac", "2", "-refs", "1", "-coder", "0", "-subq", "6", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y", "-f", "mp4", 
            "-deinterlace", "-bf", "0", "-g", "250", "-keyint_min", "25", "-rc_eq", "\'blurCplx^(1-qComp)\'", "-qcomp", "0.6", "-qdiff", "4", "-async", "1", "-ar", "44100", "-maxrate", "1000k", 
            "-minrate", "0k", "-bufsize", "2M", "-pass", "2", outputFilePath};
    return ffmpegCommandTemplate2b;
  }
}
