package com.amazon.epub.reader.language;

import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.BookOpener;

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

/**
 * This is Language Settings Dialog. This shows the UI language choices
 * and when the user chooses a UI language the selected language is
 * persisted in user preference store.
 */
public class LanguageSettingsDialog extends ShellDialog{

	
	private String selectedLanguageCode;
	
	private String previousLanguageCode;
	
	/**
	 * Because this is static, the chosen index outlives the dialog and is reused when the next
	 * dialog opens. The value -1 means no choice has been made yet.
	 */
	private static int selectedIndex = -1;
	
	/**
	 *Logger reference 
	 */
	private Logger logger = Logger.getLogger(BookOpener.class.getPackage().getName());
	
	/**
	 * Populate the Language Settings Dialog Box with the language choices
	 * and a close button; the chosen language is saved to the preferences
	 * when the shell is closed.
	 */
	@Override
	protected void buildContent(final Shell shell)
	{
		   
		//Adding a shell listener to capture the language selection on the UI
		//and save it to user prefs at the time of window closure
		shell.addShellListener(new ShellListener() {

			@Override
			public void shellIconified(ShellEvent event) {
				// no action needed
			}

			@Override
			public void shellDeiconified(ShellEvent event) {
				// no action needed
				
			}

			@Override
			public void shellDeactivated(ShellEvent event) {
				// no action needed
				
			}

			@Override
			public void shellClosed(ShellEvent event) {
				
				// This throws a NullPointerException if the code has no entry in the language id
				// map.
				String selectedLanguageId = SWTReader.getLanguageIdMap().get(
						selectedLanguageCode).toString();
				String previousLanguageId = SWTReader.getLanguageIdMap()
						.get(previousLanguageCode).toString();

				// The new value is written when either the selected or the previous language
				// differs from the stored preference. So an unchanged choice can still be
				// rewritten when the previous code does not match.
				if (!selectedLanguageId.equals(SWTReader.getReaderpreferences()
						.get("LANGUAGE_PREFERENCE_KEY", null))

						|| !previousLanguageId
								.equals(SWTReader.getReaderpreferences().get(
										"LANGUAGE_PREFERENCE_KEY",
										null))) {

					SWTReader.getReaderpreferences().put(
							"LANGUAGE_PREFERENCE_KEY",
							selectedLanguageId);
					try {
						// The flush persists the new value straight away. If it fails, the failure
						// is only logged, and the value stays in the in-memory preferences.
						SWTReader.getReaderpreferences().flush();
					} catch (BackingStoreException e1) {
						logger.log(
								Level.SEVERE,
								"Error while flushing the language preferences to the backing store "
										+ e1);
					}

				}
			}

			@Override
			public void shellActivated(ShellEvent event) {
				// no action needed
			}
			
			
		});
		
		shell.setText(SWTReader.getKprMessages().getString("language_settings"));
		// The column spec puts 10 pixels of padding at each edge. The row spec puts a 50 pixel gap
		// between the language row and the button row.
		MigLayout migLayout = new MigLayout("", "10[][]10", "[]50[]");
		shell.setLayout(migLayout);
		migLayout.setLayoutConstraints("fill");
		
		//Label to display the Language Text
		final Label languageLabel = new Label(shell, SWT.NONE);
		languageLabel.setText(SWTReader.getKprMessages().getString("ui_language"));
		languageLabel.setLayoutData("cell 0 0, gapright 10, growx");
		
		
		//Add the Combo box of Languages
		final Combo languageCombo = new Combo(shell, SWT.READ_ONLY);
		populateLanguageCombo(languageCombo);
		languageCombo.setLayoutData("cell 1 0, w 150!, align left");

		Button closeButton = new Button(shell,SWT.PUSH);
		closeButton.setText(SWTReader.getKprMessages().getString("close"));
		closeButton.setLayoutData("cell 1 1, w 75!, align right");
		
		shell.setTabList(new Control[] {languageCombo,closeButton});
		shell.setDefaultButton(closeButton);
		//Adding a selection listener to capture the language selection on the UI
		//and save it to user prefs. 
		closeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				
					// This repeats the save done in shellClosed, so closing through the button may
					// run the same check twice. The second check finds the stored value already
					// equal.
					String selectedLanguageId = SWTReader.getLanguageIdMap().get(selectedLanguageCode).toString();
					String previousLanguageId = SWTReader.getLanguageIdMap().get(previousLanguageCode).toString();

						if ((!selectedLanguageId
								.equals(SWTReader.getReaderpreferences().get(
										"LANGUAGE_PREFERENCE_KEY",
										null)))

								|| (!previousLanguageId
										.equals(SWTReader.getReaderpreferences()
												.get("LANGUAGE_PREFERENCE_KEY",
														null)))

						)

						{
	
							SWTReader.getReaderpreferences().put(
									"LANGUAGE_PREFERENCE_KEY",
									selectedLanguageId);
							try {
								SWTReader.getReaderpreferences().flush();
							} catch (BackingStoreException e1) {
								logger.log(
										Level.SEVERE,
										"Error while flushing the language preferences to the backing store "
												+ e1);
							}

						}
							// The dialog closes even when nothing was saved or the flush failed.
							close();
										
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// ignore default selection
				
			}
		});
		
		//initial layout of the dialog
		shell.pack();
		shell.layout();
	}
	
	/**
	 * Set the currently selected language index
	 * 
	 * @param index
	 *            The selected language index
	 */
	public static void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	/**
	 * Populate the Language Combo on the Language Dialog
	 */
	private void populateLanguageCombo(final Combo languageCombo)
	{		
		Map<String, Locale> localeMap = SWTReader.getLocalemap();
		Locale currentLocale = SWTReader.getCurrentLocale();
		int index = 0;
		//Array for the language choices provided by the application
		String[] items = new String[localeMap.size()];
		
		final Iterator<?> entries = localeMap.entrySet().iterator();
		while (entries.hasNext()) {
			final Map.Entry pair = (Map.Entry) entries.next();
			items[index] = SWTReader.getLanguages().getString((String) pair.getKey());
			final Locale locale = (Locale)pair.getValue();
			// This runs only when no index was remembered. It picks the first locale equal to the
			// current one, in the map's iteration order.
			if (selectedIndex == -1 && currentLocale.equals(locale)) {
				selectedIndex = index;
			}
			index++;
		}
		//Sets the items of language combo
		languageCombo.setItems(items);
		// If selectedIndex is still -1 because no locale matched, select does nothing, and getText
		// likely returns an empty string.
		languageCombo.select(selectedIndex);
		selectedLanguageCode = SWTReader.getLanguageCode(languageCombo.getText());
		// Both codes start out equal, so closing without a change writes only when the stored
		// preference already differs.
		previousLanguageCode = selectedLanguageCode;
		
		
		//Adds a listener on the language combo that tracks the selected
		//language and remembers the selected index for later dialogs
		languageCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// This keeps the code from just before this change, not the code the dialog opened
				// with. After two changes, the first choice is lost.
				previousLanguageCode = selectedLanguageCode;
				selectedLanguageCode = SWTReader.getLanguageCode(languageCombo.getText());
				selectedIndex = languageCombo.getSelectionIndex();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// ignore default selection
			}
		});
	}

}
