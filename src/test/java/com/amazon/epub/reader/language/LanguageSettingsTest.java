/*
 * Opens the language dialog, moves its combo to the next language and presses the first button,
 * then checks the stored preference and that the dialog is gone. The earlier preference value is
 * put back, or removed when there was none, after the program has ended.
 */
package com.amazon.epub.reader.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.swt.SWTReader;

import java.util.Arrays;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Utilities > Language opens the language dialog; choosing another language and pressing Close
 * stores that language's id as the reader's language preference.
 */
class LanguageSettingsTest {

    @Test
    void theChosenLanguageIsStoredWhenTheDialogCloses() throws Exception {
        Program program = Program.start();
        Preferences prefs = SWTReader.getReaderpreferences();
        // Null when no language was ever stored, which decides below between removing and
        // restoring.
        String before = prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null);
        try {
            program.select(MenuAction.UtilitiesMenu, MenuAction.Language);
            String title = SWTReader.getKprMessages().getString("language_settings");
            // The dialog is looked for among the window's own shells by its localized title.
            Shell dialog = program.waitFor(() -> Arrays.stream(program.window.getShells())
                    .filter(s -> s.getText().equals(title)).findFirst().orElse(null));
            assertNotNull(dialog, "Utilities > Language opened no dialog");
            String chosen = program.on(() -> {
                Combo combo = Program.all(dialog, Combo.class).get(0);
                // Moves to the next entry and wraps: with 3 items, index 2 gives (2+1)%3 = 0, and
                // no selection (-1) gives 0.
                combo.select((combo.getSelectionIndex() + 1) % combo.getItemCount());
                // select alone fires no event, so the listeners are notified as a user's choice
                // would.
                combo.notifyListeners(SWT.Selection, new Event());
                // The expected id is derived from the shown text, first to a language code, then
                // through the id map.
                String id = SWTReader.getLanguageIdMap().get(SWTReader.getLanguageCode(combo.getText())).toString();
                // The first button of the dialog is taken as Close.
                Program.all(dialog, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
                return id;
            });
            assertEquals(chosen, prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null));
            assertTrue(program.on(dialog::isDisposed));
        } finally {
            // closed first, so that no window hears the preference go back
            program.exit();
            if (before == null) {
                prefs.remove(SWTReader.LANGUAGE_PREFERENCE_KEY);
            } else {
                prefs.put(SWTReader.LANGUAGE_PREFERENCE_KEY, before);
            }
            // flush writes the restored value to the backing store before the test ends.
            prefs.flush();
        }
        assertFalse(program.ui.isAlive(), "the program did not end");
    }
}
