/*
 * Single factory point that always builds a DefaultPanel from the shell and window it is given.
 */
package com.amazon.epub.reader.panel;

import com.amazon.epub.reader.view.MainWindow;

import org.eclipse.swt.widgets.Shell;

public class PanelFactory {
    public static Panel create(Shell controlShell, MainWindow clientWindow) {
        return new DefaultPanel(controlShell, clientWindow);
    }
}
