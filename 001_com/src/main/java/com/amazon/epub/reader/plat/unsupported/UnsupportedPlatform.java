/*
 * Stands in for platforms with no native integration. The constructor only sets the display scale.
 * The URL and mail commands throw RuntimeException, and the reader, playback and update checks
 * return false or null. Every command builder, file name and ffmpeg template returns null, so
 * callers must check for null before running anything. Only the UI metrics give real values: Ctrl
 * as modifier, 31 and 20 for bar heights, and a shell icon.
 */
package com.amazon.epub.reader.plat.unsupported;

import com.amazon.epub.reader.conversion.DisplayScale;
import com.amazon.epub.reader.plat.PlatformBase;
import com.amazon.epub.reader.plat.UpdateInfo;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Menu;

public class UnsupportedPlatform extends PlatformBase {

  /**
   * Instantiate a new Unsupported Platform
   * 
   * @param parameters
   *          command line arguments
   */
  public UnsupportedPlatform(String[] parameters, Properties properties) {
    super(parameters, properties);
    // No Display is created here, unlike the macOS platform, and no application menu is hooked.
    DisplayScale.initialize(72);
  }

  @Override
  public List<String> openURLCommand(String url) {
    // The exception is unchecked, so callers that do not catch it are aborted.
    throw new RuntimeException("Operation not supported");
  }

  public List<String> getMailingCommand(String email) {
    throw new RuntimeException("this operation is not supported");
  }

  @Override
  public UpdateInfo getPlatformUpdateInfo() {
    // Null is the same result the macOS version gives when no update properties load.
    return null;
  }

  @Override
  public boolean isLocalPlatformReaderAvailable() {
    // With this false, a caller that checks first never reaches openBookInLocalPlatformReader.
    return false;
  }

  @Override
  public boolean openBookInLocalPlatformReader(String name) {
    return false;
  }

  /**
   * A no-op, leaving menu colours at the toolkit default.
   */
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

  /**
   * Both playback methods report failure without starting any process.
   */
  public boolean playMedia(String mediaFile) {
    return false;
  }

  public boolean playMediaWith(String mediaFile) {
    return false;
  }

  @Override
  public List<String> getExecutionStringForMove( String fromFile, String toFile) {
    // Null, not an empty list, so running the result needs a null check first.
    return null;
  }

  @Override
  public List<String> getExplorerCommand(String filename) {
    return null;
  }

  @Override
  public List<String> getExecutionStringForDelete(String path) {
    return null;
  }

  @Override
  public String getExeFileName() {
    return null;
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
  public List<String> getExecutionStringForFileRename(File toFile, File fromFile) {
    return null;
  }

  @Override
  public String[] getFfmpegPass1Command(String deviceType, String ffmpegPath, String inputFile) {
    return null;
  }

  @Override
  public String[] getFfmpegPass2Command(String deviceType, String ffmpegPath, String inputFile, String outputFile) {
    return null;
  }
}
