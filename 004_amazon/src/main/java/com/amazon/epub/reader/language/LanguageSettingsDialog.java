/*
 * Builds a settings window with a read-only combo of UI languages and a Close button, and saves
 * the chosen language to the reader's preferences. populateLanguageCombo fills the combo from
 * SWTReader's locale map, preselects an entry and records the starting language code. The combo's
 * listener then tracks the current and previous codes. Closing the window and pressing Close run
 * the same check: they turn both codes into numeric ids through SWTReader's language id map, then
 * write and flush LANGUAGE_PREFERENCE_KEY when the stored text differs. The selected combo index
 * is static, so it carries over from one dialog instance to the next.
 */
package com.amazon.epub.reader.language;

import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LanguageSettingsDialog extends ShellDialog{
	
    /**
     * Code of the language shown in the combo. It is set in populateLanguageCombo, so buildContent
     * must run that method before either save path reads this field.
     */
    private String selectedLanguageCode;
    /**
     * Code selected before the latest combo change. It equals selectedLanguageCode until the user
     * picks an entry.
     */
    private String previousLanguageCode;
    /**
     * Shared by all instances. -1 means not yet chosen, so the next populateLanguageCombo derives
     * it from the current locale; after that the last pick is reused.
     */
    private static int selectedIndex = -1;
    
    private Logger logger =  Logger.getLogger(SWTReader.class.getPackage().getName());
    
	@Override
	protected void buildContent(Shell sShell) {
		sShell.addShellListener(new ShellListener() {

			public void shellActivated(ShellEvent shellevent) {
			}

			// Runs when the window system closes the shell, so a choice is saved even when the
			// Close button is not used.
			public void shellClosed(ShellEvent shellevent) {
				// Both codes must be keys of the language id map. A missing key yields null, and
				// the toString call then throws.
				String languageid = 
					((Integer) SWTReader.getLanguageIdMap()
							.get(selectedLanguageCode)).toString();
				String prevuge = 
					((Integer) SWTReader.getLanguageIdMap()
							.get(previousLanguageCode)).toString();
				// Writes when either id differs from the stored text. Example: stored "3", the
				// user picks id 5 and then id 3 again. Previous is now 5, which differs from "3",
				// so "3" is written again.
				if(!languageid.equals(SWTReader.getReaderpreferences()
						.get("LANGUAGE_PREFERENCE_KEY", null)) ||
                    !prevuge.equals(SWTReader.getReaderpreferences()
                            .get("LANGUAGE_PREFERENCE_KEY", null))){
					SWTReader.getReaderpreferences().put("LANGUAGE_PREFERENCE_KEY", languageid);
					try{
                        // A flush failure is only logged; the value put just before is not rolled
                        // back.
                        SWTReader.getReaderpreferences().flush();
					} catch(BackingStoreException exception){
                        logger.log(Level.SEVERE, "Error while flushing the language preferences to the backing store " + exception);
					}
				}
			}

			public void shellDeactivated(ShellEvent shellevent) {
			}

			public void shellDeiconified(ShellEvent shellevent) {
			}

			public void shellIconified(ShellEvent shellevent) {
			}
		});
        sShell.setText(SWTReader.getKprMessages().getString("language_settings"));
        // Two columns with 10-pixel outer gaps and two rows separated by a 50-pixel gap; "fill" is
        // added as the layout constraint on the next line.
        MigLayout sShellMiglayout = new MigLayout("", "10[][]10", "[]50[]");
        sShell.setLayout(sShellMiglayout);
        sShellMiglayout.setLayoutConstraints("fill");
    	Label label = new Label(sShell, SWT.NONE);
    	label.setText(SWTReader.getKprMessages().getString("ui_language"));
    	// The label takes column 0 of row 0 and the combo column 1 of the same row. The Close
    	// button sits below the combo, right-aligned; the combo and button have fixed widths of
    	// 150 and 75.
    	label.setLayoutData("cell 0 0, gapright 10, growx");
    	Combo languagecCombo = new Combo(sShell,SWT.READ_ONLY);
    	populateLanguageCombo(languagecCombo);
    	languagecCombo.setLayoutData("cell 1 0, w 150!, align left");
    	Button buttonClose = new Button(sShell, SWT.PUSH);
    	buttonClose.setText(SWTReader.getKprMessages().getString("close"));
    	buttonClose.setLayoutData("cell 1 1, w 75!, align right");
    	sShell.setTabList(new Control[]{languagecCombo,buttonClose});
    	// As the default button, Close is triggered by Enter in the shell, which saves and then
    	// closes.
    	sShell.setDefaultButton(buttonClose);
		buttonClose.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent selectionevent) {
			}

			// Saves with the same rule as shellClosed, then closes the dialog through close().
			public void widgetSelected(SelectionEvent selectionevent) {
				String languageid = 
					((Integer) SWTReader.getLanguageIdMap()
							.get(selectedLanguageCode)).toString();
				String prevuge = 
					((Integer) SWTReader.getLanguageIdMap()
							.get(previousLanguageCode)).toString();
				if(!languageid.equals(SWTReader.getReaderpreferences()
						.get("LANGUAGE_PREFERENCE_KEY", null)) ||
                    !prevuge.equals(SWTReader.getReaderpreferences()
                            .get("LANGUAGE_PREFERENCE_KEY", null))){
					SWTReader.getReaderpreferences().put("LANGUAGE_PREFERENCE_KEY", languageid);
					try{
                        SWTReader.getReaderpreferences().flush();
					} catch(BackingStoreException exception){
                        logger.log(Level.SEVERE, "Error while flushing the language preferences to the backing store " + exception);
					}
				}
				close();
			}
		});
    	// pack sizes the shell to the layout's preferred size before layout places the controls.
    	sShell.pack();
    	sShell.layout();
	}
	
	public static void setSelectedIndex(int index){
		selectedIndex = index;
	}
	
	/**
	 * Items follow the locale map's iteration order, so combo index i matches the i-th map entry,
	 * and the static selectedIndex relies on that order staying the same between openings.
	 * Example: entries en, de, fr, with the current locale equal to de's Locale and no earlier
	 * choice, give selectedIndex 1.
	 */
	private void populateLanguageCombo(final Combo combo){
		Map localemap = SWTReader.getLocalemap();
		Locale currentLocale = SWTReader.getCurrentLocale();
		String[] langs = new String[(localemap.size())];
		int i = 0;
		for (Iterator iter = localemap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Display names come from SWTReader's languages bundle, keyed by the map key. The
			// Locale value is used only for the current-locale match.
			langs[i] = SWTReader.getLanguages().getString((String)entry.getKey());
			Locale loc = (Locale)entry.getValue();
			if(selectedIndex==-1 && currentLocale.equals(loc)){
				selectedIndex = i;
			}
			i++;
		}
		combo.setItems(langs);
		combo.select(selectedIndex);
		// The code is read back from the displayed name, and the previous code starts equal to it.
		// A save with no change then writes only if the stored value differs.
		selectedLanguageCode = SWTReader.getLanguageCode(combo.getText());
		previousLanguageCode = selectedLanguageCode;
		combo.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			// Moves the current code into previousLanguageCode before reading the new one, and
			// keeps the index statically for the next dialog.
			public void widgetSelected(SelectionEvent e) {
				previousLanguageCode = selectedLanguageCode;
				selectedLanguageCode = SWTReader.getLanguageCode(combo.getText());
                setSelectedIndex(combo.getSelectionIndex());
			}});
	}
	
}
