package com.amazon.common;

/*
 * Base class for plugins that are shown in the menu bar
 */
public abstract class IMenuBarPlugin extends Plugin<IPluginMenuSelectedArgs> {
}
