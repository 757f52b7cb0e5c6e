/*
 * Starts the program, finds its reader by window, and checks that the view-plugin list exists but
 * is empty and that the menu bar has no Plugins menu; after exit no reader is left.
 */
package com.amazon.epub.reader.plat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.common.IViewPlugin;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.Program;
import com.amazon.epub.reader.swt.SWTReader;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The program loads its plugins when the window is built: the reader gets the view plugins, and
 * with no trusted plugin jar at hand no Plugins menu appears.
 */
class PluginLoadingTest {

    @Test
    void theReaderWindowLoadsItsPluginsAtStart() throws Exception {
        Program program = Program.start();
        try {
            // The reader whose shell is the test's window, read on the UI thread.
            SWTReader reader = program.on(() -> PlatformLauncher.getPlatform().iReaders.stream()
                    .filter(r -> r.getShell() == program.window).findFirst().orElse(null));
            assertNotNull(reader, "no reader window");
            List<IViewPlugin> plugins = program.on(reader::getViewPlugins);
            // Null would mean loading never ran; an empty list means it ran and found nothing.
            assertNotNull(plugins, "the plugins were not loaded");
            assertTrue(plugins.isEmpty());
            assertFalse(program.on(() -> Arrays.stream(program.window.getMenuBar().getItems())
                    .anyMatch(item -> item.getText().equals(MenuAction.PluginsMenu.toMenuString()))));
        } finally {
            program.exit();
        }
        assertFalse(program.ui.isAlive(), "the program did not end");
        // Closing the last window removes its reader from the platform's list.
        assertEquals(0, PlatformLauncher.getPlatform().iReaders.size());
    }
}
