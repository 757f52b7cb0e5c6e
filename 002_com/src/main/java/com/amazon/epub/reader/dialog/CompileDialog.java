/*
 * Shows the progress of a book compile run by a BookCompiler in an SWT dialog, with status and
 * detail labels, a link that opens the output folder, the output file name, OK and Cancel buttons
 * and a collapsible log area. buildContent lays out the widgets, then records the collapsed and
 * expanded shell heights that the expand listener switches between. Callers push progress through
 * setLogText and updateStatus, which enables OK once the compiler's process runner has finished
 * and grows the stored heights to fit the output lines. Closing the shell, pressing Cancel, or
 * calling setLogText after the shell is gone all call compiler.cancel(). OK opens the compiled
 * book only when the exit code is 0 or 1 and the output file exists.
 */
package com.amazon.epub.reader.dialog;

import com.amazon.epub.reader.compile.BookCompiler;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.BookOpener;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.support.SwtUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The file compilation progress dialog
 * 
 */
public class CompileDialog extends ShellDialog
{
   /**
    * Logger
    */

   private Logger       logger = Logger.getLogger(CompileDialog.class.getName());

   /**
    * Opener used to open the compiled book
    */
   private BookOpener   bookOpener;
   /**
    * Compiler
    */
   private BookCompiler compiler;

   /**
    * Buttons
    */
   private Button       okButton;
   private Button       cancelButton;

   /**
    * Text
    */
   private Label        statusLabel;
   private Label          detailLabel;
   Link                    outputLink ;
   private Text         logText;
   private StyledText   outputText;

   /**
    * Detail area
    */
   private ExpandBar    detailsBar;
   private ExpandItem   detailsItem;
   /**
    * Tracks whether the details item is open; the expand listener keeps it current and
    * updateStatus reapplies it and picks the shell height from it.
    */
   private boolean      expanded           = false;
   private int          shellWidth;
   /**
    * Starts at 400, then buildContent adds the measured heights of the link, detail label and
    * output text, so the final value depends on those widgets.
    */
   private int          expandedShellHeight  = 400;
   /**
    * Measured from the packed shell in buildContent, with the details collapsed.
    */
   private int          collapsedShellHeight;
   private int          barWidth;
   /**
    * The expanded bar (300) holds the 275-high item plus its header; collapsed, the bar shrinks to
    * 25 with the item at 0, leaving only the header visible.
    */
   private int          expandedBarHeight  = 300;
   private int          collapsedBarHeight = 25;
   private int          expandedItemHeight  = 275;
   private int          collapsedItemHeight = 0;

   /**
    * Constructor
    * 
    * @param bookOpener
    */
   public CompileDialog(BookOpener bookOpener, BookCompiler compiler)
   {
      // Only stores collaborators; no widgets exist until buildContent runs, which is why the
      // enable setters check for null.
      this.compiler = compiler;
      this.bookOpener = bookOpener;
   }

