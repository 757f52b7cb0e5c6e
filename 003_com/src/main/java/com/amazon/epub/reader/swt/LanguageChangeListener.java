/*
 * Relabels the search dialog after the application's language changes. It is registered on the
 * dialog shell for SWT.Selection events; each event logs and prints the dialog's stored locale
 * beside SWTReader's current one. Only when they differ does it reload the shell title and all
 * four button labels from the message bundle, resize the shell, and store the current locale on
 * the dialog, so a repeated event with no further change does nothing.
 */
package com.amazon.epub.reader.swt;

import java.util.logging.Level;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

class LanguageChangeListener implements Listener {

    /**
     * The shell and buttons are held so their text can be replaced in place, without rebuilding
     * the dialog.
     */
    final Shell shell;
    final Button forwardButton;
    final Button backwardButton;
    final Button searchListButton;
    final Button searchButton;
    final SearchDialog dialog;

    LanguageChangeListener(SearchDialog dialog, Shell shell, Button forwardButton, Button backwardButton, Button searchListButton, Button searchButton) {
        this.dialog = dialog;
        this.shell = shell;
        this.forwardButton = forwardButton;
        this.backwardButton = backwardButton;
        this.searchListButton = searchListButton;
        this.searchButton = searchButton;
    }

    /*
     *  (@inheritDoc)
     */
    public void handleEvent (Event event) {

        Dialogs.LOG.log(Level.INFO, "Language settings has changed. " +
        "Previous Language : " + dialog.getLocale().getLanguage() + "Current Language : "
        + SWTReader.getCurrentLocale().getLanguage());
        System.out.println("Language settings has changed. " +
        "Previous Language : " + dialog.getLocale().getLanguage() + "Current Language : "
                + SWTReader.getCurrentLocale().getLanguage());

        // Locale equality compares language, country and variant, so a change of country alone
        // also triggers relabeling.
        if (!SWTReader.getCurrentLocale().equals(dialog.getLocale())) {
            //update the language
            shell.setText(SWTReader.getKprMessages().getString("search"));
            forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
            backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
            searchListButton.setText(SWTReader.getKprMessages().getString("search_list"));
            searchButton.setText(SWTReader.getKprMessages().getString("search"));
            // pack recomputes the shell size for the new label lengths before layout repositions
            // the children within it.
            shell.pack();
            shell.layout();
            //update the locale
            dialog.setLocale(SWTReader.getCurrentLocale());
        }
    }
}
