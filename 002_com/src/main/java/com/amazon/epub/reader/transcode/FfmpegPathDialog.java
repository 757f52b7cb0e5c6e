/*
 * Asks the user for the directory that holds the ffmpeg executable and hands it to the transcoder.
 * The dialog is prefilled with the platform's stored path, and Browse can replace the text through
 * a directory chooser. OK stores a non-empty path in the platform settings and passes it to the
 * host's TranscodeWorker through setBasePath, which starts a worker thread if none is running.
 * Cancel and closing the window share one branch: if the host's manual-transcode flag is set, that
 * flag is cleared; otherwise automatic transcoding is switched off.
 */
package com.amazon.epub.reader.transcode;

import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FfmpegPathDialog extends ShellDialog {
    
    ReaderViewComposite host;
    Text pathField;
    
    public FfmpegPathDialog(ReaderViewComposite host) {
        this.host = host;
    }
    
    @Override
    protected void buildContent(final Shell content) {
        
        // This listener acts on the dialog's own shell, so closing the window with the title-bar
        // button follows the same path as Cancel.
        shell.addShellListener(new ShellListener() {

            @Override
            public void shellIconified(ShellEvent e) {}

            @Override
            public void shellDeiconified(ShellEvent e) {}

            @Override
            public void shellDeactivated(ShellEvent e) {}

            @Override
            public void shellClosed(ShellEvent e) {
                
                // When the manual-transcode flag is set, closing only clears that flag and leaves
                // automatic transcoding on; otherwise the Tools menu item at index 2 is unchecked
                // and auto-transcode is turned off both in settings and in the worker.
                if (!host.isManualTranscode()) {
    
                    host.getSwtReader().getMenuBar().getTranscodeMenu().getItem(2).setSelection(false);
                    host.getSwtReader().setTranscodeAutomatically("false");
                    host.getTranscoder().setAutoTranscode(false);
                }
                else {
                    host.setManualTranscode(false);
                }
                close();
            }

            @Override
            public void shellActivated(ShellEvent e) {}
            
        });
        
        content.setText(SWTReader.getKprMessages().getString("specify_path"));

        // A three-column, ten-row grid. The label and text field sit on the first row, and the
        // buttons sit on the last row.
        MigLayout layout = new MigLayout("", "[][][]", "[][][][][][][][][][]");
        content.setLayout(layout);
        layout.setLayoutConstraints("fill");

        // Add Path label
        Label pathLabel = new Label(content, SWT.NONE);
        pathLabel.setText(SWTReader.getKprMessages().getString("path_of_ffmpeg") + " : ");
    
        // Add Path Text field 
        
        pathField = new Text(content, SWT.BORDER);
        // Places the field in column 1 of row 0 with a fixed width of 200.
        pathField.setLayoutData(" cell 1 0, w 200!");
        
        String path = PlatformLauncher.getPlatform().getFfmpegPath();
        
        // A stored path has its newlines removed before it is shown. A null or empty path leaves
        // the field blank.
        if (path != null && !path.equals("")) {
            pathField.setText(path.replaceAll("\n", ""));
        }
        
        final Button browseButton = new Button(content, SWT.PUSH);
        browseButton.setText(SWTReader.getKprMessages().getString("browse"));
        browseButton.setLayoutData("wrap, left, w 80!");         
         
        final Button btnCancel = new Button(content, SWT.PUSH);
        btnCancel.setText(SWTReader.getKprMessages().getString("cancel"));
        // Cancel goes to column 1 of row 10, and OK follows it on the same row before the wrap.
        btnCancel.setLayoutData("growx,cell 1 10, right, w 80!");
        
        final Button btnOk = new Button(content, SWT.PUSH);
        btnOk.setText(SWTReader.getKprMessages().getString("ok"));
        btnOk.setLayoutData("wrap,right, w 80! ");
        
        // Tab moves from the field to Browse, then Cancel, then OK. OK is also the default button,
        // so Enter in the text field submits.
        content.setTabList(new Control[] { pathField, browseButton, btnCancel, btnOk});
        
        content.setDefaultButton(btnOk);
        
        browseButton.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                
                DirectoryDialog directoryDialog = new DirectoryDialog(content);
                // The chooser opens at whatever the field currently holds, so a partly typed path
                // serves as its starting folder.
                directoryDialog.setFilterPath(pathField.getText());
                directoryDialog.setText(SWTReader.getKprMessages().getString("ffmpeg_path"));
                directoryDialog.setMessage(SWTReader.getKprMessages().getString("select_ffmpeg_path"));
                String path = directoryDialog.open();
                // The chooser returns null when dismissed, which leaves the field as it was.
                if (path != null) {
                    pathField.setText(path.replaceAll("\n", ""));
                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });

        btnOk.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // An empty field makes OK do nothing and keeps the dialog open.
                if (pathField != null && !pathField.getText().equals("")) {
                    
                    PlatformLauncher.getPlatform().setFfmpegPath(pathField.getText());
                    // setBasePath starts a worker when none is running. This lets the queue resume
                    // after a run stopped because ffmpeg could not be found.
                    host.getTranscoder().setBasePath(pathField.getText());
                    close();
                }
            }
            

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}         
        });
        
        btnCancel.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
               
                // Uses the same rule as closing the window: with the manual flag set, only the
                // flag is reset; otherwise the menu check, the stored setting and the worker's
                // auto-transcode flag are all turned off.
                if (!host.isManualTranscode()) {
    
                    host.getSwtReader().getMenuBar().getTranscodeMenu().getItem(2).setSelection(false);
                    host.getSwtReader().setTranscodeAutomatically("false");
                    host.getTranscoder().setAutoTranscode(false);
                }
                else {
                    host.setManualTranscode(false);
                }
                
                close();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
            
        });
    }
}
