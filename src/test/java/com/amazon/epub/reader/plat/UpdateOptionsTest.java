package com.amazon.epub.reader.plat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.swt.SWTReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help > Update Options and the update prompt that the update check shows, driven in the running
 * program (needs a display, e.g. under xvfb-run).
 */
class UpdateOptionsTest {

    static Thread ui;
    static Display display;
    static Shell main;

    @BeforeAll
    static void start() throws Exception {
        ui = new Thread(() -> Main.main(new String[0]), "ui");
        ui.setDaemon(true);
        ui.start();
        main = waitFor(() -> {
            for (Shell s : display.getShells()) {
                if (s.isVisible() && s.getMenuBar() != null) {
                    return s;
                }
            }
            return null;
        });
        assertNotNull(main, "no main window");
    }

    @AfterAll
    static void exit() throws Exception {
        display.asyncExec(() -> main.close());
        ui.join(30000);
    }

    @Test
    void updateOptionsSavesTheInformOnlyChoiceOnOk() throws Exception {
        boolean saved = AutoUpdater.preferences.getBoolean("UPDATEOPTIONDIALOG", true);
        AutoUpdater.preferences.putBoolean("UPDATEOPTIONDIALOG", true);
        try {
            display.asyncExec(() -> helpItem(MenuAction.HelpUpdateOptions).notifyListeners(SWT.Selection, new Event()));
            Shell dialog = waitForShell(SWTReader.getKprMessages().getString("Help_Update_Options"));
            assertNotNull(dialog, "Help > Update Options opened no dialog");
            display.syncExec(() -> {
                Button inform = button(dialog, SWTReader.getKprMessages().getString("update_available_inform"));
                button(dialog, SWTReader.getKprMessages().getString("update_available_download")).setSelection(false);
                inform.setSelection(true);
                inform.notifyListeners(SWT.Selection, new Event());
                button(dialog, SWTReader.getKprMessages().getString("ok")).notifyListeners(SWT.Selection, new Event());
            });
            assertTrue(waitFor(() -> dialog.isDisposed() ? dialog : null) != null, "OK did not close the dialog");
            assertFalse(AutoUpdater.preferences.getBoolean("UPDATEOPTIONDIALOG", true));
        } finally {
            AutoUpdater.preferences.putBoolean("UPDATEOPTIONDIALOG", saved);
        }
    }

    @Test
    void theUpdatePromptDeclinesTheDownloadOnNo() throws Exception {
        boolean input = AutoUpdater.userInputForCanDownload, show = AutoUpdater.showAutoUpdate;
        AutoUpdater.userInputForCanDownload = true;
        AutoUpdater.showAutoUpdate = true;
        try {
            Thread check = new Thread(() -> PlatformLauncher.getPlatform().showUpdateMessage("Version 3.0 is out.", 3.0));
            check.start();
            Shell dialog = waitForShell(SWTReader.getKprMessages().getString("download_update"));
            assertNotNull(dialog, "no update prompt");
            display.syncExec(() -> button(dialog, SWTReader.getKprMessages().getString("no"))
                    .notifyListeners(SWT.Selection, new Event()));
            check.join(10000);
            assertFalse(check.isAlive(), "the update check still waits for the prompt");
            assertFalse(AutoUpdater.userInputForCanDownload);
            assertFalse(AutoUpdater.showAutoUpdate);
        } finally {
            AutoUpdater.userInputForCanDownload = input;
            AutoUpdater.showAutoUpdate = show;
        }
    }

    static MenuItem helpItem(MenuAction action) {
        MenuItem[] bar = main.getMenuBar().getItems();
        for (MenuItem item : bar[bar.length - 1].getMenu().getItems()) {
            if (item.getText().equals(action.toMenuString())) {
                return item;
            }
        }
        return null;
    }

    static Button button(Shell shell, String text) {
        for (Control c : shell.getChildren()) {
            if (c instanceof Button && ((Button) c).getText().equals(text)) {
                return (Button) c;
            }
        }
        return null;
    }

    static Shell waitForShell(String title) throws Exception {
        return waitFor(() -> {
            for (Shell s : display.getShells()) {
                for (Shell d : s.getShells()) {
                    if (!d.isDisposed() && d.isVisible() && title.equals(d.getText())) {
                        return d;
                    }
                }
            }
            return null;
        });
    }

    interface Probe<T> {
        T get();
    }

    static <T> T waitFor(Probe<T> probe) throws Exception {
        Object[] found = new Object[1];
        for (int i = 0; i < 300 && found[0] == null; i++) {
            Thread.sleep(100);
            if (display == null) {
                display = Display.findDisplay(ui);
            }
            if (display != null && !display.isDisposed()) {
                display.syncExec(() -> found[0] = probe.get());
            }
        }
        @SuppressWarnings("unchecked")
        T t = (T) found[0];
        return t;
    }
}
