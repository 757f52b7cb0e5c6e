/*
 * Runs ffmpeg transcodes of a book's source videos on a single background worker thread. Jobs are
 * added to a pending list, and prioritize() can move them to a priority queue. From there they
 * pass through inProgress to finished, or go back to pending on failure or when the executable is
 * missing. run() drains the priority queue first, then takes one pending job at a time while
 * automatic transcoding is on. It exits when nothing runnable remains or handleResult says to
 * stop. Progress reaches the listener on the SWT display thread, and per-media results let
 * isTranscoded() answer for each target device.
 */
package com.amazon.epub.reader.transcode;

import static com.amazon.epub.reader.swt.SWTReader.getKprMessages;

import com.amazon.epub.reader.compile.CapturingProcessRunner;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.util.ThreadUtils;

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

public class TranscodeManager implements Runnable {

  /**
   * One video to transcode. mediaId names the source and output files, and sourceId selects the
   * source file's extension.
   */
  class MediaJob {
    int mediaId;
    long sourceId;
    public MediaJob(int mediaId, long sourceId) {
      this.mediaId = mediaId;
      this.sourceId = sourceId;
    }
  }
  
  /**
   * Stage reached for a media id: the first target device only, or both target devices.
   */
  public static enum TranscodeResult {
    TRANSCODE_IPHONE_DONE,
    TRANSCODE_IPHONE_IPAD_DONE
  };
  
  private BookViewManager_Iphone viewManager;
  private FfmpegSettingsDialog settingsDialog;
  private boolean transcodeAutomatically = true;
  private String ffmpegDirectory;
  /**
   * Each list is synchronized for single calls. prioritize() also locks the pending list while
   * iterating it, as synchronizedList requires.
   */
  private List<MediaJob> pending = Collections.synchronizedList(new LinkedList<MediaJob>());
  private List<MediaJob> inProgress = Collections.synchronizedList(new LinkedList<MediaJob>());
  private List<MediaJob> priorityQueue = Collections.synchronizedList(new LinkedList<MediaJob>());
  private List<MediaJob> finished = Collections.synchronizedList(new LinkedList<MediaJob>());
  /**
   * Maps a media id to the furthest stage reached; it is written by the worker inside transcode().
   */
  private HashMap<Integer,TranscodeResult> results = new HashMap<Integer,TranscodeResult>();
  private ProgressListener progressListener;
  /**
   * Guards starting and stopping the worker and the choice of the next pending job, so those steps
   * do not interleave.
   */
  private Object lock = new Object();
  private Shell shell;
  private Logger logger = Logger.getLogger(TranscodeManager.class.getName());
  /**
   * totalJobs counts addJob calls and sets failureLimit in start(). completedCount goes up only on
   * a failure result of 1.
   */
  private int totalJobs = 0;
  private int completedCount = 0;
  /**
   * The most recent ffmpeg process, kept so that cancel() can destroy it.
   */
  private Process process;
  private boolean cancelled = false;
  private Thread worker = null;
  private int failureLimit = 0;

  public TranscodeManager(BookViewManager_Iphone viewManager, Shell shell, FfmpegSettingsDialog settingsDialog, boolean transcodeAutomatically, String ffmpegDirectory) {
      
      this.viewManager = viewManager;
      this.shell = shell;
      this.settingsDialog = settingsDialog;
      this.transcodeAutomatically = transcodeAutomatically;
      this.ffmpegDirectory = ffmpegDirectory;
  }
  
  
  /* return true if the worker loop should continue running */
  private boolean handleResult(List<MediaJob> srcList, MediaJob job, int result) {
      // A result of -1 returns the job to pending and stops the worker. A result of 0 moves the
      // job to finished. A result of 1 counts a failure and requeues the job in pending for a
      // later retry.
      boolean shouldContinue = false;
      switch(result) {
      case -1:
          srcList.remove(job);
          pending.add(job);
          shouldContinue = false;
          break;
      case 0:
          srcList.remove(job);
          finished.add(job);
          shouldContinue = true;
          break;
      case 1:
          this.completedCount++;
          srcList.remove(job);
          pending.add(job);
          shouldContinue = true;
          break;
      }
      // If start() was never called, failureLimit is 0, so the first failure raises the
      // failure alert and stops the worker.
      if (result == 1 && this.completedCount >= failureLimit) {
          // For example, with 3 jobs and start() called, failureLimit is 6, so the sixth failure
          // across all jobs raises the alert and stops the worker. The alert is posted to the
          // display thread because this code runs on the worker.
          shell.getDisplay().asyncExec(new Runnable() {
              @Override
              public void run() {
                  viewManager.showAlert(getKprMessages().getString("transcoding_with_ffmpeg_failed"),  getKprMessages().getString("transcoding_failed"));
              }
          });
          shouldContinue = false;
      } 
      return shouldContinue;      
  }

