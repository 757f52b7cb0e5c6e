package com.amazon.common;

import org.eclipse.swt.widgets.Shell;

/**
 * Contains all the members and methods required for getting PluginLoadArgs.
 *
 */
public interface IPluginLoadArgs {
    /**
     * Gets the parent window.
     * 
     * @return Gets the parent window.
     */
    Shell getParentShell();
    
    /**
     * Gets the reader.
     * 
     * @return the reader.
     */
    IReader getReader();
}
