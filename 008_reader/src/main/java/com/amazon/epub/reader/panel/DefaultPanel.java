/*
 * Placeholder panel whose constructor accepts a shell and a main window and keeps neither.
 */
package com.amazon.epub.reader.panel;

import com.amazon.epub.reader.view.MainWindow;

import org.eclipse.swt.widgets.Shell;

public class DefaultPanel implements Panel {
    DefaultPanel(Shell controlShell, MainWindow clientWindow) {
    }
}
