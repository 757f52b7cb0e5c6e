package com.dalvilix.amazon.system.executor;

/**
 * Abstraction for handing work off to run; when or on which thread it runs is left to the
 * implementation.
 */
public interface Executor {
    /** submit for execution a runnable
    * @param runnable Runnable to execute
    */
	public void execute(Runnable runnable);
}
