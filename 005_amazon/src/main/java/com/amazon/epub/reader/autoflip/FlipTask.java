/*
 * Drives automatic flipping on a background daemon thread: each loop posts one flip to the display
 * thread, then sleeps for the shared speed. Subclasses supply the forward and backward moves,
 * while direction and delay are static and shared by every task.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.swt.PreviewerPanel;

/**
 * The actually runnable task which does the auto flipping
 */
public abstract class FlipTask implements Runnable {

    protected PreviewerPanel reader;
    private boolean running = true;
    private boolean hitEnd = false;
    private static long speed;
    private static boolean forward = true;

    public FlipTask(PreviewerPanel reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        while (reader.hasBook() && running) {
            // Widgets may only be touched on the display thread, so each flip is queued there; the
            // check is repeated inside because stop() or the end can come between queuing and
            // running.
            reader.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if(reader.hasBook() && running) {
                        boolean flipped = flip();
                        if(!flipped) {
                            hitEnd = true;
                        }
                        running = flipped;
                    }
                }
            });
            FileUtils.sleep(speed);
        }
        finish();
    }

    private boolean flip() {
        if(forward) {
            return flipForward();
        }
        return flipBackward();
    }

    private void finish() {
        // hitEnd is set only when a flip fails, so a plain stop() leaves the play button alone.
        if(reader.hasBook() && hitEnd) {
            reader.getDisplay().asyncExec(new Runnable(){
                @Override
                public void run() {
                    reader.getNavigator().resetPlayButton();
                }
            });
        }
    }

    public void start() {
        FileUtils.startDaemon(this);
    }

    public void stop() {
        running = false;
    }

    public static void setSpeed(int speed) {
        // Maps slider values 0 to 60 to a pause in milliseconds: 0 gives 1000, 20 gives 333 and 60
        // gives 142.
        FlipTask.speed = 10000/(10+speed);
    }

    public static void setForward(boolean forward) {
        FlipTask.forward = forward;
    }

    protected abstract boolean flipForward();

    protected abstract boolean flipBackward();

}
