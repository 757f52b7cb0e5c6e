package com.amazon.epub.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The program starts through Main (needs a display, e.g. under xvfb-run): its window shows the
 * menu bar, and File > Exit closes the window and ends the program.
 */
class StartTest {

    @Test
    void startsWithItsMenuBarAndExitsFromTheFileMenu() throws Exception {
        Thread ui = new Thread(() -> Main.main(new String[0]), "ui");
        ui.setDaemon(true);
        ui.start();

        Display display = null;
        Menu[] bar = new Menu[1];
        for (int i = 0; i < 300 && bar[0] == null && ui.isAlive(); i++) {
            Thread.sleep(200);
            display = Display.findDisplay(ui);
            if (display != null) {
                Display d = display;
                d.syncExec(() -> {
                    for (Shell shell : d.getShells()) {
                        if (shell.isVisible() && shell.getMenuBar() != null) {
                            bar[0] = shell.getMenuBar();
                        }
                    }
                });
            }
        }
        assertNotNull(bar[0], "no window with a menu bar");

        List<String> titles = new ArrayList<String>();
        MenuItem[] exit = new MenuItem[1];
        display.syncExec(() -> {
            for (MenuItem item : bar[0].getItems()) {
                titles.add(item.getText().replace("&", ""));
            }
            for (MenuItem item : bar[0].getItem(0).getMenu().getItems()) {
                if (item.getText().equals(MenuAction.Exit.toMenuString())) {
                    exit[0] = item;
                }
            }
        });
        assertEquals(List.of("File", "View", "Go to", "Devices", "Utilities", "Help"), titles);
        assertNotNull(exit[0], "File menu has no Exit");

        display.asyncExec(() -> exit[0].notifyListeners(SWT.Selection, new Event()));
        ui.join(30000);
        assertFalse(ui.isAlive(), "the program did not end");
        assertTrue(display.isDisposed());
    }
}
