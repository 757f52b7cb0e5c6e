/*
 * Handles the install button of the prompt dialog: it closes the dialog, then runs the platform's
 * command for opening the download URL and waits for that command to finish. Failures to start the
 * command, interruptions and non-zero exit codes are only logged, and the user sees no message.
 */
package com.amazon.epub.reader.view;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

import com.amazon.epub.reader.conversion.CapturedProcess;
import com.amazon.epub.reader.plat.PlatformLoader;

class InstallListener implements SelectionListener {
  final KindleForPlatformDialog dialog;
  final String downloadUrl;
  final String productName;

  InstallListener(KindleForPlatformDialog dialog, String url, String product) {
    this.dialog = dialog;
    this.downloadUrl = url;
    this.productName = product;
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    // empty definition of selection event
  }

  public void widgetSelected(SelectionEvent e) {
    this.dialog.close();

    List<?> commands = PlatformLoader.getPlatform().openURLCommand(downloadUrl);
    CapturedProcess process = new CapturedProcess(commands, false);

    Process p = null;
    try {
      p = process.start();
      // waitFor blocks the calling thread, here the SWT event thread, until the URL-opening
      // command exits.
      p.waitFor();
      // Logged once the command has exited, whatever its exit code.
      Dialogs.LOGGER.log(Level.INFO, "Downloading " + this.productName + "from " + this.downloadUrl);
    } catch (IOException e1) {
      Dialogs.LOGGER.log(Level.WARNING, "Unexpected Error While Executing exec Command", e1);
    } catch (InterruptedException ie) {
      Dialogs.LOGGER.log(Level.WARNING, "Interrupted Exception", ie);
    }

    // p stays null when start threw IOException, and that case is also logged as a failed
    // download.
    if (p == null || p.exitValue() != 0) {
      Dialogs.LOGGER.log(Level.WARNING, "Could not download " + this.productName + "from " + this.downloadUrl);
    }
  }
}
