/*
 * Filters log events by a bit mask of enabled levels and writes each accepted event as one line to
 * a Writer. A LogFormatter fills a reused StringBuffer, a newline is appended, and the text is
 * written and flushed before the buffer is cleared.
 */
package com.amazon.dalvilix.common.utils.logging;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class LogDispatcher {
    /**
     * Bit mask of enabled levels: critical, error, warning and information are written; the debug
     * levels stay off.
     */
    private volatile int level = 67108864 | 33554432 | 16777216 | 8388608;

    private final LogFormatter formatter;
    private final StringBuffer buffer;
    private final Writer writer;

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMdd:HHmmss");
    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public LogDispatcher(LogFormatter formatter, Writer writer) {
        this.formatter = formatter;
        this.writer = writer;
        buffer = new StringBuffer(256);
    }

    /**
     * Synchronized because all callers share the one buffer. An IOException from the writer is
     * swallowed and does not reach the caller.
     */
    public synchronized void write(int eventLevel, String eventComponent, LogEventType eventType, String[] eventParams, String eventStr, Throwable exception) {
        // An event passes when its level bit is set in the mask: under the default, 8388608 passes
        // and debug level 5 (1024) does not.
        if ((level & eventLevel) != 0) {
            if (eventType == null)
                formatter.format(buffer, eventLevel, eventComponent, null, null, eventParams, eventStr, exception);
            else
                formatter.format(buffer, eventLevel, eventComponent, eventType.getName(), eventType.getKeys(), eventParams, eventStr, exception);
            buffer.append('\n');
            try {
                writer.write(buffer.substring(0));
                writer.flush();
            } catch (IOException e) {
            }
            buffer.setLength(0);
        }
    }

    public int getLevel() {
        return level;
    }
}
