/*
 * Asks for the directory holding FFmpeg, prefilled from the platform setting. OK saves a non-empty
 * path both to the platform and to the preview pane's transcoder, then closes. Cancel and closing
 * the window both back out: outside full screen they clear toolbar item 2 and switch transcoding
 * off in the host preference and in the transcoder, while in full screen they only leave
 * full-screen mode.
 */
package com.amazon.epub.reader.video;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.epub.reader.toolbar.ShellDialog;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FFmpegPathDialog extends ShellDialog {

	PreviewPane previewPane;
	Text pathText;

	public FFmpegPathDialog(PreviewPane previewPane) {
		this.previewPane = previewPane;
	}

	@Override
	protected void buildContent(final Shell dialogShell) {
		shell.addShellListener(new ShellListener() {

			public void shellIconified(ShellEvent e) {
			}

			public void shellDeiconified(ShellEvent e) {
			}

			public void shellDeactivated(ShellEvent e) {
			}

			// Closing from the title bar undoes the request in the same way as Cancel.
			public void shellClosed(ShellEvent e) {
				if (!previewPane.isFullScreen()) {
					// The toolbar item, the stored preference and the live transcoder are all
					// cleared so the three stay in step.
					previewPane.getHost().getToolbarPanel().getToolBar().getItem(2).setSelection(false);
					previewPane.getHost().setTranscodingPreference("false");
					previewPane.getTranscoder().setTranscodingEnabled(false);
				} else {
					previewPane.setFullScreen(false);
				}

				close();
			}

			public void shellActivated(ShellEvent e) {
			}
		});

		dialogShell.setText("Specify Path");
		// Cancel's cell 1 10 constraint places the button row well below the path field.
		MigLayout topLayout = new MigLayout("", "[][][]",
				"[][][][][][][][][][]");
		dialogShell.setLayout(topLayout);
		topLayout.setLayoutConstraints("fill");

		Label ffmpegPathLabel = new Label(dialogShell, SWT.NONE);
		ffmpegPathLabel.setText("Path of FFmpeg : ");

		pathText = new Text(dialogShell, SWT.BORDER);
		pathText.setLayoutData(" cell 1 0, w 200!");
		String ffmpegPath = PlatformLoader.getPlatform().getFfmpegPath();
		// A null or empty setting leaves the field blank; otherwise newlines are removed before
		// display.
		if (ffmpegPath != null && !ffmpegPath.equals("")) {
			pathText.setText(ffmpegPath.replaceAll("\n", ""));
		}
		Button pathButton = new Button(dialogShell, SWT.PUSH);
		pathButton.setText("Browse...");
		pathButton.setLayoutData("wrap, left, w 80!");

		Button cancelButton = new Button(dialogShell, SWT.PUSH);
		cancelButton.setText("&Cancel");
		cancelButton.setLayoutData("growx,cell 1 10, right, w 80!");

		Button okButton = new Button(dialogShell, SWT.PUSH);
		okButton.setText("&Ok");
		okButton.setLayoutData("wrap,right, w 80! ");

		dialogShell.setTabList(new Control[] { pathText, pathButton,
				cancelButton, okButton });

		dialogShell.setDefaultButton(okButton);

		pathButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(
						dialogShell);
				// The chooser opens at the typed path; a cancelled chooser returns null and the
				// text stays unchanged.
				directoryDialog.setFilterPath(pathText.getText());
				directoryDialog.setText("FFmpeg Path");
				directoryDialog
						.setMessage("Select the path to FFmpeg executable");
				String path = directoryDialog.open();

				if (path != null) {
					pathText.setText(path.replaceAll("\n", ""));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		okButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty field keeps the dialog open with nothing saved.
				if (pathText != null && !pathText.getText().equals("")) {
					PlatformLoader.getPlatform().setFfmpegPath(
							pathText.getText());
					previewPane.getTranscoder().setFfmpegDirectory(
							pathText.getText());

					close();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		cancelButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Same rollback as closing the window, then the dialog closes.
				if (!previewPane.isFullScreen()) {
					previewPane.getHost().getToolbarPanel().getToolBar().getItem(2).setSelection(false);
					previewPane.getHost().setTranscodingPreference("false");
					previewPane.getTranscoder().setTranscodingEnabled(false);
				} else {
					previewPane.setFullScreen(false);
				}

				close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
}