  /* priority jobs go first; pending jobs are taken one at a time, rechecking the priority queue in between */
  @Override
  public void run() {
    MediaJob job = null;
    int result;
    boolean shouldContinue = false;
    while(true) {
      // The priority loop rechecks cancelled before each job. Priority jobs run even when
      // automatic transcoding is off.
      while(priorityQueue.isEmpty() == false && cancelled == false) {
        job = priorityQueue.get(0);
        result = transcode(job);
        shouldContinue = handleResult(priorityQueue, job, result);
          
        synchronized(lock) { 
        // Stopping clears worker under the lock, so a later start(), prioritize() or setter can
        // launch a new thread.
        if (cancelled == true ||
                shouldContinue == false) {
            this.worker = null;
            return; 
        } 
        }
      }
      job = null;
      synchronized(lock) {
        // A pending job is taken only when automatic transcoding is on. It moves to inProgress
        // under the lock, and once it has left pending, prioritize() cannot find it.
        if(this.transcodeAutomatically == true && pending.isEmpty() == false && cancelled == false) {
          job = pending.remove(0);
          inProgress.add(job);
        }
      }
      if(job != null) {
        result = transcode(job);
        shouldContinue = handleResult(inProgress, job, result);
        synchronized(lock) { 
            if (cancelled == true ||
                    shouldContinue == false) {
                this.worker = null;
                return; 
            } 
        }
      }
      synchronized(lock) { 
        // Exits when cancelled, or when neither a priority job nor a pending job with automatic
        // transcoding on remains. Otherwise it loops and checks the priority queue again first.
        if (cancelled == true ||
          !(priorityQueue.isEmpty() == false ||
                  (pending.isEmpty() == false && this.transcodeAutomatically == true))) {
          this.worker = null;
          return; 
        } 
      }
    }
  }
  
