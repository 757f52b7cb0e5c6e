package com.amazon.epub.reader.transcode;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.kindlegen.SyncProcessRunner;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.FlipSettings;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Shell;

/**
 * Worker thread which performs transcoding of audio and video files upon request.
 *
 */
public class TranscodeWorker implements Runnable {
	private BookViewManager_Iphone viewManager;
	private FfmpegPathDialog pathDialog;
	private boolean autoTranscode = true;
	private String ffmpegDir;
	private List<QueuedItem> pending = Collections.synchronizedList(new LinkedList<QueuedItem>());
	private List<QueuedItem> inProgress = Collections.synchronizedList(new LinkedList<QueuedItem>());
	private List<QueuedItem> failed = Collections.synchronizedList(new LinkedList<QueuedItem>());
	private List<QueuedItem> completed = Collections.synchronizedList(new LinkedList<QueuedItem>());
	private HashMap<Integer, TranscodeStatus> statuses = new HashMap<Integer, TranscodeStatus>();
	private ProgressListener listener;
	/**
	 * Guards the thread field and start decisions; the lists are synchronized on their own.
	 */
	private Object lock = new Object(); /* To guard changes to pending/thread member variables */
	private Shell shell;
	private Logger logger = Logger.getLogger(TranscodeWorker.class.getName());
	private int totalCount = 0;
	private int failureCount = 0;
	private Process process; /* Currently running process, if any */
	private boolean cancelled = false;
	/**
	 * Setting this back to null under the lock is what lets the next request start a new thread.
	 */
	private Thread thread = null; /* Null if no thread is currently running, otherwise the thread which is running the worker */
	/**
	 * Stays 0 until start() sets it, so any failure before then trips the limit check.
	 */
	private int failureLimit = 0;
	
	/**
	 * Constructor.
	 * @param viewManager The view manager for the current book.
	 * @param shell The Shell whose asyncExec method should be used to display error messages.
	 * @param pathDialog The dialog to show when the path to ffmpeg is incorrect.
	 * @param autoTranscode True if transcoding should start automatically (otherwise, the user must manually trigger it).
	 * @param path The directory containing ffmpeg.
	 */
	public TranscodeWorker(BookViewManager_Iphone viewManager, Shell shell, FfmpegPathDialog pathDialog, boolean autoTranscode, String path) {
		this.viewManager = viewManager;
		this.shell = shell;
		this.pathDialog = pathDialog;
		this.autoTranscode = autoTranscode;
		this.ffmpegDir = path;
	}

