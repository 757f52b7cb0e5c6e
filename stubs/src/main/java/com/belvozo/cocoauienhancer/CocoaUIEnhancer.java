package com.belvozo.cocoauienhancer;

import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the Mac-only Cocoa application-menu hook (About and Quit in the application menu).
 * There is no Cocoa application menu off the Mac, so nothing is hooked.
 */
public class CocoaUIEnhancer {

    public CocoaUIEnhancer(Display display, MacAppMenuListener listener) {
    }
}
