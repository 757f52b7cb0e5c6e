/*
 * Supplies the Windows side of the platform layer, mostly by building command lines that callers
 * run: cmd /C with copy, del and start, rundll32 URL and Open With handlers, explorer, and
 * two-pass ffmpeg encoding. Other methods return fixed sizes and names, or read update versions
 * and URLs from properties. isLocalPlatformReaderAvailable queries the registry and stores the
 * install directory in mazamaInstallDir. openBookInLocalPlatformReader reads that field, so it
 * returns false until a lookup has succeeded. The constructor creates the SWT Display and sets
 * DisplayScale to 96 DPI.
 */
package com.amazon.epub.reader.plat.win;

import com.amazon.epub.reader.conversion.CapturedProcess;
import com.amazon.epub.reader.conversion.DisplayScale;
import com.amazon.epub.reader.plat.PlatformBase;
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
 * PlatformWindows defines Platform specific details for Windows platform
 */
public class PlatformWindows extends PlatformBase 
{ 	
	/**
	 * Logger named after the runtime class; only setMenuBackGroundColor logs through it.
	 */
	private final Logger Log = Logger.getLogger(getClass().getName()); 
	/**
	 * Null until isLocalPlatformReaderAvailable finds an InstallDir value; each call to that
	 * method overwrites it, including back to null.
	 */
	private String mazamaInstallDir;
	/**
	 * initializes the display variable
	 * and initializes the DisplayScale value
	 */	
	public PlatformWindows (final String[] argsToPass, Properties configProps)
	{
		super(argsToPass, configProps);
		// An SWT Display belongs to the thread that creates it, so this object must be built on
		// the thread that will run the UI.
		iDisplay = new Display();
		mazamaInstallDir = null;
		DisplayScale.initialize(96); //DPI for Windows
	}
	@Override
	public List<String> getMailingCommand(String to) 
	{
		// Spaces are already written as %20 because the whole mailto URL goes to the handler as
		// one argument. The double literal is appended as its decimal text, so the subject ends in
		// %201.61.
		final String Subject = "Kindle%20Previewer%20" + 1.61;
		final String fullMailTo 
			= "mailto:" + to.trim() + "?subject=" + Subject;
		final String encoded = fullMailTo;
		// rundll32 url.dll,FileProtocolHandler passes the URL to whatever handler Windows has
		// registered for its scheme, here the default mail client.
		return Arrays.asList("rundll32",
				"url.dll,FileProtocolHandler", encoded);
	}

	@Override
	public List<String> openURLCommand(String urlToOpen) 
	{
		return Arrays.asList("rundll32", "url.dll,FileProtocolHandler", urlToOpen);
	}