  /**
   * Posts the status to the listener asynchronously on the display thread. progressListener is
   * used without a null check, so it must be set before the worker runs.
   */
  private synchronized void notifyProgress(final String status, final int id) {
    shell.getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        progressListener.onProgress(status, id);
      }
    });
  }
  
  public void setProgressListener(ProgressListener listener) {
    progressListener = listener;
  }
  
  /**
   * Looks for "ffmpeg" plus the platform extension inside ffmpegDirectory, or at the filesystem
   * root when no directory is set. Returns true only for an existing regular file.
   */
  public boolean isFfmpegAvailable() {
      final String FFMPEG_FILE_POSTFIX = "ffmpeg" + PlatformManager.getPlatform().getFfmpegFileExtension();
      String ffmpegPath = File.separator + FFMPEG_FILE_POSTFIX;
      if(this.ffmpegDirectory != null) {
          ffmpegPath = this.ffmpegDirectory + File.separator + FFMPEG_FILE_POSTFIX;
      }
      File ffmpegFile = new File(ffmpegPath);
      if(ffmpegPath != null && ffmpegFile.exists() && ffmpegFile.isFile()) {
          return true;
      }
      return false;
  }
  
  /*
   * Runs two-pass ffmpeg transcodes of the job's media, first for iPhone, then for iPad.
   * Returns 0 on success, 1 on failure and -1 if the ffmpeg executable is not found.
   */
  private int transcode(MediaJob job) {
    notifyProgress("in_progress", job.mediaId);
    final String FFMPEG_FILE_POSTFIX = "ffmpeg" + PlatformManager.getPlatform().getFfmpegFileExtension();
    // The executable path is built the same way as in isFfmpegAvailable().
    String path = File.separator + FFMPEG_FILE_POSTFIX;
    if(this.ffmpegDirectory!=null) {
       path = this.ffmpegDirectory + File.separator + FFMPEG_FILE_POSTFIX;
    }

    // When the executable is missing, an alert is shown and the settings dialog reopened on the
    // display thread, and the row is reset to not_started.
    if(!isFfmpegAvailable()) {
      shell.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          viewManager.showAlert(getKprMessages().getString("ffmpeg_executable_path_incorrect"),  getKprMessages().getString("ffmpeg_path_incorrect"));
          settingsDialog.open(shell, true);
        }
      });
      notifyProgress("not_started", job.mediaId);
      return -1;
    }
    
    // For example, media id 7 with extension mov reads source-videos/media7.mov under the book
    // path and writes transcoded-videos/media7_transcoded_<device>.mp4.
    String source = viewManager.getBookPath() + File.separator + "source-videos" + File.separator + "media" + String.valueOf(job.mediaId) + "." + viewManager.getMediaExtension(job.sourceId);

    String iphoneTarget = viewManager.getBookPath() + File.separator + "transcoded-videos" + File.separator + "media" + String.valueOf(job.mediaId) + "_transcoded_" + "iPhone" + ".mp4";
    String ipadTarget = viewManager.getBookPath() + File.separator + "transcoded-videos" + File.separator + "media" + String.valueOf(job.mediaId) + "_transcoded_" + "iPad" + ".mp4";
    CapturingProcessRunner capture = null;
    try {
      // Each pass is a separate process, and readStreams() is called before waitFor(). Any nonzero
      // exit code logs the error output, reports failed and returns 1.
      capture = new CapturingProcessRunner(Arrays.asList(PlatformManager.getPlatform().getFfmpegPass1Command("iPhone", path, source)), true);
      
      process = capture.start();
      capture.readStreams();
      if (process.waitFor() != 0) {
        logger.log(Level.SEVERE, "Error while running ffmpeg", capture.getErrorOutput());
        notifyProgress("failed", job.mediaId);
        return 1;
      }
      
      capture = new CapturingProcessRunner(Arrays.asList(PlatformManager.getPlatform().getFfmpegPass2Command("iPhone", path, source, iphoneTarget)), true);
      
      process = capture.start();
      capture.readStreams();
      if (process.waitFor() != 0) {
        logger.log(Level.SEVERE, "Error while running ffmpeg", capture.getErrorOutput());
        notifyProgress("failed", job.mediaId);
        return 1;
      }
      
      // iPhone transcode files created
      putResult(job.mediaId, TranscodeResult.TRANSCODE_IPHONE_DONE);
      
      // The second device profile repeats both passes. A failure here leaves the first-stage
      // result recorded, so isTranscoded() still reports the first device done.
      capture = new CapturingProcessRunner(Arrays.asList(PlatformManager.getPlatform().getFfmpegPass1Command("iPad", path, source)), true);
      
      process = capture.start();
      capture.readStreams();
      if (process.waitFor() != 0) {
        logger.log(Level.SEVERE, "Error while running ffmpeg", capture.getErrorOutput());
        notifyProgress("failed", job.mediaId);
        return 1;
      }
      
      capture = new CapturingProcessRunner(Arrays.asList(PlatformManager.getPlatform().getFfmpegPass2Command("iPad", path, source, ipadTarget)), true);
      process = capture.start();
      capture.readStreams();
      if (process.waitFor() != 0) {
        logger.log(Level.SEVERE, "Error while running ffmpeg", capture.getErrorOutput());
        notifyProgress("failed", job.mediaId);
        return 1;
      }
      
      // iPhone and iPad transcode files created
      putResult(job.mediaId, TranscodeResult.TRANSCODE_IPHONE_IPAD_DONE);

      notifyProgress("done", job.mediaId);
      // Marks for the metrics reporter that a transcode succeeded.
      MetricsReporter.transcode = "1";
      return 0;
    } catch (InterruptedException e) {
      notifyProgress("failed", job.mediaId);
      logger.log(Level.SEVERE, "Exception while running ffmpeg", e);
    } catch (IOException e) {
      notifyProgress("failed", job.mediaId);
      logger.log(Level.SEVERE, "Exception while running ffmpeg", e);
    }
    return 1;
  }

  /**
   * Moves the pending job whose media id equals page into the priority queue and makes sure a
   * worker is running. A job that is already in progress or finished is not found, so nothing
   * moves.
   */
  public void prioritize(long page) {
    synchronized(lock) {
      MediaJob foundJob = null;
      synchronized(pending) {
        for (MediaJob job : pending) {
          if (job.mediaId == page) {
            foundJob = job;
            break;
          }
        }
      }
      if (foundJob != null) {
        pending.remove(foundJob);
        priorityQueue.add(foundJob);
      }
      if (worker == null) {
        worker = ThreadUtils.startThread(this);
      }
    }
  }

  /**
   * Turning this on starts a worker if none is running. Turning it off lets the current job
   * finish, and the worker then stops at its next check.
   */
  public void setTranscodeAutomatically(boolean transcodeAutomatically) {
    synchronized(lock) {
      this.transcodeAutomatically = transcodeAutomatically;
      if (this.transcodeAutomatically == true && worker == null) {
        worker = ThreadUtils.startThread(this);
      }
    }
  }
  
  /**
   * Not locked, and does not start the worker. A job added after start() still counts toward
   * totalJobs but not toward the failureLimit already set.
   */
  public void addJob(int mediaId, long l) {
    MediaJob job = new MediaJob(mediaId, l);
    pending.add(job);
    this.totalJobs++;
  }

  public void setFfmpegDirectory(String ffmpegDirectory) {
    synchronized(lock) {
      this.ffmpegDirectory = ffmpegDirectory;
      if (worker == null) {
        worker = ThreadUtils.startThread(this);
      }
    }
  }

  public void start() {
    // Decide on acceptable number of failures as twice number of videos
    failureLimit = 2 * this.totalJobs;
    synchronized(lock) {
      if (worker == null) {
        worker = ThreadUtils.startThread(this);
      }
    }
  }

  /**
   * Sets the flag the worker checks between jobs and destroys the running ffmpeg process, so the
   * current pass ends early.
   */
  public void cancel() {
    cancelled = true;
    if (process != null) {
      process.destroy();
    }
  }

  /*
   * Helper methods to put/query media file mapping to type of transcoded
   * files generated.
   */
  private void putResult(int mediaId, TranscodeResult targetFileType) {
    this.results.put(mediaId, targetFileType);
  }
  
  private TranscodeResult getResult(int mediaId) {
    return this.results.get(mediaId);
  }
  
  /**
   * Any device string other than the first target's is treated as the second device and needs both
   * stages. An unknown media id yields null and returns false.
   */
  public boolean isTranscoded(int mediaId, String targetDevice) {
    TranscodeResult result = getResult(mediaId);
    if (targetDevice.equals("iPhone")) {
      if (result == TranscodeResult.TRANSCODE_IPHONE_DONE || result == TranscodeResult.TRANSCODE_IPHONE_IPAD_DONE) {
        return true;
      }
    }
    else {
      // iPad
      if (result == TranscodeResult.TRANSCODE_IPHONE_IPAD_DONE) {
        return true;
      }
    }
    return false;
  }
}
