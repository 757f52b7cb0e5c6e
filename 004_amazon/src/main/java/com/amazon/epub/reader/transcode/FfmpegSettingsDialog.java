/*
 * Dialog that asks for the directory holding the ffmpeg executable. It shows the platform's stored
 * path and lets the user browse for a directory. On OK it stores the path in the platform settings
 * and in the previewer's transcode task, then closes. Closing the window and pressing Cancel
 * follow the same rule. If the previewer is not busy, automatic transcoding is turned off in the
 * menu item, the reader settings and the transcode task. If it is busy, only the busy flag is
 * cleared.
 */
package com.amazon.epub.reader.transcode;

import static com.amazon.epub.reader.swt.SWTReader.getKprMessages;

import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.util.ShellDialog;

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
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FfmpegSettingsDialog extends ShellDialog {

    /**
     * Previewer whose busy flag, menu bar and transcode task this dialog reads and changes.
     */
    PreviewerComposite reader;

    Text pathField;

    public FfmpegSettingsDialog(PreviewerComposite reader) {
        this.reader = reader;
    }

    @Override
    protected void buildContent(final Shell shellMediaSettings) {

        // Only the close event does any work; the other handlers are empty.
        shell.addShellListener(new ShellListener() {

            @Override
            public void shellActivated(ShellEvent arg0) {

            }

            @Override
            public void shellClosed(ShellEvent arg0) {

                if (!reader.isBusy()) {
                    // Item 2 of the media menu is unchecked so that it matches the automatic
                    // transcoding setting, which is turned off next.
                    MenuItem item = reader.getSwtReader().getMenuBar().getMediaMenu().getItem(2);
                    item.setSelection(false);
                    reader.getSwtReader().setTranscodeAutomatically("false");
                    reader.getTranscodeTask().setTranscodeAutomatically(false);
                } else {
                    // When busy, the dialog only clears the flag and leaves the automatic setting
                    // as it was.
                    reader.setBusy(false);
                }
                close();
            }

            @Override
            public void shellDeactivated(ShellEvent arg0) {

            }

            @Override
            public void shellDeiconified(ShellEvent arg0) {

            }

            @Override
            public void shellIconified(ShellEvent arg0) {

            }

        });
        shellMediaSettings.setText(getKprMessages().getString("specify_path"));
        // The layout has three columns and ten rows. The path field sits in cell 1 0 and the
        // Cancel button in cell 1 10.
        MigLayout layout = new MigLayout("", "[][][]", "[][][][][][][][][][]");
        shellMediaSettings.setLayout(layout);
        layout.setLayoutConstraints("fill");

        final Label label = new Label(shellMediaSettings, SWT.NONE);
        label.setText(getKprMessages().getString("path_of_ffmpeg") + " : ");

        pathField = new Text(shellMediaSettings, SWT.BORDER);
        pathField.setLayoutData(" cell 1 0, w 200!");

        // The field is prefilled only when a non-empty path is stored. Newlines are removed so the
        // single-line field shows the whole path.
        final String ffmpegPath = PlatformManager.getPlatform().getFfmpegPath();
        if (ffmpegPath != null && !ffmpegPath.equals("")) {

            pathField.setText(ffmpegPath.replaceAll("\n", ""));
        }

        final Button browseButton = new Button(shellMediaSettings, SWT.PUSH);
        browseButton.setText(getKprMessages().getString("browse"));
        browseButton.setLayoutData("wrap, left, w 80!");

        final Button cancelButton = new Button(shellMediaSettings, SWT.PUSH);
        cancelButton.setText(getKprMessages().getString("cancel"));
        cancelButton.setLayoutData("growx,cell 1 10, right, w 80!");

        // The OK button, and the dialog's default button.
        final Button okButton = new Button(shellMediaSettings, SWT.PUSH);
        okButton.setText(getKprMessages().getString("ok"));
        okButton.setLayoutData("wrap,right, w 80! ");

        // Tab order runs path, Browse, Cancel, OK, and Enter triggers OK because it is the default
        // button.
        shellMediaSettings.setTabList(new Control[] { pathField, browseButton, cancelButton, okButton });
        shellMediaSettings.setDefaultButton(okButton);

        browseButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {

            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                DirectoryDialog dialog = new DirectoryDialog(shellMediaSettings);
                // The picker opens at the current field text. If the picker is cancelled it
                // returns null and the field is left unchanged.
                dialog.setFilterPath(pathField.getText());
                dialog.setText(getKprMessages().getString("ffmpeg_path"));
                dialog.setMessage(getKprMessages().getString("select_ffmpeg_path"));
                String selectedPath = dialog.open();
                
                if (selectedPath != null) {
                    pathField.setText(selectedPath.replaceAll("\n", ""));
                }
            }

        });

        okButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {

            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {

                // With an empty field nothing is saved and the dialog stays open. Setting the
                // directory on the transcode task also starts its worker if none is running.
                if (pathField != null && !pathField.getText().equals("")) {
                    PlatformManager.getPlatform().setFfmpegPath(pathField.getText());
                    reader.getTranscodeTask().setFfmpegDirectory(pathField.getText());
                    close();
                }
            }

        });

        cancelButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {

            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {

                // Follows the same rule as closing the window: turn automatic transcoding off when
                // idle, otherwise only clear the busy flag.
                if (!reader.isBusy()) {

                    MenuItem item = reader.getSwtReader().getMenuBar().getMediaMenu().getItem(2);
                    item.setSelection(false);
                    reader.getSwtReader().setTranscodeAutomatically("false");
                    reader.getTranscodeTask().setTranscodeAutomatically(false);
                } else {
                    reader.setBusy(false);
                }
                close();
            }

        });
    }
}
