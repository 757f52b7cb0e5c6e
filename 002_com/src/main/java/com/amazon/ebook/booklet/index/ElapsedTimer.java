/*
 * Measures milliseconds since construction or the last reset(), and reports how much of a given
 * timeout is left and whether it has run out.
 */
package com.amazon.ebook.booklet.index;

public class ElapsedTimer {
    
    private static long epoch = 0;

    private long lastReset;

    public ElapsedTimer() {
        this.reset();
    }

    public void reset() {
        this.lastReset = currentMillis();
    }

    public long elapsed() {
        return currentMillis() - this.lastReset;
    }

    public long remaining(long timeout) {
        return timeout - this.elapsed();
    }

    /**
     * Expired once remaining is zero or less: with timeout 500 and 500 ms elapsed, remaining is 0,
     * so this returns true.
     */
    public boolean isExpired(long timeout) {
        return (this.remaining(timeout) <= 0);
    }

    private static long currentMillis() {
        synchronized (ElapsedTimer.class) {
            return System.currentTimeMillis() - epoch;
        }
    }

}
