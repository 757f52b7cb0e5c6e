/*
 * Turns key presses into integer request ids and forwards a request to the ReaderController only
 * when the target CommandHandler says it handles that id. The mapping is split into three tables:
 * keys with both the primary modifier and Shift, keys with the primary modifier alone, and keys
 * without the primary modifier. Any key not in a table maps to -1, which is still offered to the
 * target. Key releases are ignored.
 */
package com.amazon.epub.reader.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Usage: Create a {@link PageKeyListener} and pass it to one or more widgets
 * that can receive keyboard events. Invokes commands on the
 * {@link ReaderController} instance
 * 
 * 
 */
public class PageKeyListener implements KeyListener {

    final ReaderController reader;
    final CommandHandler target;

    public PageKeyListener(ReaderController reader, CommandHandler target) {
        this.reader = reader;
        this.target = target;
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent keyEvent) {

        int request = mapKeyToRequest(keyEvent);

        // The target decides which ids are live, so one listener class can serve widgets that
        // accept different requests.
        if (target.handlesRequest(request)) {
            reader.executeCommand(request);
        }
    }

    private int mapKeyToRequest(KeyEvent keyEvent) {
        // SWT.MOD1 is the platform's primary modifier (Ctrl, or Command on macOS) and SWT.MOD2 is
        // Shift.
        if ((keyEvent.stateMask & SWT.MOD1) != 0) {
            if ((keyEvent.stateMask & SWT.MOD2) != 0) {
                // ctrl+shift+* cases
                switch (keyEvent.keyCode) {
                    // Each case pairs two key codes so that either one yields the same request.
                    case 70:
                    case 102:
                    return 5;
                    case 72:
                    case 104:
                    return 36;
                    case 82:
                    case 114:
                    return 21;
                    default:
                    return -1;
                }
            } else {
                // ctrl+* cases
                switch (keyEvent.keyCode) {
                    case 49: // 1
                    case 50: // 2
                    case 51: // 3
                    case 52: // 4
                    case 53: // 5
                    case 54: // 6
                    case 55: // 7
                    case 56: // 8
                    case 57: { // 9
                        // Digits select slots 1..9 as requests 23..31, and only when reader.slots
                        // has at least that many entries; for example the 3 key gives idx 3 and
                        // request 25.
                        int idx = keyEvent.keyCode - 49 + 1;
                        if (idx > reader.slots.length) {
                            return -1;
                        }
                        return 23 + idx - 1;
                    }
                    case 48: // 0
                        // The 0 key acts as the tenth slot, giving request 32 when at least ten
                        // slots exist.
                        if (10 > reader.slots.length) {
                            return -1;
                        }
                        return 23 + 10 - 1;
                    case 66:
                    case 98:
                    return 2;
                    case 78:
                    case 110:
                    return 22;
                    case 80:
                    case 112:
                    return 45;
                    case 82:
                    case 114:
                    return 4;
                    case 84:
                    case 116:
                    return 3;
                    case 85:
                    case 117:
                    return 46;
                    case 61:
                    return 39;
                    case 91:
                    return 38;
                    case 93:
                    return 37;
                    // With the modifier, the arrows give 10 and 9 instead of the plain 8 and 7
                    // used below.
                    case SWT.ARROW_LEFT:
                    return 10;
                    case SWT.ARROW_RIGHT:
                    return 9;
                    default:
                    return -1;
                }
            }
        } else {
            // single key bindings
            switch (keyEvent.keyCode) {
                case SWT.TAB:
                // Shift is still checked here because only the primary modifier was ruled out
                // above.
                if ((keyEvent.stateMask & SWT.MOD2) != 0) {
                    return 43;
                } else {
                    return 42;
                }
                case SWT.ARROW_UP:
                return 33;
                case SWT.ARROW_DOWN:
                return 34;
                case SWT.ARROW_LEFT:
                // Plain left and right give 8 and 7, which ArticleListWidget handles as previous
                // page and next page.
                return 8;
                case SWT.ARROW_RIGHT:
                return 7;
                case SWT.F5:
                return 40;
                case SWT.F6:
                return 41;
                default:
                return -1;
            }
        }
    }
}