   /**
    * build the dialog shell
    * 
    * @param shell
    *           the shell
    */
   @Override
   protected void buildContent(final Shell shell)
   {
      shell.addShellListener(new ShellListener()
      {
         public void shellIconified (ShellEvent e)
         {
         }

         public void shellDeiconified (ShellEvent e)
         {
         }

         public void shellDeactivated (ShellEvent e)
         {
         }

         // Closing the window by any route stops the compile, so its forked processes end with the
         // dialog.
         public void shellClosed (ShellEvent e)
         {
            // when this dialog is closed by user,we need to end all the forked processes
            compiler.cancel();
         }

         public void shellActivated (ShellEvent e)
         {
         }

      });
      // initialize the dialog layout
      MigLayout shellLayout = new MigLayout("", "[250][250]", "[][][][][][]");
      shell.setLayout(shellLayout);
      // The "wrap" constraint is applied after construction and replaces the empty layout
      // constraints passed to the constructor.
      shellLayout.setLayoutConstraints("wrap");

      // set the title
      shell.setText(SWTReader.getKprMessages().getString("compiling_eBook"));

      // set the icon
      shell.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WORKING));

      // create the status label
      this.statusLabel = new Label(shell, SWT.LEFT);
      this.statusLabel.setBackground(shell.getBackground());
      this.statusLabel.setLayoutData("cell 0 0 2 1");
      this.statusLabel.setText(SWTReader.getKprMessages().getString("kpr_compiling_book_using_kindlegen"));
      
      // Left empty here; updateStatus fills it only for a warning.
      this.detailLabel = new Label(shell, SWT.NONE);
      this.detailLabel.setBackground(shell.getBackground());
      this.detailLabel.setLayoutData("cell 0 1 2 1");
      
      // Has no text until updateStatus sets it, so it shows nothing while compiling.
      outputLink= new Link(shell, SWT.NONE);
      outputLink.setLayoutData("cell 0 2 2 1");
      // open the output folder in the platform file explorer
      outputLink.addListener(SWT.Selection, new Listener ()
      {
	public void handleEvent(Event event) {
      		List<String> command;
		try {
			// Passes the output folder as a file URL string; toURL can throw
			// MalformedURLException, in which case the plain path is passed instead.
			command = PlatformLauncher.getPlatform().getExplorerCommand(new File(compiler.getOutputDir()).toURL().toString());
		} catch (MalformedURLException e) {
			logger.log(Level.SEVERE,"Malformed URL Exception while using Mobi Output Folder Path.");
			command = PlatformLauncher.getPlatform().getExplorerCommand(compiler.getOutputDir());
		}
		logger.info("Command String: "+ command);
		logger.info("building process builder");
		// The explorer is launched as a separate process and is not waited on, so the dialog stays
		// responsive.
		ProcessBuilder pb = new ProcessBuilder(command);
		Process process = null;
		try
		{
			
			process= pb.start();
		} catch (IOException e)
		{
			logger.log(Level.SEVERE, "Exception while copying the epub file ", e);
		
		}
	}
      });

      // show the output folder as tooltip
      outputLink.addListener(SWT.MouseHover, new Listener ()
      {
         public void handleEvent(Event event)
         {
            // Set on every hover, so the tooltip always reflects the compiler's current output
            // folder.
            outputLink.setToolTipText(compiler.getOutputDir());
         }
      });

      // create the output text label
      outputText = new StyledText(shell,SWT.MULTI);
      // With no caret and editing disabled, the StyledText behaves as a multi-line read-only
      // label.
      outputText.setCaret(null);
      outputText.setLayoutData("cell 0 3 2 1");
      outputText.setBackground(shell.getBackground());
      outputText.setEditable(false);
      // create the buttons
      buildButtons(shell);

      // create the detail area
      buildDetails(shell);

      // pack the contents
      shell.pack();

      // layout the shell
      shell.layout();

      // save the size
      shellWidth = shell.getSize().x;
      // Sizes are read only after pack and layout, so they are the real collapsed sizes.
      collapsedShellHeight = shell.getSize().y;
      // For example, with the link, detail label and output text at 15, 15 and 20 pixels high, the
      // expanded height becomes 400 + 50 = 450.
      expandedShellHeight = expandedShellHeight+outputLink.getSize().y+detailLabel.getSize().y+outputText.getSize().y;
      barWidth = this.detailsBar.getSize().x;
   }

   /**
    * build the buttons
    * 
    * @param shell
    */
   private void buildButtons(Shell shell)
   {
      // build the cancel button
      this.cancelButton = new Button(shell, SWT.PUSH);
      this.cancelButton.setText(SWTReader.getKprMessages().getString("cancel"));
      // Cancel and OK share cell 1 4 with a fixed width of 75 and right alignment, so MigLayout
      // places them side by side in creation order.
      this.cancelButton.setLayoutData("cell 1 4 1 1, w 75!, align right");
      this.cancelButton.addSelectionListener(new SelectionListener()
      {
         public void widgetSelected(SelectionEvent e)
         {
            // Stops the compile before closing; the default-selection path does the same.
            compiler.cancel();
            close();
         }

         public void widgetDefaultSelected(SelectionEvent e)
         {
            compiler.cancel();
            close();
         }
      });
   
      // build the ok button
      this.okButton = new Button(shell, SWT.PUSH);
      this.okButton.setLayoutData("cell 1 4 1 1, w 75!, align right");
      this.okButton.setText(SWTReader.getKprMessages().getString("ok"));
      // Stays disabled until updateStatus reports that the process runner has finished.
      this.okButton.setEnabled(false);
      this.okButton.addSelectionListener(new SelectionListener(){
         public void widgetDefaultSelected(SelectionEvent e)
         {
            // close the shell
        	 close();                      
        	 // Exit codes 0 and 1 both count as having produced output, but the file is still
        	 // checked for existence before opening it.
        	 compiler.setCompiling(false);
        	 if (compiler.getExitCode() == 0 || compiler.getExitCode() == 1)
        	 {
        		 File outputFile = new File(compiler.getOutputDir() + File.separator + compiler.getOutputName());
        		 if (outputFile.exists())
        			 bookOpener.openAndRemember(compiler.getOutputDir() + File.separator + compiler.getOutputName(), true);
        	 }    
           
         }
         // Same steps as the default-selection handler.
         public void widgetSelected(SelectionEvent e)
         {
            // close the shell
            close();        
            compiler.setCompiling(false);
            if (compiler.getExitCode() == 0 || compiler.getExitCode() == 1)
            {
            	File outputFile = new File(compiler.getOutputDir() + File.separator + compiler.getOutputName());
            	if (outputFile.exists())
            		bookOpener.openAndRemember(compiler.getOutputDir() + File.separator + compiler.getOutputName(), true);
            }

         }
      });
   }

   /**
    * build the details area
    * 
    * @param shell
    *           the shell
    */
   private void buildDetails(final Shell shell)
   {
      // build the expand bar
      detailsBar = new ExpandBar(shell, SWT.NONE);
      // "grow" lets the bar take the space left in the last row.
      detailsBar.setLayoutData("grow, cell 0 5 2 1");
      detailsBar.setBackground(this.shell.getBackground());

      // create the composite holding the log text
      Composite composite = new Composite(detailsBar, SWT.NONE);
      // A single column 450 wide, with "fill" so the log text can take the whole composite.
      MigLayout layout = new MigLayout("", "[450]", "[]");
      composite.setLayout(layout);
      layout.setLayoutConstraints("fill");

      // build the log text
      logText = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
            | SWT.MULTI | SWT.READ_ONLY);
      logText.setBackground(this.shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
      logText.setLayoutData("grow,cell 0 0");

      // create the expanded item
      detailsItem = new ExpandItem(detailsBar, SWT.NONE, 0);
      detailsItem.setText(SWTReader.getKprMessages().getString("compilation_details"));
      detailsItem.setControl(composite);
      this.expanded = false;
      detailsItem.setExpanded(this.expanded);

      // size the expand item and shell when expanding item
      detailsBar.addExpandListener(new ExpandAdapter()
      {
         public void itemExpanded(ExpandEvent e)
         {
            // Resizes the item, the shell and the bar together so the log area fits its 275-pixel
            // height.
            detailsItem.setHeight(expandedItemHeight);
            shell.setSize(shellWidth, expandedShellHeight);
            detailsBar.setSize(barWidth, expandedBarHeight);
            expanded = true;
         }

         /**
          * Hide the details
          * 
          * @param e
          *           the event
          */
         public void itemCollapsed(ExpandEvent e)
         {
            // Restores the heights saved in buildContent, or as later raised by updateStatus.
            detailsItem.setHeight(collapsedItemHeight);
            shell.setSize(shellWidth, collapsedShellHeight);
            detailsBar.setSize(barWidth, collapsedBarHeight);
            expanded = false;
         }
      });
      detailsBar.setSpacing(1);
   }

   /**
    * Sets the ok enabled
    * 
    * @param enabled
    */
   public void setOkEnabled(boolean enabled)
   {
      // Guards against calls made before the buttons are built or after the shell is disposed.
      if (this.okButton != null && !this.okButton.isDisposed())
      {
         this.okButton.setEnabled(enabled);
      }
   }

   /**
    * Sets the cancel enabled
    * 
    * @param cancelEnabled
    */
   public void setCancelEnabled(boolean cancelEnabled)
   {
      if (this.cancelButton != null && !this.cancelButton.isDisposed())
      {
         this.cancelButton.setEnabled(cancelEnabled);
      }
   }

   /**
    * Set the log text
    * 
    * @param log
    *           the log text
    */
   public void setLogText(String log)
   {
      // When the shell is gone, a log update means the user closed the dialog, so the compile is
      // cancelled instead.
      if (getShell()!=null && !getShell().isDisposed()){
	      // The top visible line is saved before replacing the text and restored after, keeping
	      // the user's scroll position as the log grows.
	      int topIndex = logText.getTopIndex();
	      logText.setText(log);
	      logText.setTopIndex(topIndex);
      }else{
    	  logger.info("CompileDialog shell closed,so ending all the process forked for it.");
    	  compiler.cancel();
      }
   }

   /**
    * An errorIcon of -1 means success and restores the application icons. Any other value is an
    * SWT system icon constant; only SWT.ICON_WARNING also shows the message and the output lines,
    * while other icons change just the icon and the status text.
    */
   public void updateStatus(String statusMessage, String message, int errorIcon)
   {
	   if (errorIcon != -1)
	   {
		   shell.setImage(shell.getDisplay().getSystemImage(errorIcon));
	   }
	   else{
		   shell.setImages(SwtUtils.loadIcons(shell.getDisplay()));
	   }
	   statusLabel.setText(statusMessage);
	   // OK follows the runner state, so a status update during compiling leaves it disabled.
	   setOkEnabled(compiler.getProcessRunner().isFinished());
	   // Reapplies the current expanded state so the item matches the size chosen below.
	   detailsItem.setExpanded(expanded);
	   if(errorIcon == -1){		   
		   outputLink.setText(SWTReader.getKprMessages().getString("outputfile_generated"));
		   outputText.setText(SWTReader.getKprMessages().getString("output_file")+" : " + compiler.getOutputName());
		   // Each such call adds the line heights to both stored heights, so the shell grows to
		   // show the new output lines whether collapsed or expanded.
		   collapsedShellHeight = collapsedShellHeight+outputLink.getSize().y+outputText.getSize().y;
		   expandedShellHeight = expandedShellHeight+outputLink.getSize().y+outputText.getSize().y;
	   }else if(errorIcon == SWT.ICON_WARNING){
		   detailLabel.setText(message);
		   outputLink.setText(SWTReader.getKprMessages().getString("outputfile_generated"));
		   outputText.setText("Output File : " + compiler.getOutputName());
		   collapsedShellHeight = collapsedShellHeight+detailLabel.getSize().y+outputLink.getSize().y+outputText.getSize().y;
		   expandedShellHeight = expandedShellHeight+detailLabel.getSize().y+outputLink.getSize().y+outputText.getSize().y;
	   }
	   // Picks the stored height that matches the current expanded state.
	   if(expanded){
		   shell.setSize(shellWidth,expandedShellHeight);
	   }else{
	   shell.setSize(shellWidth, collapsedShellHeight);
	   }
   }
}
