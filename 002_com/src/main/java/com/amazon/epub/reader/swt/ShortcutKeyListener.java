/*
 * Turns key presses into numeric command ids and sends each one to the reader only when the given
 * filter accepts it. keyToCommand picks a table by modifier (first modifier with the second, first
 * modifier alone, or neither) and returns -1 for keys not bound there.
 */
package com.amazon.epub.reader.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class ShortcutKeyListener implements KeyListener {
    final ReaderViewComposite reader;
    final CommandFilter filter;

    public ShortcutKeyListener(ReaderViewComposite reader, CommandFilter filter) {
        this.reader = reader;
        this.filter = filter;
    }

    public void keyPressed(KeyEvent e) {
        int command = keyToCommand(e);

        // An unbound key still reaches the filter as -1, so the filter decides whether it is
        // dropped.
        if (filter.acceptsCommand(command)) {
            reader.sendRequest(command);
        }
    }

    public void keyReleased(KeyEvent e) {

    }

    // Maps a key stroke to a command id, or -1 when the key is not bound
    private int keyToCommand(KeyEvent e) {
        // In SWT, MOD1 is Ctrl on most platforms and Command on macOS, and MOD2 is Shift.
        if ((e.stateMask & SWT.MOD1) != 0) {
            if ((e.stateMask & SWT.MOD2) != 0) {
                switch (e.keyCode) {
                case 'f':
                case 'F':
                    return 5;
                case 'h':
                case 'H':
                    return 36;
                case 'r':
                case 'R':
                    return 21;
                }

                // With both modifiers held, keys other than F, H and R return -1 here instead of
                // falling through to the single-modifier table.
                return -1;
            }

            switch (e.keyCode) {
            case 'b':
            case 'B':
                return 2;
            case 't':
            case 'T':
                return 3;
            case 'r':
            case 'R':
                return 4;
            case 'p':
            case 'P':
                return 45;
            case 'u':
            case 'U':
                return 46;
            case 'n':
            case 'N':
                return 22;
            case '=':
                return 39;
            case ']':
                return 37;
            case '[':
                return 38;
            // ctrl+(0-9) selects a font size
            case '0':
                // The '0' key selects the tenth font size, so it is bound only when at least
                // ten sizes exist.
                if (10 > this.reader.fontSizes.length) {
                    return -1;
                }
                return 32;
            case '9':
            case '8':
            case '7':
            case '6':
            case '5':
            case '4':
            case '3':
            case '2':
            case '1': {
                    // Digits 1 to 9 map to ids 23 to 31; for example '3' gives 23 + 3 - 1 = 25,
                    // and it is unbound when fewer than three sizes exist.
                    int value = e.keyCode - '0';
                    if (value > this.reader.fontSizes.length) {
                        return -1;
                    }
                    return 23 + value - 1;
                }
            // With the first modifier, left and right arrows give 10 and 9, distinct from the 8
            // and 7 they give alone.
            case SWT.ARROW_LEFT:
                return 10;
            case SWT.ARROW_RIGHT:
                return 9;

            }
        } else {
            // This table ignores modifiers except Shift on Tab, so Shift with an arrow or function
            // key gives the same id as the key alone.
            switch (e.keyCode) {
            case '\t':
                if ((e.stateMask & SWT.MOD2) != 0) {
                    return 43;
                }
                return 42;
            case SWT.ARROW_UP:
                return 33;
            case SWT.ARROW_DOWN:
                return 34;

            case SWT.ARROW_RIGHT:
                return 7;
            case SWT.ARROW_LEFT:
                return 8;
            case SWT.F5:
                return 40;
            case SWT.F6:
                return 41;
            }
        }
        // Also reached when the first modifier is held with a key missing from its table.
        return -1;
    }

}
