/*
 * Lets the user choose the folder that holds ffmpeg, prefilled from the path PlatformServices
 * already stores. Browse picks a folder into the text field. OK with non-empty text saves the path
 * to PlatformServices and to the owner's transcode worker, then closes. Cancel, or closing the
 * window, does one of two things. In manual transcode mode it only clears the owner's manual flag.
 * Otherwise it switches automatic transcoding off, then closes.
 */
package com.amazon.epub.reader.transcode;

import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.ShellDialog;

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

/**
 * Dialog which is exposed to the user to enter the path where ffmpeg is available.
 *
 */
public class FfmpegPathDialog extends ShellDialog {
	/**
	 * Supplies the manual-transcode flag, the reader menu bar and the transcode worker that the
	 * handlers below act on.
	 */
	ReaderController owner;
	
    /**
     * Field rather than local so the browse and OK listeners can read and replace the chosen path.
     */
    Text pathText;
    
    /**
     * Constructor.
     * @param owner The owner of this dialog.
     */
    public FfmpegPathDialog(ReaderController owner)
    {
    	this.owner = owner;
    }

	@Override
	protected void initContent(final Shell shell) {
        this.shell.addShellListener(new ShellListener(){
            @Override
            public void shellActivated(ShellEvent e) {
            }

            public void shellClosed(ShellEvent e) {
            	// Outside manual mode, dismissing without a path turns automatic transcoding off
            	// in three places: the menu check mark, the stored setting and the worker. This
            	// keeps all three in agreement.
            	if (!owner.isManualTranscode()) {
                    owner.getReader().getMenuBar().getTranscodeMenu().getItem(2).setSelection(false); /* deselect Transcode Automatically menu option */
                    owner.getReader().setTranscodeAutomatically("false"); /* store the false setting */ //$NON-NLS-1$
					owner.getTranscodeWorker().setAutoTranscode(false);
            	} else {
            		// In manual mode only the flag is reset; the automatic transcoding setting is
            		// left as it was.
            		owner.setManualTranscode(false);
            	}
                close();
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
            	
            }

            @Override
            public void shellDeiconified(ShellEvent e) {
            	
            }

            @Override
            public void shellIconified(ShellEvent e) {
            	
            }
            
        });
        shell.setText( SWTReader.getKprMessages().getString("specify_path"));
		// Three columns and ten rows; the components below place themselves with cell and wrap
		// constraints.
		MigLayout layout = new MigLayout("", "[][][]", "[][][][][][][][][][]");
		shell.setLayout(layout);
		layout.setLayoutConstraints("fill");
				
		Label pathLabel = new Label(shell, SWT.NONE);
        pathLabel.setText(SWTReader.getKprMessages().getString("path_of_ffmpeg")+" : ");

		pathText = new Text(shell, SWT.BORDER);
		// Column 1 of row 0 with a fixed 200 width, so the label flows into column 0 before it.
		pathText.setLayoutData(" cell 1 0, w 200!");
		String ffmpegPath = PlatformServices.getInstance().getFfmpegPath();
		if (ffmpegPath != null && !ffmpegPath.equals("")) {
			// Line breaks are stripped so the single-line field shows the bare path, e.g.
			// "/opt/ffmpeg\n" becomes "/opt/ffmpeg".
			pathText.setText(ffmpegPath.replaceAll("\n",""));
		}
		
        final Button browseButton = new Button(shell, SWT.PUSH);
        browseButton.setText(SWTReader.getKprMessages().getString("browse"));
        // wrap ends row 0 after Browse, leaving label, field and button on one line.
        browseButton.setLayoutData("wrap, left, w 80!");
        
        final Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(SWTReader.getKprMessages().getString("cancel"));
        // Cancel sits in column 1 of row 10; OK follows in the next cell and ends that row.
        cancelButton.setLayoutData("growx,cell 1 10, right, w 80!");
        
        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(SWTReader.getKprMessages().getString("ok"));
        okButton.setLayoutData("wrap,right, w 80! ");

        shell.setTabList(new Control[] {pathText,browseButton,cancelButton,okButton});
        // Pressing Enter in the dialog triggers OK.
        shell.setDefaultButton(okButton);
        
		browseButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				DirectoryDialog fileBrowseDialog = new DirectoryDialog(shell);
				fileBrowseDialog.setFilterPath(pathText.getText());
				fileBrowseDialog.setText(SWTReader.getKprMessages().getString("ffmpeg_path"));
				fileBrowseDialog.setMessage(SWTReader.getKprMessages().getString("select_ffmpeg_path"));
				// A null result means the chooser was dismissed, so the current text is kept.
				String path = fileBrowseDialog.open();
				if (path != null) {
					pathText.setText(path.replaceAll("\n",""));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent se){}
		});
		
        okButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Empty text is ignored and the dialog stays open. The worker's setFfmpegDir also
				// starts its thread if none is running, so saving a path resumes transcoding.
				if (pathText != null && !pathText.getText().equals("")) {
			        PlatformServices.getInstance().setFfmpegPath(pathText.getText());
					owner.getTranscodeWorker().setFfmpegDir(pathText.getText());
			        close();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent se){}
		});
        
        cancelButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent se) {
            	// Same handling as closing the window, so both ways of dismissing leave the same
            	// state.
            	if (!owner.isManualTranscode()) {
                    owner.getReader().getMenuBar().getTranscodeMenu().getItem(2).setSelection(false); /* deselect Transcode Automatically menu option */
                    owner.getReader().setTranscodeAutomatically("false"); /* store the false setting */ //$NON-NLS-1$
					owner.getTranscodeWorker().setAutoTranscode(false);
            	} else {
            		owner.setManualTranscode(false);
            	}
		        close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent se){}
		});		
	}


}
