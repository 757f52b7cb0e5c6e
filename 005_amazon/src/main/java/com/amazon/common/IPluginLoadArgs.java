/*
 * Context passed to plugins on initialize: the parent SWT shell, the reader and the plugin
 * manager.
 */
package com.amazon.common;

import org.eclipse.swt.widgets.Shell;

/*
 * IPluginLoadArgs interface
 */
public interface IPluginLoadArgs {

	public Shell getParentShell();

	public IReader getReader();

	public IPluginManager getPluginManager();

}