	@Override
	public UpdateInfo getPlatformUpdateInfo() 
	{
		final Properties props = loadUpdateProperties();
		// Callers get null rather than an UpdateInfo when no update properties could be loaded.
		if (props == null) { return null;}
		
		final Double min = converToDouble(
				props.getProperty("Windows_MinUpdateVersion"));
		final Double lat = converToDouble(
				props.getProperty("Windows_LatestUpdateVersion"));
		final Double exe = converToDouble(
				props.getProperty("Windows_ExeUpdateVersion"));
		final String minURL = 
			props.getProperty("Windows_MinUpdateUrl");
		final String latestURL = 
			props.getProperty("Windows_LatestUpdateUrl");
		final String exeURL = 
			props.getProperty("Windows_ExeUpdateUrl");
		
		// Any version for which converToDouble yields null is passed as -1.0. URLs are passed as
		// read and are null when their key is absent.
		return new UpdateInfo( 
				min == null ? -1.0 : min,
				lat == null ? -1.0 : lat,
				exe == null ? -1.0 : exe,
				minURL,
				latestURL,
				exeURL);
	}
	/**
	 * Checks Mazama's presence on this Windows platform. Currently
	 * we read it from the Windows registry.
	 */
	@Override
	public boolean isLocalPlatformReaderAvailable() 
	{
		//first check in the current user, then check in in local machine.
		mazamaInstallDir = readRegistry(getMazamaRegistryKeyInCurrentUser(), "InstallDir");
		// The local-machine key is queried only when the current-user query returned null, so a
		// per-user install takes precedence.
		mazamaInstallDir = (mazamaInstallDir == null) ?  
				readRegistry( getMazamaRegistryKeyInLocalMachine(), "InstallDir") : mazamaInstallDir;
		return mazamaInstallDir != null;
	}
	/*Registry key in the current user where Mazama stores the Install directory*/
	private String getMazamaRegistryKeyInCurrentUser() 
	{		
		return "HKCU\\Software\\Amazon\\KindleForPC";
	}
	/*Registry key in the local machine where Mazama stores the Install directory*/	
	private String getMazamaRegistryKeyInLocalMachine() 
	{
		return "HKLM\\Software\\Amazon\\KindleForPC";
	}
	/**
	 * this function uses reg command in windows to get values of registry
	 * @param keyValue is the Location of registry
	 * @param value is the Value part whose value we want to read
	 * @return the value in the Key specified as argument, or null if it could not be read
	 */	
	private String readRegistry( String keyValue, String value)
	{
		String result = null;
		try {
			
			// For the current-user key this gives: reg query "HKCU\Software\Amazon\KindleForPC" /v
			// InstallDir.
			final String windowsCommand = "reg query \"" + keyValue + "\" /v " + value;
			
			final List<String> commmand = Arrays.asList(
					"cmd", "/c", windowsCommand);
			final CapturedProcess cap = new CapturedProcess(commmand, true);
			// Waiting for the process to exit first means getOutput is read after reg has written
			// all its output.
			cap.start().waitFor();
			result = cap.getOutput();		
			
			// Output with no REG_SZ marker, such as an error text for a missing key or a value of
			// another type, is treated as not found.
			if ( !result.contains("REG_SZ") )
			{
				return null;
			}
			String parts[] = result.split("REG_SZ");				
			// The data follows the last type marker. A line "InstallDir    REG_SZ    C:\Dir"
			// splits into two pieces, and trimming the last one gives "C:\Dir".
			result = parts[parts.length-1].trim();
		}
		catch (Exception e)
		{
			// Any failure, including an error from the process, also returns null, so callers
			// cannot tell it apart from a missing key.
			LOG.log(Level.WARNING," Exception while reading registry ", e );
			return null;
		}		
		return result;		
	}
	/**
	 * Opens the book in Mazama with the specified format in Windows if possible
	 */
	@Override
	public boolean openBookInLocalPlatformReader(String inputFileName) 
	{
		if ( mazamaInstallDir == null )
		{
			return false;
		}
		try
		{		
			String mazamaExe = mazamaInstallDir+"\\"+"Kindle.exe";
			File mazamaExeFile;	
			mazamaExeFile = new File(mazamaExe);

			// The second executable name is used whenever the first file is absent, without
			// checking that it exists.
			if(!mazamaExeFile.exists())
			{
				mazamaExe = mazamaInstallDir+"\\"+"KindleForPC.exe";
			}		
			final String cmd = mazamaExe + " " + inputFileName;
			LOG.info("executing command: " + cmd);
			// The array form passes the book path as a single argument, so spaces in either path
			// do not split it. The joined cmd string is only used for logging.
			Runtime.getRuntime().exec(new String[]{mazamaExe, inputFileName});
		}
		catch (IOException ioE)
		{
			// Only IOException is caught here; a launch failure reports false.
			LOG.log(Level.SEVERE, "error while opening Kindle Previewer ", ioE);
			return false;
		}				
		return true;
	}
	@Override
	public String getCmdCtrlKey() 
	{
		return "Ctrl";
	}
	@Override
	public int getHeightOfTitleBar() {
		return 31;
	}
	@Override
	public int getHeightOfMenuBar() 
	{
		return 20;
	}
	/**
	 * Uses the reflection to bypass the private nature of the function setBackground
	 * and modify the color for Windows
	 * 
	 */
	@Override
	public void setMenuBackGroundColor(Menu menuBar) 
	{
		Class menuBarClass = menuBar.getClass();
		try
		{
			// getDeclaredMethod finds only methods declared on the runtime class itself. If it
			// finds none, the exception is logged below and the menu keeps its color.
			Method setBackgroundMethod = menuBarClass.getDeclaredMethod("setBackground",new Class[]{Color.class});
			setBackgroundMethod.setAccessible(true);
			Color color = menuBar.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			setBackgroundMethod.invoke(menuBar,new Object[]{color});	
			// Turns accessibility back off once the call is done.
			setBackgroundMethod.setAccessible(false);
		}
		catch(Exception e)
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
	public String getDownloadUrlForKindleForPlatform() 
	{
		return getconfigProperty("KINDLE_FOR_PC_DOWNLOAD_URL");
	}
	@Override
	public String getKindleForPlatformString() 
	{
		return "Kindle for PC";
	}
	@Override
	public boolean playMedia(String mediaFileName) 
	{
		// Quoting keeps a path with spaces together as one argument for start.
		String audioString = "\""+mediaFileName+"\"";
		final List<String> clientCommand = 
			Arrays.asList("cmd", "/C", "start", "\"\"", audioString);
		final CapturedProcess process = new CapturedProcess(clientCommand, true);	
		try 
		{
			// Only the exit code of cmd is checked. start returns once the file's associated
			// program is launched, not when playback ends.
			if( (process.start().waitFor()) == 0 )
			{
				return true;
			}
			else
			{
				return false;
			}				
		}
		catch(IOException ioE)
		{
			LOG.log(Level.WARNING, "Unexpected Error While trying to play the media file", ioE);
		}
		catch(InterruptedException inE)
		{
			LOG.log(Level.WARNING, "Interrupted Exception", inE);
		}
		return false;		
	}
	@Override
	public boolean playMediaWith(String mediaFileName) 
	{		
		File mediaFile = new File(mediaFileName);
		// shell32,OpenAs_RunDLL shows the Windows Open With dialog for the absolute path, letting
		// the user choose the player.
		String[] commandToRun = new String[]{"cmd", "/C", "start", "\"\"", "rundll32",
				"shell32,OpenAs_RunDLL", "\"" + mediaFile.getAbsolutePath() + "\""};			
	    Process process;
		try 
		{			
			process = Runtime.getRuntime().exec(commandToRun);		
			// A nonzero exit code falls through to return false.
			if ((process.waitFor()) == 0)
			{
				return true;
			}
		} 
		catch (IOException ioE) 
		{
			LOG.log(Level.WARNING," Exception while trying to play the multimedia in openwith mode", ioE );
		}
		catch(InterruptedException inE)
		{
			LOG.log(Level.WARNING," Exception while trying to play the multimedia in openwith mode", inE );
		}		
		return false;
	}
	@Override
	public List<String> getExecutionStringForMove(String from, String to) {
		StringBuilder executionString = new StringBuilder();
		// /Y overwrites an existing target without prompting; this command does not remove the
		// source file.
		executionString.append("copy ");
		executionString.append("/Y ");
		executionString.append("\"");
		executionString.append(from);
		executionString.append("\"");
		executionString.append(" ");
		executionString.append("\"");
		executionString.append(to);
		executionString.append("\"");
		// The whole copy command goes to cmd as the single argument after /C.
		return Arrays.asList(new String[]{"cmd", "/C", executionString.toString()});
	}
	@Override
	public List<String> getExplorerCommand(String directoryPath) 
	{		
		return Arrays.asList(new String[]{"explorer", "\"" + directoryPath + "\""});
	}
	@Override
	public List<String> getExecutionStringForDelete(String fileName) 
	{		
		StringBuilder executionString = new StringBuilder();
		executionString.append("del ");
		// /F also deletes files marked read-only.
		executionString.append("/F ");
		// quotes keep the file name together as one argument
		executionString.append("\"");
		executionString.append(fileName);
		executionString.append("\"");
		return Arrays.asList(new String[]{"cmd", "/C", executionString.toString()});
	}
	@Override
	public String getExeFileName() {
		// This relative path resolves against the process working directory.
		return "./KindlePreviewer.exe";
	}
	@Override
	public String getDownloadExeFileName() 
	{
		return "./KindlePreviewer.exe";
	}
	@Override
	public  List<String> getExecutionStringForRename()
	{
		System.getProperty("os.name").toLowerCase();
		// The download goes to the exe name plus "_tmp". Only base names go into the command, so
		// "./KindlePreviewer.exe_tmp" becomes "KindlePreviewer.exe_tmp", relative to cmd's working
		// directory.
		final File exeDownloadFile = new File(getDownloadExeFileName()+"_tmp");
		final File exeFile = new File(getExeFileName());
		final String command =new String("copy /Y "+exeDownloadFile.getName()+" "+exeFile.getName());
		return Arrays.asList(new String[]{"cmd", "/C", command});
	}
	@Override
	public String getFfmpegFileExtension() {
		return ".exe";
	}
	@Override
	public String[] getFfmpegPass1Command(String format, String ffmpegPath, String bookPath) 
	{
		String size = null;
		// The match is exact and case-sensitive, so any other format string gets 360x240. A null
		// format throws NullPointerException.
		if(format.equals("iPad"))
		{
			size = "720x480";
		}
		else
		{
			size = "360x240";
		}
		// Pass 1 drops audio with -an, writes its video output to the Windows NUL device, and,
		// through -pass 1, leaves rate statistics for pass 2.
		String[] ffmpegcmd = {
				ffmpegPath,
				"-i", bookPath,
				"-r", String.valueOf(23.98),
				"-s", size,
				"-aspect", "16:9",
				"-b", "1200k",
				"-threads", "0",
				"-vcodec", "libx264",
				"-flags", "+loop",
				"-cmp", "+chroma",
				"-me_range", "16",
				"-qmin", "10",
				"-qmax", "51",
				"-sc_threshold", "40",
				"-i_qfactor", "0.71",
				"-refs", "1",
				"-coder", "0",
				"-subq", "5",
				"-bt", "100k",
				"-me_method", "umh",
				"-trellis", "2",
				"-y",
				"-f", "mp4",
				"-deinterlace",
				"-bf", "0",
				"-g", "250",
				"-keyint_min", "25",
				// rc_eq value in quotes for windows
				"-rc_eq", "'blurCplx^(1-qComp)'",
				"-qcomp", "0.6",
				"-qdiff", "4",
				"-an",
				"-pass", "1",
				"NUL"
		};		
		return ffmpegcmd;
	}
	@Override
	public String[] getFfmpegPass2Command(String format, String ffmpegPath, String bookPath, String outputBookPath) 
	{
		String size = null;
		if(format.equals("iPad"))
		{
			size = "720x480";
		}
		else
		{
			size = "360x240";
		}
		// Pass 2 must run after pass 1 with the same input and working directory, because it reads
		// pass 1's statistics. It adds stereo AAC audio at 44100 Hz and writes the MP4 to
		// outputBookPath.
		String[] ffmpegcmd = {
				ffmpegPath,
				"-i", bookPath,
				"-r", String.valueOf(23.98),
				"-s", size,
				"-aspect", "16:9",
				"-b", "1200k",
				"-ab", "128000", 
				"-threads", "0",
				"-vcodec", "libx264",
				"-flags", "+loop",
				"-cmp", "+chroma",
				"-me_range", "16",
				"-qmin", "10",
				"-qmax", "51",
				"-sc_threshold", "40",
				"-i_qfactor", "0.71",
				"-deblockalpha", "0",
				"-deblockbeta", "0",
				"-strict", "experimental",
				"-acodec", "aac",
				"-ac", "2",
				"-refs", "1",
				"-coder", "0",
				"-subq", "6",
				"-bt", "100k",
				"-me_method", "umh",
				"-trellis", "2",
				"-y",
				"-f", "mp4",
				"-deinterlace",
				"-bf", "0",
				"-g", "250",
				"-keyint_min", "25",
				// rc_eq value in quotes for windows
				"-rc_eq", "'blurCplx^(1-qComp)'",
				"-qcomp", "0.6",
				"-qdiff", "4",
				"-async", "1",
				"-ar", "44100",
				"-maxrate", "1000k",
				"-minrate", "0k",
				"-bufsize", "2M",
				"-pass", "2",
				outputBookPath
		};		
		return ffmpegcmd;
	}
	@Override
  public List<String> getExecutionStringForFileRename(File toFile, File fromFile) {
    System.getProperty("os.name").toLowerCase();
    File from = fromFile;
    File to = toFile;

    // Copies fromFile onto toFile using base names only, so both resolve against cmd's working
    // directory. Note that the target comes first in this method's parameter list.
    final String command =new String("copy /Y "+from.getName()+" "+to.getName());
    return Arrays.asList(new String[]{"cmd", "/C", command});
  }
	
}
