package com.amazon.epub.reader.plat.linux;

import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.amazon.epub.reader.swt.SWTReader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class LinuxPlatform extends PlatformApplication {
    
    public LinuxPlatform(String[] args, Properties props) throws UtilityException {
        super(args, props);
        iDisplay = Display.getDefault();
        // The layout (MigLayout) counts 96 DPI as its base on Linux, as on Windows, so the page
        // image is scaled from the same base.
        DpiScale.init(96);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public List<String> openURLCommand(String url) {
        return Arrays.asList("xdg-open", url);
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public List<String> getMailingCommand(String emailId) {
        return Arrays.asList("xdg-open", "mailto:" + emailId);
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo() {
        return null;
    }

    @Override
    public boolean isLocalPlatformReaderAvailable() {
        return false;
    }

    @Override
    public boolean openBookInLocalPlatformReader(String filePath) {
        return false;
    }

    @Override
    public void setMenuBackGroundColor(Menu menu) {
    }

    @Override
    public String getCmdCtrlKey() {
        return "Ctrl";
    }

    @Override
    public int getHeightOfTitleBar() {
        return 31;
    }

    @Override
    public int getHeightOfMenuBar() {
         return 20;
    }

    @Override
    public boolean needShellIcon() {
        return true;
    }
    
    @Override
    public String getDownloadUrlForKindleForPlatform() {
        return null;
    }

    @Override
    public String getKindleForPlatformString() {
        return null;
    }

    @Override
    public boolean playMedia(String filePath) {
        return false;
    }

    @Override
    public boolean playMediaWith(String filePath) {
        return false;
    }

    @Override
    public List<String> getExplorerCommand(String filePath) {
        // the desktop's file manager, through xdg-utils
        return Arrays.asList("xdg-open", filePath);
    }

    
    @Override
    public String getExeFileName() {
        // the script that starts the previewer here with the books it is given
        return new File("previewer.sh").getAbsolutePath();
    }

    
    @Override
    public String getDownloadExeFileName() {
        return null;
    }

    
    @Override
    public List<String> getExecutionStringForRename() {
        return null;
    }

    
    @Override
    public String getFfmpegFileExtension() {
        return null;
    }

    
    @Override
    public List<String> getExecutionStringForFileRename(File downloadFfmpeg, File targetFfmpeg) {
        return Arrays.asList("cp", "-f", targetFfmpeg.getName(), downloadFfmpeg.getName());
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String[] getFfmpegPass1Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath) {
        return null;
    }
    
    @Override
    public String[] getFfmpegPass2Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath, String outputFilePath) {
        return null;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getNativeReaderUnAvailableString() {
        return SWTReader.getKprMessages().getString("native_reader_not_available_linux");
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getBookNotOpeningInNativeReaderString() {
        return null;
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
        return false;
    }
    
    @Override
    public boolean isForcedThreadDownloading() {
        return false;
    }

    @Override
    public boolean isAutoUpdateStartedDownloading() {
        return false;
    }
}
