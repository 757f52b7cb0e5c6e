package com.amazon.common;

import java.util.Map;

/**
 * Base class of all plugins.
 * 
 */
public abstract class Plugin {

    /**
     * Set only by initialize; null until it has been called.
     */
    protected IPluginLoadArgs pluginLoadArgs;
    /**
     * The same map instance passed to initialize is kept, so plugins given that map share one
     * store.
     */
    protected Map<String, Object> sharedInfo;

    /**
     * This method will initialize Plugin.
     * 
     * @param pluginLoadArgs
     *            the plugin load args.
     * @param sharedInfo
     *            map containing shared information about book.
     */
    public void initialize(IPluginLoadArgs pluginLoadArgs,
            Map<String, Object> sharedInfo) {
        // No null check: a null argument is stored as is and fails later on first use.
        this.pluginLoadArgs = pluginLoadArgs;
        this.sharedInfo = sharedInfo;
    }

    /**
     * This method should be overridden to define what the plugin does.
     * 
     * @param pluginArgs
     *            the plugin args.
     */
    public abstract void handle(IPluginHandleArgs pluginArgs);

    /**
     * This method should be overridden to rebuild the plugin.
     */
    public abstract void rebuild();

    /**
     * Returns the title of the plugin.
     * 
     * @return the title of the plugin.
     */
    public abstract String getText();

    /**
     * Gets the style of the menu item.
     * 
     * @return style of the menu item.
     */
    public abstract int getStyle();

    /**
     * @return the keycode.
     */
    public abstract Integer getAccelerator();

}
