/*
 * Turns key presses in the reader into numeric action codes and passes each one to the reader
 * panel. That happens only when a view is open and the request handler reports support for the
 * code. Codes depend on the key plus the MOD1 and MOD2 modifiers, and key releases are ignored.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class KeyShortcutListener implements KeyListener {
    final ReaderPanel controller;
    final RequestHandler keyFilter;

    public KeyShortcutListener(final ReaderPanel controller, RequestHandler keyFilter) {
        this.controller = controller;
        this.keyFilter = keyFilter;
    }

    public void keyReleased(KeyEvent e) {
        // ignore
    }

    public void keyPressed(KeyEvent e) {
        if (controller.getCurrentView() == null) {
            return; // nothing to act on without a current view
        }

        // An unmapped key yields -1; whether it is still dispatched is left to keyFilter.supports.
        int mapped = translateKey(e);
        if (keyFilter.supports(mapped)) {
            controller.handleAction(mapped);
        }
    }

    // maps a key event to an action code, -1 when the key has no action
    private int translateKey(KeyEvent e) {
        int keyCode = -1;

        if ((e.stateMask & SWT.MOD1) != 0) {
            // MOD1 plus MOD2 with R returns 21 at once; with any other key it falls through to the
            // MOD1 table, so MOD1+MOD2+T still gives 3.
            if ((e.stateMask & SWT.MOD2) != 0) {
                switch (e.keyCode) {
                case 'r':
                case 'R':
                    return 21;
                }
            }

            // Letters match in either case, and the arrow keys give 9 and 10 here instead of the 7
            // and 8 they give without MOD1.
            switch (e.keyCode) {
            case 't':
            case 'T':
                keyCode = 3;
                break;
            case 'f':
            case 'F':
                keyCode = 5;
                break;
            case 'r':
            case 'R':
                keyCode = 4;
                break;
            case 'b':
            case 'B':
                keyCode = 2;
                break;
            case 'u':
            case 'U':
                keyCode = 30;
                break;
            case '1':
                keyCode = 23;
                break;
            case '2':
                keyCode = 24;
                break;
            case '3':
                keyCode = 25;
                break;
            case '4':
                keyCode = 26;
                break;
            case '5':
                keyCode = 27;
                break;
            case '6':
                keyCode = 28;
                break;
            case SWT.ARROW_RIGHT:
                keyCode = 9;
                break;
            case SWT.ARROW_LEFT:
                keyCode = 10;
                break;
            case 'p':
            case 'P':
                keyCode = 29;
                break;
            default:
            }
        } else {
            // Without MOD1 no other modifier is checked, so Shift with an arrow still maps to 7 or
            // 8; every other key stays -1.
            switch (e.keyCode) {
            case SWT.ARROW_RIGHT:
                keyCode = 7;
                break;
            case SWT.ARROW_LEFT:
                keyCode = 8;
                break;
            default:
            }
        }

        return keyCode;
    }

}
