package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformLauncher;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class DownloadListener implements SelectionListener {

    final String downloadUrl;
    final String productName;
    final KindlePlatformDialog dialog;

    DownloadListener(KindlePlatformDialog dialog, String downloadUrl, String productName) {

        this.dialog = dialog;
        this.downloadUrl = downloadUrl;
        this.productName = productName;
    }

    /**
     * Widget was double clicked on. Does Nothing. Simply returns.
     *
     * @param e SelectionEvent
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        // This method does nothing
    }
    /**
     * Closes the dialog and runs the platform command that opens the download URL.
     *
     * @param e SelectionEvent
     */
    public void widgetSelected(SelectionEvent e) {

        //close the dialog
        dialog.close();

        //commandLine
        List commandLine = PlatformLauncher.getPlatform().openURLCommand(downloadUrl);
        //Create a process runner instance.
        ProcessRunner2 runner = new ProcessRunner2(commandLine, false);
        Process p = null;
        try {
            //start the command.
            p = runner.start();
            //wait for the command to finish
            p.waitFor();

            //Log the information about download being initiated
            Dialogs.LOG.log(Level.INFO, "Downloading " + productName +  "from " + downloadUrl);
        } catch (IOException ie) {
            Dialogs.LOG.log(Level.WARNING, "Unexpected Error While Executing exec Command", ie);

        } catch (InterruptedException je) {
            Dialogs.LOG.log(Level.WARNING, "Interrupted Exception", je);
        }
        //if the exit code is not success.
        if ((p == null) || (p.exitValue() != 0)) {
            Dialogs.LOG.log(Level.WARNING, "Could not download " + productName + "from " + downloadUrl);
        }
    }
}
