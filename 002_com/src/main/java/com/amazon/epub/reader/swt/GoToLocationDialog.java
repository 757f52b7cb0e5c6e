package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.swt.util.ShellDialog;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Used to present the Go to Location dialog.
 */
class GoToLocationDialog extends ShellDialog {

    final ReaderViewComposite view;

    /**
     * Create a Go to Location dialog for the specified ReaderViewComposite.
     *
     * @param view The ReaderViewComposite.
     */
    GoToLocationDialog(final ReaderViewComposite view) {
        super();
        this.view = view;
    }

    @Override
    protected void buildContent(final Shell shell) {
        shell.setText(SWTReader.getKprMessages().getString("go_to_location"));

        shell.setLayout(new MigLayout("fill"));

        new Label(shell, SWT.NONE).setText(SWTReader.getKprMessages().getString("Location"));

        final Text locationText = new Text(shell, SWT.BORDER);
        locationText.setLayoutData(" w 100!");

        final Button goButton = new Button(shell, SWT.PUSH);
        goButton.setText(SWTReader.getKprMessages().getString("go"));
        goButton.setLayoutData("growx");

        shell.setTabList(new Control[]{locationText, goButton});

        // only digits may be entered
        locationText.addVerifyListener(new VerifyListener() {
            // Rejects the whole edit when any inserted character is not an ASCII digit. Deletions
            // have empty text and always pass.
            public void verifyText(final VerifyEvent e) {
                final String txt = e.text;
                final char[] chrs = new char[txt.length()];
                txt.getChars(0, chrs.length, chrs, 0);
                for (int i = 0; i < chrs.length; i++) {
                    if ((('0' <= chrs[i]) && (chrs[i] <= '9')) == false) {
                        e.doit = false;
                        return;
                    }
                }
            }
        });

        final int maxPosition = this.view.getCurrentBookView().getMaxPosition();
        // The upper bound for the entered location is the location of the maximum position; the
        // listener clamps to it.
        final int maxLocation = this.view.getCurrentBookView().getLocationForPosition(maxPosition);
        goButton.addSelectionListener(new GoToLocationListener(this, locationText, maxLocation));

        // The default button lets Enter in the text field trigger the same Go handling.
        shell.setDefaultButton(goButton);

    }

}
