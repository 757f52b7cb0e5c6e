/*
 * Shows at most one about window at a time through a static instance. showAbout builds and opens a
 * new dialog, or activates the existing one while its shell is still live. showAboutOn does the
 * same and then centres the window on a parent shell. The constructor lays out a bold title, a
 * read-only version line with a bold prefix, a description and an OK button in a MigLayout, then
 * packs the shell. OK disposes the shell, so the next call builds a fresh dialog.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.util.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog {

    private final Shell shell;

    /**
     * The reference outlives its disposed shell, so showAbout tests isDisposed as well as null.
     * Both entry points are synchronized on the class around it.
     */
    private static AboutDialog instance;

    public static synchronized void showAbout(Display display) {
        if (instance == null || instance.shell.isDisposed()) {
            instance = new AboutDialog(display);
            instance.shell.open();
        } else {
            instance.shell.setActive();
        }
    }

    public static synchronized void showAboutOn(Shell parent) {
        showAbout(parent.getDisplay());
        // showAbout has just created or kept the instance, so it is non-null here. An already open
        // dialog is recentred too.
        UiUtils.centerOn(instance.shell, parent);
    }

    private AboutDialog(Display display) {
        String appName = "Kindle Previewer";
        shell = new Shell(display, SWT.DIALOG_TRIM);
        shell.setText("About " + appName);
        if (Platform.getInstance().needShellIcon()) {
            shell.setImages(UiUtils.loadIcons(display));
        }
        MigLayout layout = new MigLayout();
        shell.setLayout(layout);

        FontData fd = shell.getFont().getFontData()[0];
        Label titleLabel = new Label(shell, SWT.LEFT);
        // The title font is the shell's first font data, two points larger and bold; for example,
        // 9 pt becomes 11 pt bold.
        titleLabel.setFont(new Font(shell.getDisplay(), new FontData(fd
            .getName(), fd.getHeight() + 2, SWT.BOLD)));

        titleLabel.setText(appName);
        titleLabel.setLayoutData("growx, gapbottom 10, wrap");
        StyledText versionText = new StyledText(shell, SWT.LEFT);
        versionText.setEditable(false);
        // It is not editable and uses the shell background, so it reads like a label while still
        // allowing a styled range.
        versionText.setBackground(shell.getBackground());
        versionText.setText("Version: 1.5\n (c) Copyright Example Corp 2010. All rights reserved");

        versionText.setLayoutData("growx, gapbottom 20, wrap");
        StyleRange range = new StyleRange();
        range.start = 0;
        // A length of 8 spans exactly "Version:" at the start of the text, so only that prefix is
        // bold.
        range.length = 8;
        range.fontStyle = SWT.BOLD;
        versionText.setStyleRange(range);

        Label license = new Label(shell, SWT.LEFT);

        license
            .setText("Kindle Previewer is an application to help authors validate\n"
                + "content formatting prior to publishing to the Kindle Store.\n\n");
        license.setLayoutData("growx, wrap, gapbottom 10");

        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText("&OK");
        okButton.setFocus();
        okButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                shell.dispose();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                shell.dispose();
            }

        });
        // Anchors the button at the bottom right and makes it at least three times its preferred
        // width.
        okButton.setLayoutData("bottom, right, wmin pref*3");
        shell.pack();
    }

}
