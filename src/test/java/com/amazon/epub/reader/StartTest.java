/*
 * Starts the program, checks its six menu titles and the Exit entry of the first menu, then exits
 * through that entry.
 */
package com.amazon.epub.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/**
 * The program starts through Main (needs a display, e.g. under xvfb-run): its window shows the
 * menu bar, and File > Exit closes the window and ends the program.
 */
class StartTest {

    @Test
    void startsWithItsMenuBarAndExitsFromTheFileMenu() throws Exception {
        Program program = Program.start();
        try {
            // Mnemonic markers are dropped, e.g. "&File" becomes "File".
            List<String> titles = program.on(() -> Arrays.stream(program.window.getMenuBar().getItems())
                    .map(item -> item.getText().replace("&", "")).collect(Collectors.toList()));
            assertEquals(List.of("File", "View", "Go to", "Devices", "Utilities", "Help"), titles);
            assertTrue(program.on(() -> Arrays.stream(program.window.getMenuBar().getItem(0).getMenu().getItems())
                    .map(MenuItem::getText).anyMatch(MenuAction.Exit.toMenuString()::equals)), "File menu has no Exit");

            // select only posts the click, so the join below waits up to 30 seconds for the
            // program to end by itself.
            program.select(MenuAction.FileMenu, MenuAction.Exit);
            program.ui.join(30000);
            assertFalse(program.ui.isAlive(), "the program did not end");
            assertTrue(program.display.isDisposed());
        } finally {
            // Left for a failure midway; when the display is already disposed, exit only joins the
            // ended thread.
            program.exit();
        }
    }
}
