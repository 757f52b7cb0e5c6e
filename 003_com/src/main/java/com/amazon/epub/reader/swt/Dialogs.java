package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility class which contains all the dialogs used by the SWT preview framework
 *
 */
public abstract class Dialogs {

    /**
     * Shared logger, also used by the dialog listeners in this package.
     */
    public static final Logger LOG =
        Logger.getLogger(Dialogs.class.getName());

    //Platform service api which helps in getting the platform specific data
    private PlatformApplication platform = PlatformLauncher.getPlatform();

    /**
     * Go to location dialog. Used to display a go to location dialog and take
     * user input. The displayed dialog is parented to the specified shell.
     *
     * @param appShell the parent shell
     * @param controller the reader controller
     */
    public static void showGoToLocation(Shell appShell, ReaderViewComposite controller) {
        // Go to Location opens with true and Search with false as the second argument to open.
        new GoToLocationDialog(controller).open(appShell, true);
    }

    /**
     * Search dialog. Used to display a search dialog and take user input. The
     * displayed dialog is parented to the specified shell.
     *
     * @param appShell the parent shell
     * @param controller the reader controller
     */
    public static void showSearchDialog(Shell appShell, ReaderViewComposite controller) {
        new SearchDialog(controller).open(appShell, false);
    }

    /**
     * Shows the given message in a dialog.
     * @param appShell the parent shell
     * @param string the message
     */
    static void showMessage(Shell appShell, String string) {
        // A width of 400 is also the largest MessageDialog lays out; larger values are capped
        // there.
        showMessageWithWidth(appShell, string, 400);
    }

    /**
     * Shows the given message in a dialog with given width.
     * @param appShell the parent shell
     * @param string the message
     * @param dlogWidth the dialog width
     */
    static void showMessageWithWidth(Shell appShell, String string, int dlogWidth) {
        new MessageDialog(appShell, dlogWidth, string).open(appShell, true);
    }

    /**
     * Show a message regarding missing/unavailable NCX file
     * @param appShell the parent shell
     */
    public static void showMissingNcxMessage(Shell appShell) {
        // Builds the message from localized strings, with a blank line after the title.
        showMessage(appShell,
                  SWTReader.getKprMessages().getString("missing_ncx_file") + "\n\n"
                + SWTReader.getKprMessages().getString("book_missing_ncx_file") + " "
                + SWTReader.getKprMessages().getString("ncx_description") + "\n"
                + SWTReader.getKprMessages().getString("how_to_create_ncx"));
    }

    /**
     * Show a message regarding missing TOC.
     * @param appShell the parent shell
     */
    public static void showMissingTocMessage(Shell appShell) {
        showMessage(appShell,
                  SWTReader.getKprMessages().getString("missing_toc") + "\n\n"
                + SWTReader.getKprMessages().getString("book_missing_toc") + "\n"
                + SWTReader.getKprMessages().getString("how_to_create_toc"));
    }

    /**
     * Show a message regarding missing cover image.
     * @param appShell the parent shell
     */
    public static void showMissingCoverMessage(Shell appShell) {
        showMessage(appShell,
                  SWTReader.getKprMessages().getString("missing_cover_image") + "\n\n"
                + SWTReader.getKprMessages().getString("book_missing_cover_image") + "\n"
                + SWTReader.getKprMessages().getString("how_to_include_cover_image"));
    }

    /**
     * Shows the given message in a dialog with a width of 230.
     * @param appShell the parent shell
     * @param string the message
     */
    public static void showNarrowMessage(Shell appShell, String string) {
        showMessageWithWidth(appShell, string, 230);
    }

    /**
     * Prompts the user to download Kindle for Platform Application
     * @param parentShell the Shell for which this dialog is to be parented
     */
    public static void showKindlePlatformPrompt(Shell parentShell) {
        LOG.log(Level.INFO, "Asking the user to download Kindle for Platform");
        new KindlePlatformDialog(parentShell).open(parentShell, true);
    }

    /**
     * Shows an error message dialog
     * @param parent Shell to which the dialog must be parented
     * @param message error message to be displayed to the user
     * @param printName to be used in the message dialog.
     */
    public static void showErrorMessage(Shell parent, String message, String printName) {

        // The print name is placed on the first line, above the message.
        showMessageBox(parent, (printName + "\n" + message), SWT.ICON_ERROR | SWT.OK);
    }

    /**
     * Shows an Info message dialog
     * @param parent Shell to which the dialog must be parented
     * @param message message to be displayed to the user
     * @param printName to be used in the message dialog.
     */
    public static void showInfoMessage(Shell parent, String message, String printName) {

       showMessageBox(parent, (printName + "\n" + message), SWT.ICON_INFORMATION | SWT.OK);
    }

    /**
     * Shows a warning message dialog
     * @param parent Shell to which the dialog must be parented
     * @param message message to be displayed to the user
     * @param printName to be used in the message dialog.
     */
    public static void showWarningMessage(Shell parent, String message, String printName) {

       showMessageBox(parent, (printName + "\n" + message), SWT.ICON_WARNING | SWT.OK);
    }

    private static void showMessageBox (Shell parent, String message, int icon) {

        MessageBox messageBox = new MessageBox(parent, icon);
        // The box takes its title from the parent shell, so parent must not be null.
        messageBox.setText(parent.getText());
        messageBox.setMessage(message);
        messageBox.open();

    }

}
