package com.amazon.epub.reader.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Turns key presses into numeric command codes and passes them to the panel, but only when the
 * controller reports the command as enabled.
 */
public class KeyMapper implements KeyListener
{

    //stores the main panel
    final PreviewerPanel reader;
    final Navigable controller;

    public KeyMapper(PreviewerPanel livePanel, Navigable controller)
    {
        this.reader = livePanel;
        this.controller = controller;
    }

    public void keyReleased(KeyEvent e) {
        // This method intentionally left blank.
    }

    public void keyPressed(KeyEvent e) {
        // The code -1 means no command; isCommandEnabled is still asked about it.
        int commandCode = translateKey(e);
        // If the command is not enabled, don't issue them at the 
        // KeyMapper level
        if(controller.isCommandEnabled(commandCode)){
            this.reader.handleCommand(commandCode);
        }
    }

    // Maps a key event to a command code, or -1 if the key has no command
    private int translateKey(KeyEvent e)
    {
        // MOD1 is the platform's primary modifier and MOD2 is Shift. MOD1 with Shift uses the
        // first table, MOD1 alone uses the second, and no MOD1 uses the third.
        if (((e.stateMask & SWT.MOD1) != 0))
        {
            if (((e.stateMask & SWT.MOD2) != 0))
            {
                switch(e.keyCode){
                    case 'F':
                    case 'f':
                        return 5;
                    case 'h':
                    case 'H':
                        return 37;
                    case 'r':
                    case 'R':
                        return 21;
                    default:
                        return -1;
                }
            }
            else{
                switch(e.keyCode){
                case '=':
                    return 40;
                case 'b':
                case 'B': return 2;
                case 't':
                case 'T': return 3;
                case 'r':
                case 'R':
                    return 4;
                case 'N' :
                case 'n' :  return 22;
                case 'p':
                case 'P':
                    return 46;
                case 'u' :
                case 'U' :  return 47;
                case ']': return 38;
                case '[': return 39;
                // Zoom commands are 23 plus a zero-based level, where fontSizeIndex is treated as
                // one-based. For example, at fontSizeIndex 3, Up gives 26 (level 4) and Down gives
                // 24 (level 2).
                case SWT.ARROW_UP:
                    // Select next Zoom Level
                    if (reader.fontSizeIndex + 1 > reader.fontSizes.length)
                        return -1;
                    return 23+(reader.fontSizeIndex);
                case SWT.ARROW_DOWN:
                    // Select previous Zoom Level
                    if (reader.fontSizeIndex - 1 < 1)
                        return -1;
                    return 23+(reader.fontSizeIndex-2);
                case SWT.ARROW_LEFT:
                    return 10;
                case SWT.ARROW_RIGHT:
                    return 9;
                // Key '0' picks the tenth level (23+9 = 32), and only if at least 10 zoom levels
                // exist.
                case '0':
                    if (10 > reader.fontSizes.length)
                        return -1;
                    return 32;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    {
                    // Digits 1 to 9 pick levels 1 to 9 directly: '4' gives 26, provided fontSizes
                    // has at least 4 entries.
                    int i = e.keyCode-'0';
                    if (i > reader.fontSizes.length)
                        return -1;
                    return 23+(i-1);
                }
                }
            }
        }
        else{
            switch(e.keyCode){
            case SWT.TAB:
            {
               // Shift+Tab and Tab give separate commands (44 and 43).
               if((e.stateMask & SWT.MOD2) != 0){
                    return 44;
               }
               else{
                   return 43;
               }
            }
            case SWT.ARROW_UP:
            {
                return 34;
            }
            case SWT.ARROW_DOWN:
            {
                return 35;
            }
            case SWT.ARROW_LEFT:
            {
                return 8;
            }
            case SWT.ARROW_RIGHT:
            {
                return 7;
            }
            case SWT.F5:
            {
                return 41;
            }
            case SWT.F6:
            {
                return 42;
            }
            }
        }
        // No command for this key
        return -1;
    }
}
