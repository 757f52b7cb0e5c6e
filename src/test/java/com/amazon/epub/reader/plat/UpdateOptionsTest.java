/*
 * Two tests share one program, started once before them and closed after both. Each sets static
 * AutoUpdater state, drives a dialog through Program, and restores the state in finally so the
 * other test and later runs start from the same values. button finds a dialog button by its
 * localized label.
 */
package com.amazon.epub.reader.plat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.swt.SWTReader;


import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help > Update Options and the update prompt that the update check shows, driven in the running
 * program (needs a display, e.g. under xvfb-run).
 */
class UpdateOptionsTest {

    /**
     * Shared by both tests, so each leaves the program with no dialog open.
     */
    static Program program;

    @BeforeAll
    static void start() throws Exception {
        program = Program.start();
    }

    @AfterAll
    static void exit() throws Exception {
        program.exit();
    }

    @Test
    void updateOptionsSavesTheInformOnlyChoiceOnOk() throws Exception {
        boolean saved = AutoUpdater.preferences.getBoolean("UPDATEOPTIONDIALOG", true);
        // Forced to true first, so that a false afterwards can only come from the dialog's OK.
        AutoUpdater.preferences.putBoolean("UPDATEOPTIONDIALOG", true);
        try {
            program.select(MenuAction.HelpMenu, MenuAction.HelpUpdateOptions);
            Shell dialog = program.dialog("Help_Update_Options");
            assertNotNull(dialog, "Help > Update Options opened no dialog");
            program.run(() -> {
                Button inform = button(dialog, "update_available_inform");
                // setSelection on a radio button neither deselects the others nor fires events, so
                // download is cleared by hand and inform's listeners are notified.
                button(dialog, "update_available_download").setSelection(false);
                inform.setSelection(true);
                inform.notifyListeners(SWT.Selection, new Event());
                button(dialog, "ok").notifyListeners(SWT.Selection, new Event());
            });
            // waitFor goes on while the probe gives null, so returning the dialog only once
            // disposed waits for it to close.
            assertTrue(program.waitFor(() -> dialog.isDisposed() ? dialog : null) != null, "OK did not close the dialog");
            assertFalse(AutoUpdater.preferences.getBoolean("UPDATEOPTIONDIALOG", true));
        } finally {
            AutoUpdater.preferences.putBoolean("UPDATEOPTIONDIALOG", saved);
        }
    }

    @Test
    void theUpdatePromptDeclinesTheDownloadOnNo() throws Exception {
        boolean input = AutoUpdater.userDownloadConsent, show = AutoUpdater.showAutoUpdate;
        AutoUpdater.userDownloadConsent = true;
        AutoUpdater.showAutoUpdate = true;
        try {
            // Called off the UI thread because it waits for the prompt's answer; run on the UI
            // thread it could not be answered.
            Thread check = new Thread(() -> PlatformLauncher.getPlatform().showUpdateMessage("Version 3.0 is out.", 3.0));
            check.start();
            Shell dialog = program.dialog("download_update");
            assertNotNull(dialog, "no update prompt");
            program.run(() -> button(dialog, "no").notifyListeners(SWT.Selection, new Event()));
            // Ending within 10 seconds shows that No released the waiting check.
            check.join(10000);
            assertFalse(check.isAlive(), "the update check still waits for the prompt");
            // No clears both flags that were set to true above.
            assertFalse(AutoUpdater.userDownloadConsent);
            assertFalse(AutoUpdater.showAutoUpdate);
        } finally {
            AutoUpdater.userDownloadConsent = input;
            AutoUpdater.showAutoUpdate = show;
        }
    }

    /** The dialog's button whose text is the message of the key. */
    static Button button(Shell dialog, String key) {
        String text = SWTReader.getKprMessages().getString(key);
        // Matches by localized label; null when no button reads that text.
        return Program.all(dialog, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElse(null);
    }
}
