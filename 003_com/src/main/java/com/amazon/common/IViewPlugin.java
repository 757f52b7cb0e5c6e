package com.amazon.common;

/**
 * Defines one plugin.
 * 
 */
public abstract class IViewPlugin extends Plugin {

    /**
     * Handles a mouse click.
     * 
     * @param pluginMouseClickArgs
     *            the mouse click args.
     */
    public abstract void handle(IPluginMouseClickArgs pluginMouseClickArgs);

}
