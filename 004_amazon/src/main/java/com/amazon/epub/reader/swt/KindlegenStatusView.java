package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.dialog.CompileDialog;
import com.amazon.epub.reader.view.CompileListener;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;

/**
 * User Interface for KindleGen. Passes conversion results and log output to the view.
 */
public class KindlegenStatusView implements CompileListener {

    private final Logger logger = Logger.getLogger(KindlegenStatusView.class.getName());

    private CompileDialog view;

    /**
     * constructor for KindlegenStatusView
     *
     * @param view the View class
     */
    public KindlegenStatusView(CompileDialog view) {
        this.view = view;
    }

    public void onCompileResult(int exitCode) {
        // -1 is passed to the view unchanged when the exit code is 0.
        int style = -1;
        String message;
        String detail = "";

        //disable cancel button and enable ok button
        view.setCancelEnabled(false);
        view.setOkEnabled(true);
        if (exitCode == 0) { // success
            // %-75s left-justifies the text and pads it with spaces to at least 75 characters.
            // Longer text is kept whole.
            message = String.format("%-75s", (SWTReader.getKprMessages().getString("kindlegen_successful")));
        } else if (exitCode == 1) { // success, with warnings
            message = String.format("%-75s", (SWTReader.getKprMessages().getString("kindlegen_successful")));
            style = SWT.ICON_WARNING;
            detail = SWTReader.getKprMessages().getString("kindlegen_warnings");
        } else {
            message = String.format("%-75s", (SWTReader.getKprMessages().getString("kindlegen_failed")));
            style = SWT.ICON_ERROR;
        }
        view.updateStatus(message, detail, style);
    }

    public void onStatus(String log) {
        view.setLogText(log);
    }

}
