/*
 * Arguments a menu-bar plugin's handle receives, adding the SWT menu item that was selected.
 */
package com.amazon.common;

import org.eclipse.swt.widgets.MenuItem;

/*
 * IPluginMenuSelectedArgs interface
 */
public interface IPluginMenuSelectedArgs extends IPluginHandleArgs {

	public MenuItem getMenuItem();

}
