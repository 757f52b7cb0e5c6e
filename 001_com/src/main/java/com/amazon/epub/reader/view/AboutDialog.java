/*
 * Builds and shows a single modeless information window, reusing it while it stays open. show
 * creates the shell on the first call or after the previous shell was disposed, and otherwise only
 * brings the existing shell to the front. showOver calls show and then places that shell relative
 * to a parent. The constructor lays out a bold title, a read-only styled text, a description label
 * and an OK button that disposes the shell, then packs the shell to its preferred size.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.toolbar.UiUtils;

import net.miginfocom.swt.MigLayout;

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

/**
 * This dialog displays product information. It is singleton, there will always be at most one dialog opened.
 *
 */
public class AboutDialog {
	/** The dialog's shell. */
	private final Shell shell;

	private static AboutDialog instance;



	/**
	 * Opens the dialog.
	 *
	 */
	public synchronized static void show(Display display) {
		// A disposed shell counts as no dialog, so after OK or the close box the next call builds
		// a fresh one.
		if (instance == null || instance.shell.isDisposed()) {
			instance = new AboutDialog(display);
			instance.shell.open();
		}
		else {
			instance.shell.setActive();
		}
	}

	/**
	 * Opens the dialog over the given parent shell.
	 *
	 */
	public synchronized static void showOver(Shell parent) {
		show(parent.getDisplay());
		// The show call above sets instance, so it is not null here; the nested call works because
		// Java's class lock is reentrant for the thread that already holds it.
		ShellDialog.positionRelative(instance.shell, parent, true);
	}

	/**
	 * Creates the dialog.
	 */
	private AboutDialog(Display display) {
		String title = "Kindle Previewer";
		// SWT.MODELESS lets the other windows keep taking input while this one is open.
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.MODELESS);
		shell.setText("About " + title);
		if (PlatformLoader.getPlatform().needShellIcon()) {
			shell.setImages(UiUtils.loadIcons(display));
		}
		MigLayout layout = new MigLayout();
		shell.setLayout(layout);
		
		// The first FontData of the shell's default font is the base for the title font, which is
		// the same face two points larger and bold.
		FontData fd = shell.getFont().getFontData()[0];

		Label label = new Label(shell, SWT.LEFT);
		Font font = new Font(shell.getDisplay(), new FontData(fd.getName(), fd.getHeight() + 2, SWT.BOLD));
		label.setFont(font);
		label.setText(title);
		label.setLayoutData("growx, gapbottom 10, wrap");

		StyledText text = new StyledText(shell, SWT.LEFT);
		text.setEditable(false);
		text.setBackground(shell.getBackground());
		text.setText("Version: 1.61\n (c) Copyright Example Corp 2011. All rights reserved");
		text.setLayoutData("growx, gapbottom 20, wrap");
		StyleRange range = new StyleRange();
		range.start = 0;
		// The bold range covers the first eight characters, which is the "Version:" prefix of the
		// text set above; if that text changes, this length must change with it.
		range.length = 8;
		range.fontStyle = SWT.BOLD;
		text.setStyleRange(range);

		Label descLabel = new Label(shell, SWT.LEFT);
		descLabel.setText("Kindle Previewer is an application to help authors validate\ncontent formatting prior to publishing to the Kindle Store.\n\n");
		descLabel.setLayoutData("growx, wrap, gapbottom 10");

		// create closing button
		Button ok = new Button(shell, SWT.PUSH);		
		ok.setText("&OK");
		ok.setFocus();
		// Both the plain and the default selection event dispose the shell, so any way of
		// activating the button closes the dialog.
		ok.addSelectionListener(new SelectionListener() {                                                                                                                   
			public void widgetDefaultSelected(SelectionEvent e) {
				shell.dispose();
			}
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		ok.setLayoutData("bottom, right, wmin pref*3");

		// Packing runs after every child is created, so the shell is sized to fit all of them.
		shell.pack();
	}
}
