/*
 * Supplies Linux answers to the PlatformPreviewer queries, mostly fixed values or features
 * reported as absent. Key names, font size and bar heights are constants. URL and mail commands
 * throw. Update info, local reader, media playback, explorer, rename and ffmpeg queries answer
 * with null or false. Apart from the constructor's scale setup, only getEnvironmentVariables
 * computes anything.
 */
package com.amazon.epub.reader.plat.linux;

import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.UpdateInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.widgets.Menu;

public class LinuxPlatform extends PlatformPreviewer{

    public LinuxPlatform(String[] args, Properties props) {
        super(args, props);

        // Sets the DPI scale base to 72, the same value MacPlatform uses.
        DpiScale.init(72);
    }

    /**
     * Callers must not ask for URL or mail commands on this platform. Both throw an unchecked
     * exception instead of returning null.
     */
    public List<String> openURLCommand(String url) {
        throw new RuntimeException("Operation not supported");
    }

    public List<String> getMailingCommand(String mailId) {
        throw new RuntimeException("this operation is not supported");
    }

    /**
     * Null here means no platform update information is available.
     */
    public UpdateInfo getPlatformUpdateInfo() {
        return null;
    }

    /**
     * No local reader is reported, and opening a book in one always answers false.
     */
    public boolean isLocalPlatformReaderAvailable() {
        return false;
    }

    public boolean openBookInLocalPlatformReader(String file) {
        return false;
    }

    public void setMenuBackGroundColor(Menu menu) {
    }

    public String getCmdCtrlKey() {
        return "Ctrl";
    }

    /**
     * Fixed pixel heights for the title bar and menu bar, not values measured from the window
     * system.
     */
    public int getHeightOfTitleBar() {
        return 31;
    }

    public int getHeightOfMenuBar() {
        return 20;
    }

    public boolean needShellIcon() {
        return true;
    }

    public String getDownloadUrlForKindleForPlatform() {
        return null;
    }

    public String getKindleForPlatformString() {
        return null;
    }

    public boolean playMedia(String path) {
        return false;
    }

    public boolean playMediaWith(String path) {
        return false;
    }

    /**
     * Explorer, rename and ffmpeg queries all return null on this platform.
     */
    public List<String> getExplorerCommand(String rootFolderPath) {
        return null;
    }

    public String getExeFileName() {
        return null;
    }

    public String getDownloadExeFileName() {
        return null;
    }

    public List<String> getExecutionStringForRename() {
        return null;
    }

    public String getFfmpegFileExtension() {
        return null;
    }

    public List<String> getExecutionStringForFileRename(File partitionedFile,
            File tmpMoveFile) {
        return null;
    }
    
    public String[] getFfmpegPass1Command(String coverType,String ffmpegPath,
                    String fname) {
        return null;
    }

	public String[] getFfmpegPass2Command(String coverType,String ffmpegPath,
                    String fname, String movieFile) {
        return null;
    }

	public String getNativeReaderUnAvailableString() {
		return null;
	}
    
	public String getBookNotOpeningInNativeReaderString() {
		return null;
	}

    public int getTextFontSize() {
        return 12;
    }
    
    /**
     * Reads field "m" through reflection to reach the map behind the read-only view that
     * System.getenv returns. If any step fails, an empty HashMap comes back instead. That map is
     * unconnected to the process environment, so changes made to it have no effect there.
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

    /**
     * No environment changes are made here, unlike the Mac version.
     */
    public boolean setEnvironmentVariables() {
        return false;
    }

    public boolean isForcedThreadDownloading() {
        return false;
    }

    /**
     * Download status is always false here: no update download is tracked on this platform.
     */
    public boolean isAutoUpdateStartedDownloading() {
        return false;
    }

    /**
     * Empty string, not null, for the process id.
     */
    public String getJavaProcId() {
        return "";
    }

}
