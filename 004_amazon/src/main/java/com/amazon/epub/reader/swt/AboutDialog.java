package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.util.SwtUtils;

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

public class AboutDialog {

    private final Shell shell;
    /**
     * The one dialog reused across calls; after its shell is disposed it is replaced on the next
     * showDialog call.
     */
    private static AboutDialog instance;
    private StyledText styledText;
    private Label descriptionLabel;
    /**
     * Locale the visible texts were last loaded for; the shell's Selection listener compares it
     * with the current locale to decide whether to reload.
     */
    private Locale locale;
    
    private Logger logger = Logger.getLogger(AboutDialog.class.getName());

    public static synchronized  void  showDialog(Display display) {
        // A disposed shell means the dialog was closed with OK or the window trim, so a fresh
        // instance has to be built rather than reactivated.
        if ( instance != null && !(instance.shell.isDisposed() ) )
            instance.shell.setActive();
        else
        {
            instance = new AboutDialog(display);
            instance.shell.open();
        }
    }

    public static synchronized void showDialogFor(Shell parentShell) {
        showDialog(parentShell.getDisplay());
        // Runs after showDialog, which has just set instance, so instance is not null here; the
        // window is then moved next to the given parent shell.
        ShellDialog.positionNear(instance.shell, parentShell, true);
    }

    /**
     * Create the About dialog.
     */
    private AboutDialog(Display display) {
        // Fixed heading text shown in bold; unlike the other texts it is not taken from the
        // message bundle.
        final String nameAndVersion = "Kindle Previewer";

        shell = new Shell(display, SWT.DIALOG_TRIM);
        shell.setText(SWTReader.getKprMessages().getString("About_Kindle_Previewer"));
        
        // Window icons are set only on platforms whose PlatformManager entry reports that a shell
        // needs them.
        if(PlatformManager.getPlatform().needShellIcon()) {
            shell.setImages(SwtUtils.loadIcons(display));
        }
        locale = SWTReader.getCurrentLocale();

        MigLayout mig = new MigLayout();
        shell.setLayout(mig);

        
        // The bold heading font is derived from the shell's default font: same face, two points
        // larger.
        FontData fontData = shell.getFont().getFontData()[0];
        Label shortNameAndVersionText = new Label(shell, SWT.LEFT);
        Font boldFont = new Font(shell.getDisplay(), new FontData(fontData.getName(), fontData.getHeight() + 2, SWT.BOLD));
        shortNameAndVersionText.setFont(boldFont);
        shortNameAndVersionText.setText(nameAndVersion);

        shortNameAndVersionText.setLayoutData("growx, gapbottom 10, wrap");

        
        // A StyledText is used instead of a Label so that part of the text can be styled; making
        // it read-only and giving it the shell background makes it look like a label.
        styledText = new StyledText(shell, SWT.LEFT);
        styledText.setEditable(false);
        styledText.setBackground(shell.getBackground());
        styledText.setText(SWTReader.getKprMessages().getString("version") + ": " + 2.71 + "\n " + SWTReader.getKprMessages().getString("copyright"));
        styledText.setLayoutData("growx, gapbottom 20, wrap");
       
        // Bolds the first 8 characters of the text set above, counted from its start.
        StyleRange styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = 8;
        styleRange.fontStyle = SWT.BOLD;
        styledText.setStyleRange(styleRange);

        
        
        descriptionLabel = new Label(shell, SWT.LEFT);
        descriptionLabel.setText(SWTReader.getKprMessages().getString("about_kpr_description"));

        descriptionLabel.setLayoutData("growx, wrap, gapbottom 10");

        Button btnOk = new Button(shell, SWT.PUSH);
        btnOk.setText(SWTReader.getKprMessages().getString("ok"));
        btnOk.setFocus();
        // Pressing the button and default selection (for example Enter) both dispose the shell,
        // which closes the dialog and lets showDialog build a new one next time.
        btnOk.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
                shell.dispose();
				
			}
			public void widgetSelected(SelectionEvent arg0) {
                shell.dispose();
				
			}
        });

        // Keeps the button at the bottom right, at least three times its preferred width.
        btnOk.setLayoutData("bottom, right, wmin pref*3");

        
        // Reacts to a Selection event sent to the shell itself; the texts are reloaded only if the
        // current locale differs from the stored one.
        shell.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event event) {
                System.out.println("Language settings has changed. Previous Language : " + getLocale().getLanguage() + "Current Language : " +
                		SWTReader.getCurrentLocale().getLanguage());
                logger.log(Level.INFO, "Language settings has changed. Previous Language : " + getLocale().getLanguage() + "Current Language : " +
                		SWTReader.getCurrentLocale().getLanguage());
                if(!SWTReader.getCurrentLocale().equals(getLocale())){
                	shell.setText(SWTReader.getKprMessages().getString("About_Kindle_Previewer"));
                    // On reload, the version line also carries the bundle's "beta" text in
                    // parentheses, unlike the text set in the constructor.
                    styledText.setText(SWTReader.getKprMessages().getString("version") + ": " + 2.71 +" ("+ SWTReader.getKprMessages().getString("beta") +")" + "\n "   + SWTReader.getKprMessages().getString("copyright"));
                    descriptionLabel.setText(SWTReader.getKprMessages().getString("about_kpr_description"));
                    // Recording the new locale stops later events with the same locale from
                    // reloading the texts again.
                    setLocale(SWTReader.getCurrentLocale());
                }
            }
        });


        // Sizes the shell to the preferred size of the widgets laid out above.
        shell.pack();

    }
 
	public Locale getLocale() {
		return locale;
	}
	 

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
