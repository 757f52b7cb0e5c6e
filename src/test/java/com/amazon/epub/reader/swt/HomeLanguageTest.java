package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.amazon.epub.reader.Program;

import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * The language setting of the home page: it shows the language the previewer speaks, and a choice
 * there is stored and refreshes the window, also when another window has closed before.
 */
class HomeLanguageTest {

    @Test
    void theChosenLanguageIsStoredAndTheWindowRefreshesInIt() throws Exception {
        // A program started and exited first, so this one runs after another window has closed.
        Program.start().exit();
        Program program = Program.start();
        Preferences prefs = SWTReader.getReaderpreferences();
        // Kept so the finally block can restore it, or remove the key if it was unset.
        String before = prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null);
        String english = SWTReader.getLanguages().getString("en");
        try {
            Combo combo = program.on(() -> Program.all(program.window, Combo.class).stream()
                    .filter(c -> c.indexOf(english) >= 0).findFirst().get());
            assertEquals(SWTReader.getLanguages().getString(SWTReader.getCurrentLocale().getLanguage()), program.on(combo::getText));
            String chosen = program.on(() -> {
                // English is chosen, or the next item if English is already selected, so the
                // selection always changes and the listener has a new value to store.
                combo.select(combo.indexOf(english) == combo.getSelectionIndex() ? combo.indexOf(english) + 1 : combo.indexOf(english));
                combo.notifyListeners(SWT.Selection, new Event());
                return combo.getText();
            });
            // The stored value is the chosen language's id from the id map, as a string.
            assertEquals(SWTReader.getLanguageIdMap().get(SWTReader.getLanguageCode(chosen)).toString(),
                    prefs.get(SWTReader.LANGUAGE_PREFERENCE_KEY, null));
            // the refresh builds the home page again, its language combo showing the choice
            assertNotNull(program.waitFor(() -> combo.isDisposed() ? Program.all(program.window, Combo.class).stream()
                    .filter(c -> c.indexOf(english) >= 0 && c.getText().equals(chosen)).findFirst().orElse(null) : null));
        } finally {
            program.exit();
            if (before == null) {
                prefs.remove(SWTReader.LANGUAGE_PREFERENCE_KEY);
            } else {
                prefs.put(SWTReader.LANGUAGE_PREFERENCE_KEY, before);
            }
            // Flushed so the restored value reaches the backing store before the test ends.
            prefs.flush();
        }
    }
}
