/*
 * Builds the search dialog: a query field, three radio buttons for forward, backward or
 * search-list mode, and a Search button. SearchButtonListener gets the field and two of the radios
 * and reads their selection at click time to choose the search mode and command.
 * LanguageChangeListener gets the shell and all four buttons so their labels can be redrawn when
 * the language changes.
 */
package com.amazon.epub.reader.swt;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.swt.util.ShellDialog;

final class SearchDialog extends ShellDialog {
    final ReaderViewComposite view;

    SearchDialog(ReaderViewComposite view) {
        super();
        this.view = view;
    }

    @Override
    protected void buildContent(Shell shell) {
        shell.setText(SWTReader.getKprMessages().getString("search"));
        MigLayout layout = new MigLayout();
        shell.setLayout(layout);
        layout.setLayoutConstraints("fill");
        final Text searchText = new Text(shell, SWT.BORDER);
        searchText.setLayoutData((" growx, span, wrap"));

        // Radios in the same shell form one group, so selecting one clears the others. Forward is
        // never read directly: SearchButtonListener treats "neither search list nor backward" as
        // forward.
        final Button forwardButton = new Button(shell, SWT.RADIO);
        forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
        forwardButton.setSelection(false);

        final Button backwardButton = new Button(shell, SWT.RADIO);
        backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
        backwardButton.setSelection(false);

        final Button searchListButton = new Button(shell, SWT.RADIO);
        searchListButton.setText(SWTReader.getKprMessages().getString("search_list"));
        // Ends the radio row, so the Search button starts a new line.
        searchListButton.setLayoutData("wrap");
        // By default open search list
        searchListButton.setSelection(true);

        final Button searchButton = new Button(shell, SWT.PUSH);
        searchButton.setText(SWTReader.getKprMessages().getString("search"));
        searchButton.setLayoutData("growx ");
        // Tab order follows the visual order: query, the three modes, then Search.
        shell.setTabList(new Control[] { searchText, forwardButton, backwardButton,
                searchListButton, searchButton});
        // Enter starts the search; SearchButtonListener also routes default selection to the same
        // search path.
        shell.setDefaultButton(searchButton);

        //add a listener to listen to the language event.
        shell.addListener(SWT.Selection,
                new LanguageChangeListener(this, shell, forwardButton, backwardButton, searchListButton, searchButton));


        // The forward radio is not passed because forward is the fallback mode.
        searchButton.addSelectionListener(new SearchButtonListener(this, searchText, searchListButton, backwardButton));
    }
}
