package com.amazon.common;

/**
 * Marker for the arguments passed to a plugin's handle method.
 *
 */
public interface IPluginHandleArgs {
}
