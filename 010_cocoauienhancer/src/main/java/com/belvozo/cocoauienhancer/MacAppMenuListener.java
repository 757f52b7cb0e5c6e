package com.belvozo.cocoauienhancer;

/**
 * Callbacks a Mac app registers to handle its application menu's About and Quit items.
 */
public interface MacAppMenuListener {
    /**
     * Method to call when "About" menu option is selected
     */
    public void onAboutMenuSelected();

    /**
     * Method to call when "Quit" menu option is selected.
     */
    public boolean onQuitMenuSelected();
}
