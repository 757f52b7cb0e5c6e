package com.amazon.common;

/* 
 * Base class for plugins that handle mouse clicks in the view
 */
public abstract class IViewPlugin extends Plugin<IPluginMouseClickArgs> {

}
