/*
 * The first call to due starts the timer and returns true. Later calls return true only once
 * intervalMillis has passed, and restart the timer each time they do.
 */
package com.amazon.ebook.booklet.index;

// Return true no more than once per interval.
public class TimedGate {
    private ElapsedTimer timer = null;
    private long intervalMillis;

    public TimedGate(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public boolean due() {
        if (timer == null) {
            timer = new ElapsedTimer();
            return true;
        } else {
            if (timer.isExpired(intervalMillis)) {
                timer.reset();
                return true;
            } else {
                return false;
            }
        }
    }
}
