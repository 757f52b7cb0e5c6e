package com.amazon.epub.reader.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.swt.SWTReader;

import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Utilities > Language opens the language dialog; choosing another language and pressing Close
 * stores that language's id as the reader's language preference.
 */
class LanguageSettingsTest {

    @Test
    void theChosenLanguageIsStoredWhenTheDialogCloses() throws Exception {
        Thread ui = new Thread(() -> Main.main(new String[0]), "ui");
        ui.setDaemon(true);
        ui.start();

        Display display = null;
        Shell[] window = new Shell[1];
        for (int i = 0; i < 300 && window[0] == null && ui.isAlive(); i++) {
            Thread.sleep(200);
            display = Display.findDisplay(ui);
            if (display != null) {
                Display d = display;
                d.syncExec(() -> {
                    for (Shell shell : d.getShells()) {
                        if (shell.isVisible() && shell.getMenuBar() != null) {
                            window[0] = shell;
                        }
                    }
                });
            }
        }
        assertNotNull(window[0], "no window with a menu bar");

        Preferences prefs = SWTReader.getReaderpreferences();
        String before = prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null);
        String[] chosen = new String[1];
        Shell[] dialog = new Shell[1];
        Display d = display;
        try {
            d.syncExec(() -> {
                for (MenuItem menu : window[0].getMenuBar().getItems()) {
                    if (menu.getText().equals(MenuAction.UtilitiesMenu.toMenuString())) {
                        for (MenuItem item : menu.getMenu().getItems()) {
                            if (item.getText().equals(MenuAction.Language.toMenuString())) {
                                item.notifyListeners(SWT.Selection, new Event());
                            }
                        }
                    }
                }
                for (Shell shell : window[0].getShells()) {
                    if (shell.getText().equals(SWTReader.getKprMessages().getString("language_settings"))) {
                        dialog[0] = shell;
                    }
                }
                if (dialog[0] == null) {
                    return;
                }
                Combo combo = null;
                Button close = null;
                for (Control control : dialog[0].getChildren()) {
                    if (control instanceof Combo) {
                        combo = (Combo) control;
                    } else if (control instanceof Button) {
                        close = (Button) control;
                    }
                }
                combo.select((combo.getSelectionIndex() + 1) % combo.getItemCount());
                combo.notifyListeners(SWT.Selection, new Event());
                chosen[0] = SWTReader.getLanguageIdMap().get(SWTReader.getLanguageCode(combo.getText())).toString();
                close.notifyListeners(SWT.Selection, new Event());
            });
            assertNotNull(dialog[0], "Utilities > Language opened no dialog");
            assertEquals(chosen[0], prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null));
            assertTrue(dialog[0].isDisposed());
        } finally {
            // closed first, so that no window hears the preference go back
            d.asyncExec(() -> window[0].close());
            ui.join(30000);
            if (before == null) {
                prefs.remove(SWTReader.LANGUAGE_PREFERENCE_KEY);
            } else {
                prefs.put(SWTReader.LANGUAGE_PREFERENCE_KEY, before);
            }
            prefs.flush();
        }
        assertFalse(ui.isAlive(), "the program did not end");
    }
}
