package com.amazon.threading;

/**
 * interface for running tasks
 */
public interface TaskRunner
{
    /**
     * Implementations decide how and on which thread the runnable runs.
     */
    void execute(Runnable runnable);
}
