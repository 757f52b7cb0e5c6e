package com.amazon.common;

/*
 * IPluginManager interface
 * The plugins can use this interface to communicate with each other
 */
public interface IPluginManager {
	/**
	 * Returns null when no plugin of exactly this class was loaded.
	 */
	public <T extends Plugin> T getPluginHandle(Class<T> pluginClass);
}
