/*
 * Shows the progress of an eBook compile and lets the user act on its result. The constructor
 * stores the compile task and the book opener. loadContent builds the window, makes closing it
 * cancel the task, and makes the output link open the platform's file explorer on the task's
 * output folder. createExtraContent hooks the OK button so that, when compilation is marked
 * finished, an existing output file is opened as a book. All handlers read compileTask only when
 * their events fire.
 */
package com.amazon.epub.reader.compile;

import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.FileOpener;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.CompileTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class CompileDialog extends com.amazon.epub.reader.swt.dialog.CompileDialog {

	/**
	 * Receives the compiled file path from the OK button handlers and opens it as a book.
	 */
	private FileOpener reader;

	/**
	 * Sets the compile task and the opener that loads the compiled eBook when the OK button is selected.
	 * 
	 * @param reader
	 * @param compileTask
	 */
	public CompileDialog(FileOpener reader, CompileTask compileTask) {
		super();
		// compileTask is an inherited field that every listener reads, so it must be set before
		// any of them fire.
		this.compileTask = compileTask;
		this.reader = reader;
		
	}

	@Override
	protected void loadContent() {
		// Closing the window cancels the compile; the other shell events are ignored.
		shell.addShellListener(new ShellListener() {

			@Override
			public void shellIconified(ShellEvent e) {}
			@Override
			public void shellDeiconified(ShellEvent e) {}
			@Override
			public void shellDeactivated(ShellEvent e) {}
			@Override
			public void shellClosed(ShellEvent e) {
				//Cancel Compile
				compileTask.cancel();
			}
			@Override
			public void shellActivated(ShellEvent e) {}
		});
		
		// Two 250-pixel columns and six rows; a widget placed with "cell 0 n 2 1" spans both
		// columns of row n.
		MigLayout grid = new MigLayout("", "[250][250]", "[][][][][][]");
		shell.setLayout(grid);
		grid.setLayoutConstraints("wrap");
		shell.setText(SWTReader.getKprMessages().getString("compiling_eBook"));

		shell.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WORKING));
		
		titleLabel = new Label(shell, SWT.LEFT);
		titleLabel.setBackground(shell.getBackground());
		titleLabel.setLayoutData("cell 0 0 2 1");
		titleLabel.setText(SWTReader.getKprMessages().getString("kpr_compiling_book_using_kindlegen"));
		
		messageLabel = new Label(shell, SWT.NONE);
		messageLabel.setBackground(shell.getBackground());
		messageLabel.setLayoutData("cell 0 1 2 1");

		outputLink = new Link(shell, SWT.NONE);
		outputLink.setLayoutData("cell 0 2 2 1");
		outputLink.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
		        List<String> cmd = null;
		        try {
		        	// The output folder is passed to the explorer as a file URL; if building that
		        	// URL fails, the raw path string is used instead.
		        	cmd = PlatformServices.getInstance().getExplorerCommand(new File(compileTask.getOutputFolder()).toURL().toString());
		        } catch (MalformedURLException e) {
		        	logger.log(Level.SEVERE,"Malformed URL Exception while using Mobi Output Folder Path.");
		        	cmd = PlatformServices.getInstance().getExplorerCommand(compileTask.getOutputFolder());
		        }
		        logger.info("Command String: "+cmd);
		     
		        logger.info("building process builder");
		        ProcessBuilder pBuilder = new ProcessBuilder(cmd);
		        
		        Process process = null;
		        try {
		        	// The explorer process is started but not waited on; a start failure is only
		        	// logged, so the click then has no visible effect.
		        	process = pBuilder.start();
		        } catch (IOException ioe) {
		        	logger.log(Level.SEVERE, "Exception while copying the epub file ", ioe);
		        }
			}
		});
	}

	@Override
	protected void createExtraContent() {
		okButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Clears the dialog state and marks the task as not compiling, then opens the
				// result only when progress is exactly 0 or 1 and the output file exists. For
				// example, folder /out and name book.mobi give /out/book.mobi.
				resetState();
				compileTask.setCompiling(false);
				if ((compileTask.getProgress() == 0 || compileTask.getProgress() == 1) && new File(compileTask.getOutputFolder()+File.separator+compileTask.getOutputFileName()).exists()) {
						reader.openBook((compileTask.getOutputFolder()+File.separator+compileTask.getOutputFileName()), false);
				}
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Runs the same steps as the default-selection handler above.
				resetState();
				compileTask.setCompiling(false);
				if ((compileTask.getProgress() == 0 || compileTask.getProgress() == 1) && new File(compileTask.getOutputFolder()+File.separator+compileTask.getOutputFileName()).exists()) {
					reader.openBook((compileTask.getOutputFolder()+File.separator+compileTask.getOutputFileName()), false);
				}
			}});
	}

}
