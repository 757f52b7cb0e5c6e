/*
 * Static methods build the reader's SWT dialogs, each as an anonymous ShellDialog whose
 * buildContent lays out widgets with MigLayout and attaches listeners. Every listener either
 * closes the dialog or calls back into the PreviewerComposite with handleRequest, passing a
 * numeric request code and a one-entry map from SwtUtils.mapOf. The go-to-location dialog turns a
 * typed location into a book position. The search dialog either starts an asynchronous search list
 * or runs a synchronous search and forwards the results. The text dialogs lead to
 * showSizedMessageDialog, the boxes to showMessageBox, and all user-facing text is looked up in
 * SWTReader.getKprMessages().
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.compile.ProcessRunner;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.search.SearchCallback;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.SearchResults;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Static helpers that build the reader's SWT dialogs: go to location, search,
 * plain messages, message boxes and the Kindle for Platform prompt.
 */
public abstract class DialogHelper {

    /**
     * Shared by every static method and by the listeners inside the anonymous dialogs, which log
     * parse failures, language changes and download outcomes through it.
     */
    public static final Logger logger = Logger.getLogger(DialogHelper.class.getName());

    private PlatformPreviewer platform = PlatformManager.getPlatform();

    /**
     * shows the goto location dialog
     *
     * @param parent
     * @param previewer
     */
    public static void showGoToLocationDialog(Shell parent, final PreviewerComposite previewer) {

        // buildContent fills the shell the dialog hands it, and close() inside the button listener
        // ends the dialog after the request has been sent.
        new ShellDialog() {
            @Override
            protected void buildContent(Shell shell) {
                shell.setText(SWTReader.getKprMessages().getString("go_to_location"));
                shell.setLayout(new MigLayout("fill"));

                new Label(shell, SWT.NONE).setText(SWTReader.getKprMessages().getString("Location"));
                final Text text = new Text(shell, SWT.BORDER);

                // In MigLayout the trailing "!" fixes the width at 100 pixels, so the field
                // neither grows nor shrinks with the shell.
                text.setLayoutData(" w 100!");
                final Button button = new Button(shell, SWT.PUSH);

                button.setText(SWTReader.getKprMessages().getString("go"));
                button.setLayoutData("growx");

                // set the tab order explicitly
                shell.setTabList(new Control[]{text, button});

                // only digits may be typed
                text.addVerifyListener(new VerifyListener() {
                    // Any edit that adds a character outside '0'..'9' is refused in full, so
                    // pasting "12a" inserts nothing rather than "12". Deletions arrive with an
                    // empty evt.text, so the loop does not run and they pass.
                    public void verifyText(VerifyEvent evt) {
                        String str = evt.text;
                        char[] input = new char[str.length()];
                        str.getChars(0, input.length, input, 0);
                        for (int i = 0; i < input.length; i++) {
                            if (!('0' <= input[i] && input[i] <= '9')) {
                                evt.doit = false;
                                return;
                            }
                        }
                    }
                });

                // The location of the largest position is the highest value the dialog accepts.
                int maxPosition = previewer.getBookReader().getMaxPosition();
                // Computed once, when the dialog is built. If the last position maps to location
                // 5400, typing 9000 later jumps to 5400.
                final int maxLocation = previewer.getBookReader().getLocationForPosition(maxPosition);
                button.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        // check if empty string
                        if (text.getText().length() == 0) {
                            // Returning without close() keeps the dialog open, so pressing Enter
                            // in an empty field does nothing.
                            return;
                        }
                        String str = text.getText();
                        // -1 stays if parsing fails, and the range check below turns it into
                        // maxLocation. A digit string too large for an int, such as 99999999999,
                        // therefore lands on the last location.
                        int location = -1;
                        try {
                            location = Integer.valueOf(str);
                        } catch (NumberFormatException nfe) {
                            // only digits get through, but the value may be too large
                            logger.info("Exception while parsing " + str + " from the Go to Location Dialog \n " + nfe.getMessage());
                        }

                        // if out of range, set to last location
                        if (location < 0 || location > maxLocation) {
                            // Both ends clamp to the last location, so no entered number is
                            // rejected. Location 0 is within range and passes unchanged.
                            location = maxLocation;
                        }
                        // The user works in locations, and the book reader maps the chosen
                        // location back to a position. That position is what request 16 carries
                        // under the "FileLocKey" key.
                        int fileLoc = previewer.getBookReader().getPositionForLocation(location);
                        previewer.handleRequest(16, SwtUtils.mapOf("FileLocKey", fileLoc));
                        close();
                    }
                });
                // Enter in the text field fires the Go button, which runs the same listener as a
                // click.
                shell.setDefaultButton(button);
            }
        }.open(parent, true);
    }

    /**
     * show the search dialog
     *
     * @param parent
     * @param previewer
     */
    public static void showSearchDialog(Shell parent, final PreviewerComposite previewer) {
        // Opened with false rather than true. Its search button leaves the dialog open when
        // stepping to the next or previous match, so it can be pressed repeatedly.
        new ShellDialog() {

            @Override
            protected void buildContent(final Shell shell) {
                shell.setText(SWTReader.getKprMessages().getString("search"));
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");
                final Text searchText = new Text(shell, SWT.BORDER);
                // "span, wrap" gives the text field the whole first row, which puts the three
                // radio buttons on the row below it.
                searchText.setLayoutData(" growx, span, wrap");

                final Button forwardButton = new Button(shell, SWT.RADIO);
                forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
                forwardButton.setSelection(false);

                final Button backwardButton = new Button(shell, SWT.RADIO);
                backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
                backwardButton.setSelection(false);

                final Button searchListButton = new Button(shell, SWT.RADIO);
                searchListButton.setText(SWTReader.getKprMessages().getString("search_list"));
                searchListButton.setLayoutData("wrap");
                // The search list radio starts selected, so an untouched dialog opens a result
                // list.
                searchListButton.setSelection(true);

                final Button searchButton = new Button(shell, SWT.PUSH);
                searchButton.setText(SWTReader.getKprMessages().getString("search"));
                searchButton.setLayoutData("growx ");

                // explicitly set the tab order
                shell.setTabList(new Control[]{searchText, forwardButton, backwardButton, searchListButton, searchButton});

                // Enter anywhere in the dialog presses Search, and widgetDefaultSelected below
                // routes that to the same code as a click.
                shell.setDefaultButton(searchButton);

                shell.addListener(SWT.Selection, new Listener() {
                    // Runs for Selection events sent to the shell itself. It compares the locale
                    // stored in the dialog (getLocale) with the reader's current locale. Only when
                    // they differ does it reload every label, repack and store the new locale, so
                    // a second event with no change only logs. The two log lines run on every such
                    // event, whether or not the language differed.
                    public void handleEvent(Event event) {
                        // locale has changed since last saved, change UI
                        logger.log(Level.INFO, "Language settings has changed. Previous Language : " + getLocale().getLanguage() +
                                "Current Language : " + SWTReader.getCurrentLocale().getLanguage());
                        System.out.println("Language settings has changed. Previous Language : " + getLocale().getLanguage() +
                                "Current Language : " + SWTReader.getCurrentLocale().getLanguage());
                        if (!SWTReader.getCurrentLocale().equals(getLocale())) {
                            shell.setText(SWTReader.getKprMessages().getString("search"));
                            forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
                            backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
                            searchListButton.setText(SWTReader.getKprMessages().getString("search_list"));
                            searchButton.setText(SWTReader.getKprMessages().getString("search"));
                            // pack resizes the shell to fit the new label lengths, and layout then
                            // repositions the children inside it.
                            shell.pack();
                            shell.layout();
                            // set to new Locale
                            setLocale(SWTReader.getCurrentLocale());
                        }
                    }
                });

                searchButton.addSelectionListener(new SelectionListener() {
                    public void widgetSelected(SelectionEvent event) {
                        // Sets the static MetricsReporter.search field to "1" on every submit,
                        // even if the search later finds nothing or is refused.
                        MetricsReporter.search = "1";
                        // Trimming makes "  word " search for "word", and an input of only spaces
                        // becomes empty. The synchronous path then shows the zero-length warning
                        // for it.
                        String searchToken = searchText.getText().trim();
                        // Construct a enum based on user selected search type.
                        // This could either be "to search result list" or,
                        // "to last/next search result location".
                        SearchMode mode =
                                searchListButton.getSelection() ? SearchMode.OPEN_SEARCH_LIST :
                                        backwardButton.getSelection() ? SearchMode.PREV_SEARCH_LOC : SearchMode.NEXT_SEARCH_LOC;

                        // The asynchronous route is used only when the reader supports search
                        // lists and the list radio is chosen. If searchAsync returns true, the
                        // dialog closes and the SearchCallback built with the previewer takes
                        // over. If it returns false, the dialog stays open and shows a not-found
                        // box.
                        if (previewer.getBookReader().supportsSearchList() && mode == SearchMode.OPEN_SEARCH_LIST) {
                            if (previewer.getBookReader().searchAsync(searchToken, new SearchCallback(previewer, true))) {
                                close();
                            } else {
                                // The argument order is message then title, and the box prints the
                                // title first. The user therefore sees "0 results" on one line and
                                // the not-found text below it.
                                showErrorMessage(previewer.getShell(),
                                        SWTReader.getKprMessages().getString("expression_not_found"),
                                        ("0 " + SWTReader.getKprMessages().getString("results")));
                            }
                        } else {
                            // findMatches has already shown any message, so a null or empty result
                            // only returns and leaves the dialog open for another try.
                            List<Integer> searchResultsLocations = findMatches(searchToken, mode);
                            if (searchResultsLocations == null || searchResultsLocations.isEmpty()) {
                                return;
                            }
                            SearchResults searchResults = new SearchResults(searchToken, searchResultsLocations);

                            // Make DialogueBox disappear for search list. For other type, we want to
                            // Keep the UI as it is.
                            if (searchListButton.getSelection()) {
                                close();
                                previewer.handleRequest(12, SwtUtils.mapOf("SearchText", searchResults));
                            } else {
                                // Launch request for Navigating to Last/Next search location.
                                int eventSource = backwardButton.getSelection() ? 14 : 13;
                                previewer.handleRequest(eventSource, SwtUtils.mapOf("SearchText", searchResults));
                            }
                        }
                    }

                    public void widgetDefaultSelected(SelectionEvent event) {
                        // A default selection, such as Enter on the focused button, behaves
                        // exactly like a click.
                        widgetSelected(event);
                    }

                    /**
                     * Get the matches for searchToken in the book
                     *
                     * @param searchToken the token to search for
                     * @param mode        the selected search type
                     * @return the locations. null if none
                     */
                    private List<Integer> findMatches(String searchToken, SearchMode mode) {
                        // Stays null in both the index-not-ready case and the empty-token case,
                        // which callers treat the same as no matches.
                        List<Integer> searchResultsLocs = null;
                        // The index check comes first, so even a valid token gets the "indexing"
                        // box and a null result while the index is building.
                        if (!previewer.getBookReader().isSearchIndexReady()) {
                            showErrorMessage(previewer.getShell(),
                                    SWTReader.getKprMessages().getString("indexing_taking_place"),
                                    SWTReader.getKprMessages().getString("try_later")
                            );
                        } else if (searchToken != null && searchToken.length() != 0) {
                            searchResultsLocs = previewer.getBookReader().search(searchToken, mode);
                            if (searchResultsLocs == null || searchResultsLocs.isEmpty()) {
                                // The not-found box is shown here, but the null or empty list is
                                // still returned, and the caller ends the search on it.
                                showErrorMessage(previewer.getShell(),
                                        SWTReader.getKprMessages().getString("expression_not_found"),
                                        ("0 " + SWTReader.getKprMessages().getString("results")));
                            }
                        } else {
                            // showWarningMessage uses the error icon, so an empty search is shown
                            // with an error symbol.
                            showWarningMessage(previewer.getShell(),
                                    SWTReader.getKprMessages().getString("zero_length_string"),
                                    SWTReader.getKprMessages().getString("zero_length")
                            );
                        }
                        return searchResultsLocs;
                    }
                });

            }
        }.open(parent, false);

    }


    /**
     * This shows a default message dialog, at most 400 wide.
     *
     * @param parent  - dialog box
     * @param message - String representing the message
     */
    static void showMessageDialog(Shell parent, String message) {
        // 400 is also the ceiling that showSizedMessageDialog enforces, so this dialog gets the
        // widest allowed text.
        showSizedMessageDialog(parent, message, 400);
    }

    /**
     * Dialog box to show custom messages to the user
     *
     * @param parent
     * @param message
     * @param maxWidth
     */
    static void showSizedMessageDialog(final Shell parent, final String message, final int maxWidth) {
        new ShellDialog() {
            @Override
            protected void buildContent(Shell shell) {
                shell.setLayout(new MigLayout("fill"));
                // The dialog takes the parent shell's title, so every message carries the title of
                // the window it came from.
                shell.setText(parent.getText());

                // A read-only multi-line Text wraps long messages. Its text can still be selected,
                // which a Label would not allow.
                Text msg = new Text(shell, SWT.LEFT | SWT.WRAP | SWT.MULTI);
                msg.setEditable(false);
                // Matching the shell background keeps the read-only field from looking like an
                // input box.
                msg.setBackground(shell.getBackground());
                // Caps the width at 400. showSmallMessageDialog's 230 passes unchanged, while a
                // request for 600 becomes 400.
                int width = (maxWidth > 400) ? 400 : maxWidth;
                // With 230 the constraint reads "grow, gapbottom 10, wrap,w 230". The wrap sends
                // the OK button to the row below.
                msg.setLayoutData("grow, gapbottom 10," + " wrap" + "," + "w " + width);
                msg.setText(message);

                Button ok = new Button(shell, SWT.PUSH);
                ok.setText(SWTReader.getKprMessages().getString("ok"));
                ok.setFocus();
                ok.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent event) {
                        close();
                    }

                    public void widgetSelected(SelectionEvent event) {
                        close();
                    }
                });
                // "wmin pref*3" makes OK at least three times its preferred width, and "bottom,
                // center" places it below the message in the middle.
                ok.setLayoutData("bottom, center, wmin pref*3");
                shell.setDefaultButton(ok);
            }
        }.open(parent, true);
    }

    /**
     * MessageDialog to show warnings when a ncx file is missing
     *
     * @param parent
     */
    public static void showMissingNcxMessage(Shell parent) {
        // The resulting text is a heading, a blank line, then the explanation and the how-to hint.
        // It is shown at the default 400-pixel maximum width.
        showMessageDialog(
                parent,
                SWTReader.getKprMessages().getString("missing_ncx_file") + "\n\n" +
                        SWTReader.getKprMessages().getString("book_missing_ncx_file") + " " +
                        SWTReader.getKprMessages().getString("ncx_description") +
                        "\n" + SWTReader.getKprMessages().getString("how_to_create_ncx"));
    }

    /**
     * MessageDialog to show warnings when a toc file is missing
     *
     * @param parent
     */
    public static void showMissingTocMessage(Shell parent) {
        // Same layout as the NCX message: heading, blank line, explanation, then how-to hint.
        showMessageDialog(
                parent,
                SWTReader.getKprMessages().getString("missing_toc") + "\n\n" +
                        SWTReader.getKprMessages().getString("book_missing_toc") +
                        "\n" + SWTReader.getKprMessages().getString("how_to_create_toc"));
    }

    /**
     * MessageDialog to show warnings when a Cover Image file is missing
     *
     * @param parent
     */
    public static void showMissingCoverMessage(Shell parent) {
        // Built the same way as the other missing-item messages, but for the cover image.
        showMessageDialog(
                parent,
                SWTReader.getKprMessages().getString("missing_cover_image") + "\n\n" +
                        SWTReader.getKprMessages().getString("book_missing_cover_image") +
                        "\n" + SWTReader.getKprMessages().getString("how_to_include_cover_image"));
    }

    /**
     * MessageDialog at most 230 wide
     *
     * @param parent
     * @param content
     */
    public static void showSmallMessageDialog(Shell parent, String content) {
        // 230 is below the 400 cap, so this width is used exactly as given.
        showSizedMessageDialog(parent, content, 230);
    }

    /**
     * Displays a dialog to download Kindle for Platform.
     *
     * @param parent
     */
    public static void showKindlePlatformPrompt(final Shell parent) {

        // Logged when the prompt is built, before the user chooses to install or postpone.
        logger.log(Level.INFO, "Asking the user to download Kindle for Platform");

        new ShellDialog() {

            @Override
            protected void buildContent(Shell shell) {

                // Both strings are fetched once when the dialog is built and captured by the
                // download listener for its command and log lines.
                final String kindleForPlatformString = PlatformManager.getPlatform().getKindleForPlatformString();
                final String downloadUrlForKindleForPlatform = PlatformManager.getPlatform().getDownloadUrlForKindleForPlatform();

                shell.setText(parent.getText());
                shell.setLayout(new MigLayout());

                Label infoLabel = new Label(shell, SWT.NONE);
                infoLabel.setText(PlatformManager.getPlatform().getNativeReaderUnAvailableString());
                infoLabel.setLayoutData("wrap, span, gapbottom 10");

                Button download = new Button(shell, SWT.PUSH);
                download.setText(SWTReader.getKprMessages().getString("install_now"));
                // "split, span 2" puts Install and Later in one cell spanning two columns, centred
                // at the bottom under the info label.
                download.setLayoutData("bottom, center, split, span 2");

                download.addSelectionListener(new SelectionListener() {

                    // Left empty, so a default selection does nothing here. The download starts
                    // only on a plain selection, such as a click or Enter through the default
                    // button.
                    public void widgetDefaultSelected(SelectionEvent event) {
                    }

                    public void widgetSelected(SelectionEvent event) {
                        // The dialog closes before the command runs, so it has gone while waitFor
                        // holds this listener until the command exits.
                        close();
                        // open the download URL with the platform's command
                        List<String> commands = PlatformManager.getPlatform().openURLCommand(downloadUrlForKindleForPlatform);
                        ProcessRunner runner = new ProcessRunner(commands, false);
                        Process process = null;
                        try {
                            process = runner.start();
                            process.waitFor();
                            // Reached only when both start and waitFor returned normally. The exit
                            // code is not checked until the test below.
                            logger.log(Level.INFO, "Downloading " + kindleForPlatformString + "from " + downloadUrlForKindleForPlatform);
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
                        } catch (InterruptedException e) {
                            logger.log(Level.WARNING, "Interrupted Exception", e);
                        }
                        // process is null when start threw an IOException. Otherwise a nonzero
                        // exit code marks the failure, and both cases log the same warning.
                        if (process == null || process.exitValue() != 0) {
                            logger.log(Level.WARNING, "Could not download " + kindleForPlatformString +
                                    "from " + downloadUrlForKindleForPlatform);
                        }
                    }
                });

                Button later = new Button(shell, SWT.PUSH);
                later.setText(SWTReader.getKprMessages().getString("later"));
                later.setLayoutData("bottom, center");
                later.addSelectionListener(new SelectionListener() {

                    public void widgetDefaultSelected(SelectionEvent event) {
                    }

                    public void widgetSelected(SelectionEvent event) {
                        // Later only closes the prompt, and nothing is recorded, so a later call
                        // shows the prompt again.
                        close();
                    }
                });

                // Enter chooses Install rather than Later.
                shell.setDefaultButton(download);
            }
        }.open(parent, true);
    }


    /**
     * Shows a message box with an information icon, the title line above the message
     *
     * @param parent
     * @param message
     * @param title
     */
    public static void showErrorMessage(Shell parent, String message, String title) {
        // Uses the information icon. The title goes on the first line, so ("expression not found",
        // "0 results") shows "0 results" above the message.
        showMessageBox(parent, title + "\n" + message, SWT.ICON_INFORMATION | SWT.OK);
    }

    /**
     * Shows a message box with an error icon, the title line above the message
     *
     * @param parent
     * @param message
     * @param title
     */
    public static void showWarningMessage(Shell parent, String message, String title) {
        // Uses the error icon despite the warning name, with the same title-above-message layout
        // as showErrorMessage.
        showMessageBox(parent, title + "\n" + message, SWT.ICON_ERROR | SWT.OK);
    }

    /**
     * helper method to show a message box of integer flag style
     *
     * @param parent
     * @param message
     * @param style
     */
    private static void showMessageBox(Shell parent, String message, int style) {
        // MessageBox.open blocks until the user dismisses the box, and the box takes its title
        // from the parent shell.
        MessageBox dialog = new MessageBox(parent, style);
        dialog.setText(parent.getText());
        dialog.setMessage(message);
        dialog.open();
    }

}
