/*
 * Supplies the Linux answers for PlatformApplication: URLs, mail links and files are handed to
 * xdg-open, the restart script is previewer.sh in the working directory, and two-pass ffmpeg
 * command lines are built for video conversion. The local platform reader, media playback, update
 * info and download names are not provided here and report false or null. The constructor takes
 * the default SWT display and sets the DPI base.
 */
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
        // Display.getDefault returns the existing default display or creates one, and SWT makes
        // the thread that creates it the UI thread.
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
        // For example, an emailId of x gives the arguments xdg-open and mailto:x.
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
        // Fixed pixel heights that do not follow the window manager, theme or DPI.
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
        // No extension is appended, so a base name such as ffmpeg stays unchanged.
        return "";
    }

    
    @Override
    public List<String> getExecutionStringForFileRename(File originalFile, File tempFile) {
        // Only file names are passed, so cp resolves both against the working directory of
        // whatever runs the command. -f overwrites the original with the temp file's contents, and
        // the temp file is left in place.
        return Arrays.asList("cp", "-f", tempFile.getName(), originalFile.getName());
    }

    /**
     * The Mac's two passes in the options Debian's ffmpeg knows: -deinterlace becomes the yadif
     * filter; -deblockalpha/-deblockbeta 0 (x264's default), -rc_eq (x264 reads none) and -strict
     * experimental (ffmpeg's AAC encoder no longer is) are left out; the frames are made 4:2:0. ffmpeg
     * reads no keys from its input, and both passes keep their log next to the source video.
     * {@inheritDoc}
     */
    @Override
    public String[] getFfmpegPass1Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath) {
        // Any device string other than the one compared gets 360x240. A null device throws
        // NullPointerException here.
        String size = currentDevice.equals("iPad") ? "720x480" : "360x240";
        // Pass 1 drops audio with -an and writes its video to /dev/null. What it keeps is the
        // stats file under the -passlogfile prefix, here the input path, for pass 2.
        return new String[] { ffmpegAbsoluteFilePath, "-nostdin", "-i", inputFilePath, "-r", "23.98", "-s", size,
                "-aspect", "16:9", "-b", "1200k", "-threads", "0", "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-flags",
                "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51", "-sc_threshold", "40",
                "-i_qfactor", "0.71", "-refs", "1", "-coder", "0", "-subq", "5", "-bt", "100k", "-me_method", "umh",
                "-trellis", "2", "-y", "-f", "mp4", "-vf", "yadif", "-bf", "0", "-g", "250", "-keyint_min", "25",
                "-qcomp", "0.6", "-qdiff", "4", "-an", "-pass", "1", "-passlogfile", inputFilePath, "/dev/null" };
    }
    
    @Override
    public String[] getFfmpegPass2Command(String currentDevice, String ffmpegAbsoluteFilePath, String inputFilePath, String outputFilePath) {
        // Pass 2 must get the same inputFilePath as pass 1, because that path is the -passlogfile
        // prefix under which pass 1 left its stats. This pass adds two-channel AAC at 128000 bit/s
        // and 44100 Hz and writes the MP4 to outputFilePath.
        String size = currentDevice.equals("iPad") ? "720x480" : "360x240";
        return new String[] { ffmpegAbsoluteFilePath, "-nostdin", "-i", inputFilePath, "-r", "23.98", "-s", size,
                "-aspect", "16:9", "-b", "1200k", "-ab", "128000", "-threads", "0", "-vcodec", "libx264", "-pix_fmt",
                "yuv420p", "-flags", "+loop", "-cmp", "+chroma", "-me_range", "16", "-qmin", "10", "-qmax", "51",
                "-sc_threshold", "40", "-i_qfactor", "0.71", "-acodec", "aac", "-ac", "2", "-refs", "1", "-coder", "0",
                "-subq", "6", "-bt", "100k", "-me_method", "umh", "-trellis", "2", "-y", "-f", "mp4", "-vf", "yadif",
                "-bf", "0", "-g", "250", "-keyint_min", "25", "-qcomp", "0.6", "-qdiff", "4", "-async", "1", "-ar",
                "44100", "-maxrate", "1000k", "-minrate", "0k", "-bufsize", "2M", "-pass", "2", "-passlogfile",
                inputFilePath, outputFilePath };
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getNativeReaderUnAvailableString() {
        // Looks the text up in the reader's message bundle under a Linux-specific key.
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
            // System.getenv returns a read-only wrapper. Reading its declared field m by
            // reflection yields the map it wraps rather than that view.
            Field f = m.getClass().getDeclaredField("m"); 
            f.setAccessible( true ); 
            return (Map<String, String>)f.get(m);
        } catch (Exception e) {
            // Any failure, such as a missing field or denied reflective access, gives an empty map
            // instead of an exception.
            return new HashMap<>();
        }
    }
    
    @Override
    public boolean setEnvironmentVariables() {
        // Nothing is set on this platform, and false reports that.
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
