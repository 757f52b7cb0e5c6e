package com.amazon.common;

import org.eclipse.swt.events.MouseEvent;

/**
 * Contains all the members and methods required for getting MouseClickArgs.
 *
 */
public interface IPluginMouseClickArgs extends IPluginHandleArgs {

    /**
     * Gets the position.
     * 
     * @return the position
     */
    int getPosition();
    
    /**
     * Gets the mouse click event.
     * 
     * @return mouse click event
     */
    MouseEvent getMouseEvent();
}
