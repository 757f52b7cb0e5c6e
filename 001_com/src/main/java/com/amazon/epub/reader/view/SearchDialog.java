/*
 * Builds the search dialog: a text field, three radio buttons for forward, backward or list
 * search, and a Search button. The Search button passes the field and two of the radios to
 * SearchListener.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.toolbar.ShellDialog;

class SearchDialog extends ShellDialog {

  final PreviewPane preview;
  
  SearchDialog(PreviewPane preview) {
    this.preview = preview;
  }

  @Override
  protected void buildContent(Shell shell) {
    shell.setText("Search");

    MigLayout layout = new MigLayout();
    shell.setLayout(layout);
    layout.setLayoutConstraints("fill");

    Text searchField = new Text(shell, SWT.BORDER);
    searchField.setLayoutData(" growx, span, wrap");
    
    Button bForward = new Button(shell, SWT.RADIO);
    bForward.setText("Forward");
    // Radios in one shell exclude each other; Search List starts selected, so a list search is the
    // default.
    bForward.setSelection(false);
    
    Button bBackward = new Button(shell, SWT.RADIO);
    bBackward.setText("Backward");
    bBackward.setSelection(false);
    
    Button bSearchList = new Button(shell, SWT.RADIO);
    bSearchList.setText("Search List");
    bSearchList.setLayoutData("wrap");
    bSearchList.setSelection(true);

    Button search = new Button(shell, SWT.PUSH);
    search.setText("Search");
    search.setLayoutData("growx ");

    // Tab order runs from the field through the radios to the button; Search is the default
    // button, so Enter in the field searches.
    shell.setTabList(new Control[] { searchField, bForward, bBackward, bSearchList, search, });
    shell.setDefaultButton(search);

    // Forward is not passed: SearchListener treats any choice other than Search List or Backward
    // as forward.
    search.addSelectionListener(new SearchListener(this, searchField, bSearchList, bBackward));
  }
}