	/** Handle the result of a transcoding operation */
	private boolean handleResult(List<QueuedItem> listFrom, QueuedItem item, int result) {
		boolean continueProcessing = false;
		switch (result) {
			case -1:
				/* Error code issued when no ffmpeg executable is found. */
				
				/* Try transcoding this again later */
				listFrom.remove(item);
				pending.add(item);
				continueProcessing = false; /* Don't continue processing, wait for user to re-set path */
				break;
			case 0:
				/* Success */
				listFrom.remove(item);
				completed.add(item);
				continueProcessing = true;
				break;
			case 1:
				// Failed items return to pending, so automatic mode retries them until
				// failureCount reaches the limit.
				failureCount++;
				listFrom.remove(item);
				pending.add(item);
				continueProcessing = true;
				break;
		}
		
		// Once reached, every later failure also alerts and stops, since failureCount is never
		// reset.
		if (result == 1 && failureCount >= failureLimit) {
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					viewManager.showAlert(SWTReader.getKprMessages().getString("transcoding_with_ffmpeg_failed"), SWTReader.getKprMessages().getString("transcoding_failed"));
				}
			});
			
			continueProcessing = false;
		}
		
		return continueProcessing;
	}
	
	/**
	 * Requested items in failed are served before pending ones; the thread clears its own
	 * reference under the lock before it exits.
	 */
	public void run() {
		while (true) {
			/* Process requested items first */
			if (!failed.isEmpty() && !cancelled) {
				QueuedItem item = failed.get(0);
				int result = transcode(item);
				
				boolean continueProcessing = handleResult(failed, item, result);
				
				synchronized (lock) {
					if (cancelled || !continueProcessing) {
						thread = null;
						break;
					}
				}
			} else
			
			/* Process pending items when transcoding automatically */
			if (autoTranscode && !pending.isEmpty() && !cancelled) {
				// Pending is only drained while autoTranscode is true; requested items run
				// regardless.
				QueuedItem item;
				synchronized (lock) {
					if (pending.isEmpty()) continue;
					item = pending.remove(0);
					inProgress.add(item);
				}
				int result = transcode(item);
				
				boolean continueProcessing = handleResult(inProgress, item, result);
				
				synchronized (lock) {
					if (cancelled || !continueProcessing) {
						thread = null;
						break;
					}
				}
			} else {
				synchronized (lock) {
					/* If there is no work to do and out of requested items, end the thread */
					if (cancelled || (failed.isEmpty() && (pending.isEmpty() || !autoTranscode))) {
						thread = null;
						break;
					}
				}
			}
		}
	}
	
        /**
         * The listener is invoked on the display thread and must be set before transcoding begins.
         */
        private synchronized void notifyStatus(final String status, final int mediaId) {
        	shell.getDisplay().asyncExec(new Runnable() {
        		public void run() {
                	listener.onProgress(status, mediaId);	
        		}
        	});
        }

        /**
         * Sets a progress listener, which is notified of changes to transcoding status
         * @param listener A progress listener, notified of changes to transcoding status.
         */
        public void setListener(ProgressListener listener) {
            this.listener = listener;
        }

		/**
		 * Determines if it is possible to run ffmpeg.
		 * @return Whether or not ffmpeg is available for transcoding video/audio.
		 */
		public boolean isFfmpegAvailable() {
			// With no directory set, this looks for ffmpeg under the root separator alone.
			String ffmpegPath = (ffmpegDir==null?"":ffmpegDir).concat(File.separator + "ffmpeg" + PlatformServices.getInstance().getFfmpegFileExtension());
            File file = new File(ffmpegPath);
			if (ffmpegPath == null || !file.exists() || !file.isFile()) {
				return false;
			} else {
				return true;
			}
		}
		
        /**
         * Transcodes a single item.
         */
        private int transcode(QueuedItem item) {
        	// Returns -1 when ffmpeg is missing, 1 on any pass failure or exception, and 0 after
        	// all four passes succeed.
        	notifyStatus("in_progress", item.mediaId); /* Notify user about change in encoding progress */

        	String ffmpegPath = (ffmpegDir==null?"":ffmpegDir).concat(File.separator + "ffmpeg" + PlatformServices.getInstance().getFfmpegFileExtension());
        	if (!isFfmpegAvailable()) {
				shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						viewManager.showAlert(SWTReader.getKprMessages().getString("ffmpeg_executable_path_incorrect"), SWTReader.getKprMessages().getString("ffmpeg_path_incorrect"));
						pathDialog.open(shell, true); /* Point user to the pathDialog dialog to set a working ffmpeg path */
					}
				});
        		
        		notifyStatus("not_started", item.mediaId); /* Notify user about change in encoding progress */
        		
        		/* Couldn't find a working ffmpeg executable */
        		return -1;
        	}
        	
        	int ffmpegResultCode = 0;
        	
        	// The source and output file names are built from the media id, e.g. id 7 gives
        	// media7_transcoded_iPhone.mp4.
        	String inputPath = viewManager.getBookDirectory() + File.separator + "source-videos" + File.separator + "media" + item.mediaId + "." + viewManager.getMediaExtension(item.order);
        	String outputPathiPhone = viewManager.getBookDirectory() + File.separator + "transcoded-videos" + File.separator + "media" + item.mediaId + "_transcoded_" + "iPhone" + ".mp4";
        	String outputPathiPad = viewManager.getBookDirectory() + File.separator + "transcoded-videos" + File.separator + "media" + item.mediaId + "_transcoded_" + "iPad" + ".mp4";
        	
        	try {
				/* Execute FFMPEG in first pass */
				SyncProcessRunner r = new SyncProcessRunner(Arrays.asList(PlatformServices
						.getInstance().getFfmpegPass1Command("iPhone", ffmpegPath, inputPath)), true);
				// process is kept so that cancel() can destroy the running ffmpeg process.
				process = r.start();
				r.runSynchronously();
				if (process.waitFor() != 0)
				{
					logger.log(Level.SEVERE, "Error while running ffmpeg", r.getErrorOutput()); //$NON-NLS-1$
		        	notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */

					ffmpegResultCode = 1;
                	return ffmpegResultCode;
				}
				/* Execute FFMPEG in second pass */		
				SyncProcessRunner r1 = new SyncProcessRunner(Arrays.asList(PlatformServices
					.getInstance().getFfmpegPass2Command("iPhone", ffmpegPath, inputPath, outputPathiPhone)), true);
				process = r1.start();
				r1.runSynchronously();
				if (process.waitFor() != 0)
				{
					logger.log(Level.SEVERE, "Error while running ffmpeg", r1.getErrorOutput()); //$NON-NLS-1$
			    	notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */

		        	ffmpegResultCode = 1;
		        	return ffmpegResultCode;
				}
				// The iPhone output is recorded before the iPad passes, so isDone can report
				// iPhone playback ready even if an iPad pass later fails.
				putStatus(item.mediaId,TranscodeStatus.TRANSCODE_IPHONE_DONE);
				
				/* Execute FFMPEG in first pass */
				SyncProcessRunner r1_ipad = new SyncProcessRunner(Arrays.asList(PlatformServices
					.getInstance().getFfmpegPass1Command("iPad", ffmpegPath, inputPath)), true);
				process = r1_ipad.start();
				r1_ipad.runSynchronously();
				if (process.waitFor() != 0)
				{
					logger.log(Level.SEVERE, "Error while running ffmpeg", r1_ipad.getErrorOutput()); //$NON-NLS-1$
					notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */
					
		        	ffmpegResultCode = 1;
		        	return ffmpegResultCode;
				}
				SyncProcessRunner r2_ipad = new SyncProcessRunner(Arrays.asList(PlatformServices
					.getInstance().getFfmpegPass2Command("iPad", ffmpegPath, inputPath, outputPathiPad)), true);
				process = r2_ipad.start();
				r2_ipad.runSynchronously();
				if (process.waitFor() != 0)
				{
					logger.log(Level.SEVERE, "Error while running ffmpeg", r2_ipad.getErrorOutput()); //$NON-NLS-1$
			    	notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */

		        	ffmpegResultCode = 1;
		        	return ffmpegResultCode;
				}
				putStatus(item.mediaId,TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE);
				notifyStatus("done", item.mediaId);
	        	FlipSettings.transcodeDone = "1";
			} catch (InterruptedException ex) {
	        	ffmpegResultCode = 1;
	        	notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */

				logger.log(Level.SEVERE, "Exception while running ffmpeg", ex); //$NON-NLS-1$
			} catch (IOException ex) {
	        	ffmpegResultCode = 1;
	        	notifyStatus("failed", item.mediaId); /* Notify user about change in encoding progress */
	        	
				logger.log(Level.SEVERE, "Exception while running ffmpeg", ex); //$NON-NLS-1$
			}
        	
        	return ffmpegResultCode;
        }
        
        /**
         * Requests that a pending item be transcoded next by moving it to the list that is
         * processed first, and starts the worker thread if it is not running.
         * @param mediaId The id of the item to transcode next
         */
        public void requestTranscode(long mediaId) {
        	synchronized(lock) {
            	QueuedItem toTranscode = null;
	        	synchronized (pending) {
		        	for (QueuedItem iter : pending){
		        		if (iter.mediaId == mediaId) {
		        			toTranscode = iter;
		        			break;
		        		}
	        		}
	        	}
        	
	        	if (toTranscode != null) {
	        		pending.remove(toTranscode);
	        		failed.add(toTranscode);
	        	}
	        	
	        	/* If the thread was not running, start it. */
	        	if (thread == null) {
	        		thread = FileUtils.startDaemon(this);
	        	}
        	}
        }
        
        public void setAutoTranscode(boolean autoTranscode) {
        	synchronized(lock) {
        		this.autoTranscode = autoTranscode;
        		
	        	/* If the thread was not running, start it. */
        		if (this.autoTranscode && thread == null) {
            		thread = FileUtils.startDaemon(this);
            	}
        	}        	
        }
        
        /**
         * Indicates to the worker that a file needs to be transcoded.
         * @param mediaId The ID of the media the file belongs to
         * @param order The order of the file inside its book part
         */
        public void enqueue(int mediaId, long order) {
        	QueuedItem queued = new QueuedItem(mediaId, order);
        	pending.add(queued);
        	totalCount++;
        }
        
        /**
         * Sets the directory in which ffmpeg lives.
         * @param dir The directory to check for ffmpeg executables.
         */
        public void setFfmpegDir(String dir) {
        	synchronized(lock) {
        		this.ffmpegDir = dir;
        		/* If the thread was not running, start it. */
        		if (thread == null) {
        			thread = FileUtils.startDaemon(this);
        		}
        	}
        }
        
        /**
         * Starts transcoding.
         */
        public void start() {
        	// Allows two failures per enqueued item on average, e.g. 5 items give a limit of 10.
        	// Items enqueued after this call do not raise it.
        	failureLimit = 2*totalCount; /* Set limit for transcoding errors, after which the worker alerts the user and stops */
        	synchronized (lock) {
        		/* If the thread was not running, start it. */
        		if (thread == null) {
        			thread = FileUtils.startDaemon(this);
        		}
        	}
        }
        
        /**
         * Cancels worker execution, interrupting the current encoding operation.
         */
        public void cancel() {
        	// Destroying the process makes the current pass return a nonzero exit code, which is
        	// reported as a failure.
        	cancelled = true;
        	
        	if (process != null) {
	        	process.destroy();
        	}
        }
        
        /**
         * Tracks the transcoding status of a specific media file.
         */
        private void putStatus(int mediaId, TranscodeStatus status) {
        	statuses.put(mediaId, status);
        }
        
        private TranscodeStatus getStatus(int mediaId) {
        	return statuses.get(mediaId);
        }
    	
        public enum TranscodeStatus {
        	TRANSCODE_IPHONE_DONE,
        	TRANSCODE_IPHONE_IPAD_DONE
        }

        /**
         * Indicates whether or not transcoding for a specific media ID is done.
         * @param mediaId The id of the media to look up
         * @param target The playback target which determines whether or not the file should be done
         * @return True if transcoding is done, false otherwise.
         */
        public boolean isDone(int mediaId, String target) {
        	TranscodeStatus status = getStatus(mediaId);
			// The iPhone target needs only the first pair of passes; any other target needs both
			// pairs.
			if (target.equals("iPhone")) {
				if (status == TranscodeStatus.TRANSCODE_IPHONE_DONE || status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE) {
					return true;
				} else {
					return false;
				}
			} else {
				if (status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE) {
					return true;
				} else {
					return false;
				}
			}
		}

        /** Pair type which pairs an order within a part to a particular media ID */
        class QueuedItem {
    		int mediaId;
    		long order;
    		
    		public QueuedItem(int mediaId, long order){
    			this.mediaId = mediaId;
    			this.order = order;
    		}
    	}
}
