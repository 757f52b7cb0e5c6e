package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.previewer.PreviewerUtils;

/**
 * Base class for tasks for flipping through the book
 * 
 */
public abstract class FlipTask implements Runnable {

    /** Reader controller */
    protected ReaderViewComposite reader;

    /** True while the task should keep flipping */
    private boolean running = true;

    /** True if task reached the end */
    private boolean finished = false;

    /** Delay between each iteration step */
    private static long delay;

    /** True if task runs in forward direction, false for backward */
    private static boolean forward = true;

    /**
     * Construct a new FlipTask
     * 
     * @param reader
     *            reader controller
     */
    public FlipTask(ReaderViewComposite reader) {
        this.reader = reader;
    }

    /**
     * Run the flip
     */
    @Override
    public void run() {
        // keep flipping while the reader is active and the task has not been stopped
        while (reader.hasBookOpen() && running) {
            // Each step runs on the SWT display thread; this loop only schedules steps and sleeps,
            // so a slow step can let several queued steps pile up.
            reader.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread because stop() or reader shutdown may have
                    // happened after the step was queued.
                    if (reader.hasBookOpen() && running) {
                        boolean result = step();

                        // Only a step that reached its limit marks the task finished; an external
                        // stop() leaves finished false so the play button is not reset.
                        if (!result) {
                            finished = true;
                        }

                        running = result;
                    }
                }
            });

            // waits the configured delay before the next iteration
            PreviewerUtils.sleep(delay);
        }

        // Runs on the worker thread after the loop exits, whether by stop(), reader shutdown or
        // reaching the end.
        finish();
    }

    /**
     * Step in an iteration in the current direction
     * @return    true if step scrolling, false if reached limit
     */
    private boolean step() {
        // forward is static, so a direction change applies to every task, including ones already
        // running.
        if (forward) {
            return stepForward();
        }
        return stepBackward();
    }

    /**
     * Resets the play button once the task reached the end
     */
    private void finish() {
        if (reader.hasBookOpen() && finished) {
            reader.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    reader.getAutoFlipDialog().resetPlayButton();
                }
            });
        }
    }

    /**
     * Starts the flip task
     */
    public void start() {
        PreviewerUtils.startDaemonThread(this);
    }

    /**
     * Stops the flip task
     */
    public void stop() {
        running = false;
    }

    /**
     * Sets the flip speed
     * 
     * @param rating
     *            speed (higher values mean faster)
     */
    public static void setSpeed(int rating) {
        // Rating 0 gives 10000/10 = 1000 ms, rating 60 (the dialog's scale maximum) gives 10000/70
        // = 142 ms; a rating of -10 would divide by zero.
        delay = 10000 / (10 + rating);
    }

    /**
     * Sets the flip direction
     * 
     * @param forward
     *            true for forward flipping, false for backward
     */
    public static void setForward(boolean forward) {
        FlipTask.forward = forward;
    }

    /**
     * Step in forward direction. Implement this to move to a next view
     * @return    true if step scrolling, false if reached limit
     */
    protected abstract boolean stepForward();

    /**
     * Step in backward direction. Implement this to move to a previous view
     * @return    true if step scrolling, false if reached limit
     */
    protected abstract boolean stepBackward();
}
