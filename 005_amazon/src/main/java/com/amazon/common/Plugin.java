/*
 * Base for every plugin, generic in the argument type its handle method receives. PluginManager
 * calls initialize first, which stores the load arguments and the shared map that subclasses then
 * read through the protected fields. The abstract methods supply the plugin's behaviour and its
 * display details.
 */
package com.amazon.common;

import java.util.Map;

public abstract class Plugin<T extends IPluginHandleArgs> {

	protected IPluginLoadArgs pluginLoadArgs;

	protected Map<String, Object> sharedInfo;

	public void initialize(IPluginLoadArgs args,
			Map<String, Object> sharedInfoMapForPlugins) {
		this.pluginLoadArgs = args;
		this.sharedInfo = sharedInfoMapForPlugins;
	}

	public abstract void handle(T pluginHandleArgs);

	public abstract void rebuild();

	public abstract int getStyle();

	public abstract Integer getAccelerator();

	public abstract String getText();
}
