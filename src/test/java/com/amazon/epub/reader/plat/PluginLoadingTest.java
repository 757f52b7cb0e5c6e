package com.amazon.epub.reader.plat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.common.IViewPlugin;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.swt.SWTReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The program loads its plugins when the window is built: the reader gets the view plugins, and
 * with no trusted plugin jar at hand no Plugins menu appears.
 */
class PluginLoadingTest {

    @Test
    void theReaderWindowLoadsItsPluginsAtStart() throws Exception {
        Thread ui = new Thread(() -> Main.main(new String[0]), "ui");
        ui.setDaemon(true);
        ui.start();

        Display display = null;
        SWTReader[] reader = new SWTReader[1];
        for (int i = 0; i < 300 && reader[0] == null && ui.isAlive(); i++) {
            Thread.sleep(200);
            display = Display.findDisplay(ui);
            if (display != null) {
                display.syncExec(() -> {
                    List<SWTReader> readers = PlatformLauncher.getPlatform().iReaders;
                    if (!readers.isEmpty() && readers.get(0).getShell().isVisible()) {
                        reader[0] = readers.get(0);
                    }
                });
            }
        }
        assertNotNull(reader[0], "no reader window");

        List<IViewPlugin>[] plugins = new List[1];
        List<String> titles = new ArrayList<String>();
        display.syncExec(() -> {
            plugins[0] = reader[0].getViewPlugins();
            for (MenuItem item : reader[0].getShell().getMenuBar().getItems()) {
                titles.add(item.getText());
            }
        });
        assertNotNull(plugins[0], "the plugins were not loaded");
        assertTrue(plugins[0].isEmpty());
        assertFalse(titles.contains(MenuAction.PluginsMenu.toMenuString()));

        Display d = display;
        d.asyncExec(() -> reader[0].getShell().close());
        ui.join(30000);
        assertFalse(ui.isAlive(), "the program did not end");
        assertEquals(0, PlatformLauncher.getPlatform().iReaders.size());
    }
}
