package com.amazon.epub.reader.plat;

import com.amazon.epub.reader.compile.ProcessRunner2;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the link target of the release notes link with the platform's URL command.
 */
class ReleaseNotesListener extends SelectionAdapter {

    /**
     * dialog object.
     */
    final UpdateDialog dialog;

    /**
     * constructor.
     *
     * @param dialog
     *            UpdateDialog object
     */
    ReleaseNotesListener(final UpdateDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Released when user clicks on "Release Notes" link in update available shell.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetSelected(final SelectionEvent event) {
        // event.text carries the href of the clicked anchor, which is the URL built by
        // getReleaseNotesUrl.
        final List<String> cmd = PlatformLauncher.getPlatform().openURLCommand(event.text);
        final ProcessRunner2 runner = new ProcessRunner2(cmd, false);
        try {
            // Launch failures are only logged, and the dialog stays open.
            runner.start();
        } catch (final IOException e) {
            // we don't need to show error
            PlatformApplication.LOG.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        }
    }

}
