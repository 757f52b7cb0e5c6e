/*
 * All tests share one program, started before them and exited after them. Each test picks a Help
 * item with program.select, then finds the window it opens by its message key or reads the message
 * it shows. Widgets are read on the UI thread through program.on before asserting. Any window a
 * test opens is closed before the test ends, so the next test starts from the main window.
 */
package com.amazon.epub.reader.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.plat.PlatformLauncher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Help menu of the running program: Keyboard Shortcuts, About, and the items that hand an
 * address to the desktop (no browser or mail program answers here, so the program says where to go).
 */
class HelpMenuTest {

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
    void keyboardShortcutsListsEachCommandWithItsKey() throws Exception {
        program.select(MenuAction.HelpMenu, MenuAction.KeyboardShortcuts);
        Shell table = program.dialog("Keyboard_Shortcut_Table");
        assertNotNull(table, "no shortcut table");
        String row = program.on(() -> {
            // The shell's first child is taken to be the table, with the command's name in column
            // 0 and its key in column 1.
            for (TableItem item : ((Table) table.getChildren()[0]).getItems()) {
                if (item.getText(0).equals(SWTReader.getKprMessages().getString("Open_Book"))) {
                    return item.getText(1);
                }
            }
            // Null when no row names Open Book, which makes the assertion fail.
            return null;
        });
        // Closed before asserting, so a failed match does not leave the table open for later
        // tests.
        program.run(table::close);
        assertEquals(PlatformLauncher.getPlatform().getCmdCtrlKey() + "+O", row);
    }

    @Test
    void aboutShowsTheVersionAndOkClosesIt() throws Exception {
        program.select(MenuAction.HelpMenu, MenuAction.AboutPreviewer);
        Shell about = program.dialog("About_Kindle_Previewer");
        assertNotNull(about, "no About window");
        String text = program.on(() -> {
            String version = null;
            // Pressing the Button in the same UI call that reads the version closes the window, as
            // the last assertion checks.
            for (Control control : about.getChildren()) {
                if (control instanceof StyledText) {
                    version = ((StyledText) control).getText();
                } else if (control instanceof Button) {
                    control.notifyListeners(SWT.Selection, new Event());
                }
            }
            return version;
        });
        // Expects the localized version label followed by ": 2.8".
        assertTrue(text.startsWith(SWTReader.getKprMessages().getString("version") + ": 2.8"), text);
        assertTrue(program.on(about::isDisposed));
    }

    @Test
    void publishingGuidelinesAndSendFeedbackSayWhereToGoAndTheWindowStays() throws Exception {
        program.select(MenuAction.HelpMenu, MenuAction.PublishingGuidelines);
        String browser = program.message();
        program.select(MenuAction.HelpMenu, MenuAction.SendFeedback);
        String mail = program.message();
        assertTrue(browser.contains(SWTReader.getKprMessages().getString("publishing_guidelines")), browser);
        assertTrue(mail.contains(PlatformLauncher.getPlatform().getconfigProperty("FEEDBACK_E_ADDR")), mail);
        // Checks that the failed launches leave the UI thread running and the main window open.
        assertTrue(program.ui.isAlive() && !program.on(program.window::isDisposed));
    }
}
