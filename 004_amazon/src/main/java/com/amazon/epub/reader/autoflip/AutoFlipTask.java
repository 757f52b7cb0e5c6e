/*
 * Runs on its own thread, posting one flip step to the display thread and then sleeping for the
 * shared delay. This repeats until the task is stopped, the reader has no book, or a subclass
 * reports no further page or image. Direction and delay are static, so they apply to every task at
 * once.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.util.WebReaderWrapper;

/**
 * Base task for flipping pages or images automatically.
 */
public abstract class AutoFlipTask implements Runnable {
    private boolean running = true;
    private boolean reachedEnd = false;
    protected PreviewerComposite reader;
    private static long delay;
    private static boolean forward = true;

    public AutoFlipTask(PreviewerComposite reader) {
        this.reader = reader;
    }

    public void run() {
        // Steps are posted with asyncExec and not awaited, so a step posted before stop() may
        // still run later; the inner recheck of running makes it do nothing.
        while (reader.hasBook() && running) {
            reader.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (reader.hasBook() && running) {
                        boolean hasNext = advance();
                        if (!hasNext) {
                            // reachedEnd tells running out of pages apart from a stop() call, so
                            // only the first case resets the play button in finish.
                            reachedEnd = true;
                        }
                        running = hasNext;
                    }
                }
            });

            WebReaderWrapper.sleep(delay);
        }

        finish();
    }

    private boolean advance() {
        return forward ? advanceForward() : advanceBackward();
    }

    private void finish() {
        if (reader.hasBook() && reachedEnd) {
            reader.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    reader.getSelectionManager().resetPlayButton();
                }
            });
        }
    }

    protected abstract boolean advanceForward();

    protected abstract boolean advanceBackward();

    public void start() {
        WebReaderWrapper.startThread(this);
    }

    public void stop() {
        running = false;
    }

    public static void setDelay(int delay) {
        // Maps the scale position to milliseconds between flips: 0 gives 10000/10 = 1000, 20 gives
        // 10000/30 = 333 by integer division, and 60 gives 142.
        AutoFlipTask.delay = 10000 / (10 + delay);
    }

    public static void setForward(boolean forward) {
        AutoFlipTask.forward = forward;
    }
}
