/*
 * Builds the modal window that tells the user an update exists and asks whether to download it.
 * UpdateDialogRunner supplies the message and version. buildContent lays out a question label, a
 * release-notes link, and Yes, No and Remind-later buttons. Each button's listener records the
 * answer in AutoUpdater's static flags, and the Yes, No and Remind-later listeners close this
 * dialog on a normal selection. The release-notes link target is chosen by a network check that
 * runs before the link text is set.
 */
package com.amazon.epub.reader.plat;

import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

class UpdateDialog extends ShellDialog {

    /**
     * object of UpdateDialogRunner class.
     */
    final UpdateDialogRunner runner;

    /**
     * constructor.
     *
     * @param runner
     *            object of UpdateDialogRunner class.
     */
    UpdateDialog(final UpdateDialogRunner runner) {
        // Kept so buildContent can read the runner's message and version.
        this.runner = runner;
    }

    /**
     * initializes the content for update available shell.
     *
     * @param shell
     *            parent shell
     */
    @Override
    protected void buildContent(final Shell shell) {
        shell.setText(SWTReader.getKprMessages().getString("download_update"));
        shell.setLayout(new MigLayout("fill"));

        final Label updateLabel = new Label(shell, SWT.NONE);
        // The newline puts the localized download question on its own line beneath the runner's
        // message.
        updateLabel.setText(runner.message + "\n" + SWTReader.getKprMessages().getString("download_update_question"));
        updateLabel.setLayoutData("grow, push, span, wrap 20");

        final Link link = new Link(shell, SWT.NONE);
        // The href becomes the event text that ReleaseNotesListener passes to the platform's
        // open-URL command, so the URL chosen by getReleaseNotesUrl is what gets opened.
        link.setText("<a href=\"" + this.getReleaseNotesUrl(runner.version) + "\">"
                + SWTReader.getKprMessages().getString("release_notes") + "</a>");
        link.setLayoutData("align left,width 150");
        link.addSelectionListener(new ReleaseNotesListener(this));

        final Button yesButton = new Button(shell, SWT.PUSH);
        yesButton.setText(SWTReader.getKprMessages().getString("yes"));
        yesButton.setLayoutData("width 60");
        yesButton.addSelectionListener(new YesListener(this));
        // Yes is the default button, so pressing Enter in the shell accepts the download.
        shell.setDefaultButton(yesButton);

        final Button noButton = new Button(shell, SWT.PUSH);
        noButton.setText(SWTReader.getKprMessages().getString("no"));
        noButton.setLayoutData("width 60");
        noButton.addSelectionListener(new NoListener(this));

        final Button remindme = new Button(shell, SWT.PUSH);
        remindme.setText(SWTReader.getKprMessages().getString("Remaind_Later"));
        remindme.setLayoutData("width 120");
        remindme.addSelectionListener(new RemindLaterListener(this));
    }

    /**
     * sets release note for URL for given version if present otherwise generic url.
     *
     * @param version
     *            version number for which release notes url need to be set
     */
    private String getReleaseNotesUrl(final double version) {
        final String genericUrl =
        SWTReader.getKprMessages().getString("release_notes_url");

        try {
            // The version is a double, so 2.5 gives a name ending in 2.5.txt and a whole version 3
            // gives 3.0.txt.
            final String urlString =
            SWTReader.getKprMessages().getString("release_notes_url_version") + version + ".txt";
            final URLConnection con = new URL(urlString).openConnection();
            // Only an HTTP connection is checked; any other connection type falls through to the
            // generic URL.
            if (con != null && con instanceof HttpURLConnection) {
                final HttpURLConnection httpCon = (HttpURLConnection) con;
                httpCon.connect();
                final int responseCode = httpCon.getResponseCode();
                // Only a 200 response selects the version-specific page; any other code, a
                // malformed URL or an I/O failure returns the generic release notes URL.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    httpCon.disconnect();
                    return urlString;
                }
            }
        } catch (final MalformedURLException e) {
            // we don't need to show error
        } catch (final IOException e) {
            // we don't need to show error
        }
        return genericUrl;
    }

}
