package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.support.SwtUtils;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 *	About Kindle Previewer
 */
public class AboutDialog {
	private final Shell shell;

	/**
	 * Shared by show and showFor; it still points at the old dialog after its shell is disposed,
	 * which is why show checks isDisposed and not only null.
	 */
	private static AboutDialog instance;
	private StyledText styledText;

	private Label descriptionLabel;
	/**
	 * Locale the visible strings were built with; the shell listener compares it with the current
	 * locale.
	 */
	private Locale locale;
	
	private Logger logger = Logger.getLogger(AboutDialog.class.getName());

/********************************************************************************
	Static Methods to Show About Kindle Previewer Dialog
********************************************************************************/
	/**
	 * Show the about kindle previewer dialog
	 * @param display the display
	 */
	public synchronized static void show(Display display) {
		// check if previous create dialog exist
		if (instance != null && !instance.shell.isDisposed()) {
			// An open dialog is brought to the front instead of a second one being created.
			instance.shell.setActive();
		}else {
			// Reached on the first call, or after the OK button has disposed the previous shell.
			instance = new AboutDialog(display);
			instance.shell.open();
		}
	}

	/**
	 *	Show the about kindle previewer dialog
	 *	@param parent the parent shell.  The about window will be located over this window.
	 */
	public synchronized static void showFor(Shell parent) {
		// After show returns, instance refers to a live dialog, so the positioning below can use
		// its shell.
		show(parent.getDisplay());
		// set location
		ShellDialog.positionNear(instance.shell, parent, true);
	}

/********************************************************************************
	Instance
********************************************************************************/
	private AboutDialog(Display display) {
		String appTitle = "Kindle Previewer";
	      
		// DIALOG_TRIM gives a title bar and close box; with no parent shell the window is
		// top-level.
		shell = new Shell(display, SWT.DIALOG_TRIM);
		shell.setText(SWTReader.getKprMessages().getString("About_Kindle_Previewer"));
	
		if (PlatformLauncher.getPlatform().needShellIcon()) {
			shell.setImages(SwtUtils.loadIcons(display));
		}

		// remember the language the strings were built with
		locale = SWTReader.getCurrentLocale();	
		
		MigLayout layout = new MigLayout();
		shell.setLayout(layout);

	    //title
		FontData fontData = shell.getFont().getFontData()[0];
		Label prefText = new Label(shell, SWT.LEFT);
		// The title uses the shell's default face, two points larger and bold, so a 10-point
		// default gives a 12-point title.
		prefText.setFont(new Font(shell.getDisplay(),
	          new FontData(fontData.getName(), fontData.getHeight()+2, SWT.BOLD)));
		prefText.setText(appTitle);
		prefText.setLayoutData("growx, gapbottom 10, wrap");

		// version/copyright
		styledText = new StyledText(shell, SWT.LEFT);
		styledText.setEditable(false);
		// Matching the shell background makes the read-only text look like a label.
		styledText.setBackground(shell.getBackground());
		styledText.setText(SWTReader.getKprMessages().getString("version")+ ": " + 2.8 + "\n " + SWTReader.getKprMessages().getString("copyright"));
		styledText.setLayoutData("growx, gapbottom 20, wrap");
		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		// Bolds the first eight characters of the text, counted from the start of the translated
		// version label.
		styleRange.length = 8;
		styleRange.fontStyle = SWT.BOLD;
		styledText.setStyleRange(styleRange);

		//description
		descriptionLabel = new Label(shell, SWT.LEFT);
		descriptionLabel.setText(SWTReader.getKprMessages().getString("about_kpr_description"));
		descriptionLabel.setLayoutData("growx, wrap, gapbottom 10");
		
		
		//ok button
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(SWTReader.getKprMessages().getString("ok"));
		// With focus on OK, either the default action or a click reaches a listener method that
		// disposes the shell.
		okButton.setFocus();
		okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				shell.dispose();
			}
	
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
			}
		});
		// The button is kept at least three times its preferred width and anchored at the bottom
		// right.
		okButton.setLayoutData("bottom, right, wmin pref*3");
	    
		// add a listener to dynamically update the strings
		shell.addListener(SWT.Selection,new Listener() {
			public void handleEvent(Event event) {
				System.out.println("Language settings has changed. Previous Language : " + getLocale().getLanguage() + "Current Language : " + SWTReader.getCurrentLocale().getLanguage());
				logger.log(Level.INFO,"Language settings has changed. Previous Language : " + getLocale().getLanguage() + "Current Language : " + SWTReader.getCurrentLocale().getLanguage());
				// only if there was a change in language
				if(!SWTReader.getCurrentLocale().equals(getLocale())){
					// update the strings
					shell.setText(SWTReader.getKprMessages().getString("About_Kindle_Previewer"));
					styledText.setText(SWTReader.getKprMessages().getString("version")+ ": " + 2.8 + " ("+ SWTReader.getKprMessages().getString("beta") +")" + "\n " + SWTReader.getKprMessages().getString("copyright"));
					descriptionLabel.setText(SWTReader.getKprMessages().getString("about_kpr_description"));
					
					// Recording the new locale makes a later event with the same language skip the
					// rebuild.
					setLocale(SWTReader.getCurrentLocale());
		 		}
			}		
		});		
		// The shell is sized once here; the locale listener changes texts without packing again.
		shell.pack();
	}
	
	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
