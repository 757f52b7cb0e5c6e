/*
 * Turns compile callbacks into calls on a BookOpenTask. Status text goes straight to setStatus. A
 * final result code clears busy, enables closing and shows a message padded to 75 characters, with
 * optional detail and a state code.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.task.BookOpenTask;

import java.util.logging.Logger;

/**
 * Implements Compile status interface
 */
public class CompileStatusHandler implements CompileListener {
    private final Logger logger = Logger.getLogger(CompileStatusHandler.class.getName());

    private BookOpenTask view;

    public CompileStatusHandler(BookOpenTask view) {
        this.view = view;
    }

    /**
     * Result 0 gives the success text with state -1 and no detail. Result 1 gives the same text
     * with state 8 and a warning detail. Any other value gives the failure text with state 1.
     */
    public void onCompileResult(int result) {
        int state = -1;
        String message = "";
        String detail = "";
        view.setBusy(false);
        view.setCloseEnabled(true);

        if (result == 0) {
            message = String.format("%-75s", "Kindle Previewer has successfully compiled the book");
        }
        else {
            if (result == 1) {
                message = String.format("%-75s", "Kindle Previewer has successfully compiled the book");
                state = 8;
                detail = "But there are warnings !";
            }
            else {
                message = String.format("%-75s", "Kindle Previewer has failed to compile the book");
                state = 1;
            }
        }

        view.showResult(message, detail, state);
    }

    public void onStatus(String message) {
        view.setStatus(message);
    }
}
