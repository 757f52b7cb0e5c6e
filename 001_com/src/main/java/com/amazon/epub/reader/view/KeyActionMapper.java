/*
 * Translates key presses into numeric action ids and forwards each id to the preview pane only if
 * the owning view's ActionSupport accepts it. Combinations with the primary modifier MOD1, alone
 * or with Shift (MOD2), map letters, arrows and digits. Plain arrow keys map on their own, and
 * every other key becomes -1. Key releases are ignored.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class KeyActionMapper implements KeyListener {
    final PreviewPane reader;
    final ActionSupport support;

    public KeyActionMapper(PreviewPane reader, ActionSupport support) {
        this.reader = reader;
        this.support = support;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        // With no book loaded, every key is ignored.
        if (reader.getCurrentBook() == null)
            return;

        int projected = toAction(event);
        if (support.supportsAction(projected)) {
            reader.handleAction(projected);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    private int toAction(KeyEvent event) {
        if ((event.stateMask & SWT.MOD1) != 0) {
            // If MOD1 and MOD2 are held with a key other than f or r, control falls through to the
            // MOD1-only mapping, so MOD1+Shift+B still yields 2.
            if ((event.stateMask & SWT.MOD2) != 0) {
                switch (event.keyCode) {
                case 'f':
                case 'F':
                    return 5;
                case 'r':
                case 'R':
                    return 21;
                }
            }

            switch (event.keyCode) {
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
                return 31;
            case 'u':
            case 'U':
                return 32;
            case SWT.ARROW_RIGHT:
                return 9;
            case SWT.ARROW_LEFT:
                return 10;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
                // Digit keys select a zoom level: '3' gives index 3 and action 23 + 2 = 25. A
                // digit above zoomLevels.length yields -1, for example '6' with five levels.
                int index = event.keyCode - '0';
                if (index > reader.zoomLevels.length)
                    return -1;
                return 23 + (index - 1);
            }
        } else {
            switch (event.keyCode) {
            case SWT.ARROW_RIGHT:
                return 7;
            case SWT.ARROW_LEFT:
                return 8;
            }
        }
        return -1;
    }

}
