/*
 * Concrete logger that passes every log call to its LogDispatcher and adds its own name as the
 * component, so filtering and formatting both happen in the dispatcher.
 */
package com.amazon.dalvilix.common.utils.logging;

public class SinkLogger extends AbstractLogger {
    private final LogDispatcher dispatcher;
    private final String name;

    public SinkLogger(String name, LogDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.name = name;
    }

    @Override
    public void log(int level, LogEventType type, String[] details, String msg, Throwable ex) {
        dispatcher.write(level, name, type, details, msg, ex);
    }
}
