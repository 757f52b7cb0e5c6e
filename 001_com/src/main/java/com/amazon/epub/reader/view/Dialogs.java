/*
 * Static entry points for the viewer's dialogs. The go-to-location and search dialogs wrap a
 * PreviewPane. Book warnings and open errors go through showMessage into a MessageDialog, whose
 * wrapped text is sized by a width argument. Info and error messages use a native SWT MessageBox.
 * Every public method takes the parent shell, and both message paths copy that shell's title text.
 */
package com.amazon.epub.reader.view;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class Dialogs {

  /**
   * Shared logger, also used by GoListener, InstallListener and SearchListener's callers in this
   * package to record parse failures and download attempts.
   */
  public static final Logger LOGGER = Logger.getLogger(Dialogs.class.getName());

  public static void showGoToLocationDialog(Shell parent, PreviewPane viewer) {
    new GoToLocationDialog(viewer).show(parent, true);
  }

  public static void showSearchDialog(Shell parent, PreviewPane viewer) {
    // The go-to dialog above and the message dialogs pass true as the second show argument; the
    // search dialog passes false.
    new SearchDialog(viewer).show(parent, false);
  }

  /*
   * Displays the given message in a modal dialog with a width of 400.
   */

  static void showMessage(Shell parent, String message) {
    showMessage(parent, message, 400);
  }

  /**
   * MessageDialog caps the width at 400, so any larger value behaves the same as the
   * single-argument overload.
   */
  static void showMessage(Shell parent, String message, int width) {
    new MessageDialog(parent, width, message).show(parent, true);
  }


  /*
   * Shows a warning message if the NCX file is missing from the book
   */

  public static void showMissingNcxWarning(Shell parent) {
    // The NCX, table-of-contents and cover warnings all use showMessage's default width of 400.
    showMessage(parent, "Missing NCX file" +
        "\n\n" +
        "Your book is currently missing a NCX file, which defines the sequence and organization of your book. " +
        "The NCX file allows readers to skip between chapters or sections of a Kindle book. " +
        "\nPlease refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to create and define a NCX file.");
  }

  public static void showMissingTocWarning(Shell parent) {
    showMessage(parent, "Missing Table of Contents" +
        "\n\n" +
        "Your book is currently missing a Table of Contents, which allows easy navigation in Kindle books.\n" +
        "Please refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to create and define a Table of Contents.");
  }

  public static void showMissingCoverWarning(Shell parent) {
    showMessage(parent, "Missing Cover Image " +
        "\n\n" +
        "Your book is currently missing a cover image, which is an integral part of the Kindle reading experience.\n" +
        "Please refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to include a cover image.");
  }

  public static void showBookOpenError(Shell parent, String appName) {
    // A width of 230 is below the 400 cap, so it is used as given; the leading space is part of
    // the shown text.
    showMessage(parent, " Unable to open current book in " + appName, 230);
  }

  public static void showKindleForPlatformPrompt(Shell parent) {
    Dialogs.LOGGER.log(Level.INFO, "Asking the user to download Kindle for Platform");
    new KindleForPlatformDialog(parent).show(parent, true);
  }

  public static void showInfoMessage(Shell parent, String message, String title) {
    showMessageBox(parent, title + "\n" + message, SWT.ICON_INFORMATION | SWT.OK);
  }

  public static void showErrorMessage(Shell parent, String message, String title) {
    showMessageBox(parent, title + "\n" + message, SWT.ICON_ERROR | SWT.OK);
  }

  /**
   * The box title is taken from the parent shell, so callers' titles become the first message
   * line; for example, title "0 Results" and message "No occurrence of the expression was found"
   * show as two lines under the window's title.
   */
  private static void showMessageBox(Shell parent, String message, int style) {
    MessageBox dialog = new MessageBox(parent, style);
    dialog.setText(parent.getText());
    dialog.setMessage(message);
    dialog.open();
  }
}
