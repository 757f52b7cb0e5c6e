/*
 * Linux platform, where most OS actions are disabled. URL and mail commands throw
 * RuntimeException. Command builders, update info and download values return null, and media or
 * local-reader actions return false. Only the key label, the bar heights and the shell-icon flag
 * carry real values, and the constructor adds nothing to BasePlatform's setup.
 */
package com.amazon.epub.reader.plat.linux;

import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.UpdateInfo;

import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Menu;

public class LinuxPlatform extends BasePlatform {
    public LinuxPlatform(String[] arguments, Properties configProperties) {
        super(arguments, configProperties);
    }

    /**
     * Callers must catch RuntimeException here, because there is no null or empty fallback.
     */
    @Override
    public List<String> openURLCommand(String url) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public List<String> getMailingCommand(String emailId) {
        throw new RuntimeException("this operation is not supported");
    }

    @Override
    public UpdateInfo getPlatformUpdateInfo() {
        // Null means "no update information", the same result MacPlatform gives when loading
        // fails.
        return null;
    }

    @Override
    public boolean isLocalPlatformReaderAvailable() {
        // Always false, so openBookInLocalPlatformReader is not expected to be reached on Linux.
        return false;
    }

    @Override
    public boolean openBookInLocalPlatformReader(String path) {
        return false;
    }

    @Override
    public void setMenuBackGroundColor(Menu mnuView) {
    }

    @Override
    public String getCmdCtrlKey() {
        return "Ctrl";
    }

    @Override
    public int getHeightOfTitleBar() {
        // Fixed layout values used in place of measured bar sizes.
        return 31;
    }

    @Override
    public int getHeightOfMenuBar() {
        return 20;
    }

    @Override
    public boolean needShellIcon() {
        // True here, whereas MacPlatform returns false.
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
    public boolean playMedia(String path) {
        return false;
    }

    @Override
    public boolean playMediaWith(String path) {
        return false;
    }

    @Override
    public List<String> getExecutionStringForMove(String source, String target) {
        // Null rather than an empty list, so callers building processes from these results must
        // check for null.
        return null;
    }

    @Override
    public List<String> getExplorerCommand(String path) {
        return null;
    }

    @Override
    public List<String> getExecutionStringForDelete(String path) {
        return null;
    }
}
