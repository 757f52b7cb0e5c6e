package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.util.FileUtils;

/**
 * Background loop that posts one flip per tick to the UI thread until stopped, the book is gone or
 * a flip fails.
 */
public abstract class FlipTimer implements Runnable {

	protected PreviewPane reader;
	/**
	 * if something goes wrong, we want to stop the timer
	 */
	private boolean running = true;
	private boolean stoppedWithError = false;
	/**
	 * time between flips in milliseconds
	 */
	private static long delay;

	private static boolean pageFlipSelected = true;

	public FlipTimer(PreviewPane reader) {
		this.reader = reader;
	}

	public void run() {
		// running is also written by the UI-thread task and by stop(), so the loop may post one
		// more flip after a stop request.
		while (reader.hasBook() && running) {
			reader.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (reader.hasBook() && running) {
						// flipOnce returns true on success, so a false result ends the loop and
						// marks the stop as an error.
						boolean stopped = flipOnce();
						if(!stopped)
							stoppedWithError = true;
						running = stopped;
					}
				}

			});
			// Sleeps on the worker thread, never on the UI thread, between posted flips.
			FileUtils.sleep(delay);
		}
		notifyStopped();
	}

	/**
	 * Main workhorse.
	 * 
	 * @return true if could flip successfully, false otherwise
	 */
	private boolean flipOnce() {
		if (pageFlipSelected)
			return flipPage();
		else
			return flipImage();
	}

	private void notifyStopped() {
		// Only an error stop, such as reaching the last page, tells the navigator to end auto
		// flip; a stop requested by the user does not.
		if (reader.hasBook() && stoppedWithError) {
			reader.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// stop the autoflip timer
					reader.getNavigator().stopAutoFlip();
				}

			});
		}
	}

	protected abstract boolean flipPage();

	protected abstract boolean flipImage();

	public void start() {
		FileUtils.startDaemonThread(this);
	}

	public void stop() {
		this.running = false;
	}

	/**
	 * Sets the delay between flips shared by all timers from the speed value.
	 * 
	 * @param speed
	 */
	public static void setDelay(int speed) {
		// Delay is 10000 / (10 + speed) ms: speed 0 gives 1000 ms, 20 gives 333 ms. A speed of -10
		// would divide by zero.
		FlipTimer.delay = 10000 / (10 + speed);
	}

	/**
	 * Whether the flip timer's forward mode
	 * 
	 * @param pageFlip
	 */
	public static void setPageFlip(boolean pageFlip) {
		pageFlipSelected = pageFlip;
	}
}
