/*
 * Runs FFmpeg on a daemon worker thread over a book's videos, with two passes for each of two
 * device targets per video. addVideo queues entries in waiting and markReady moves one to ready;
 * run takes ready entries first and waiting ones only while transcoding is enabled. Success moves
 * an entry to finished, and a retryable failure sends it back to waiting. When the worker field is
 * null, markReady, setFfmpegDirectory, startTranscoding and an enabling setTranscodingEnabled
 * start the worker under lock. The worker clears that field on each return, so a later call
 * restarts it. Progress goes to the listener on the SWT UI thread.
 */
package com.amazon.epub.reader.video;

import com.amazon.epub.reader.conversion.ProcessCapture;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.util.FileUtils;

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
 * Transcodes the videos of a book with FFmpeg, for iPhone and iPad, on a background thread.
 */
public class VideoTranscoder implements Runnable {

    private BookViewManager_Iphone viewManager;

    private FFmpegPathDialog uiHelper;

    private boolean transcodingEnabled = true;
    
    private String ffmpegDirectory;

    /**
     * Queued entries, taken by the worker only while transcodingEnabled is true.
     */
    private List<VideoEntry> waiting = Collections.synchronizedList(new LinkedList<VideoEntry>());
    /**
     * Entries taken from waiting that are being transcoded.
     */
    private List<VideoEntry> active = Collections.synchronizedList(new LinkedList<VideoEntry>());
    /**
     * Entries marked ready by markReady. They are processed before waiting entries, even when
     * transcoding is disabled.
     */
    private List<VideoEntry> ready = Collections.synchronizedList(new LinkedList<VideoEntry>());
    /**
     * Entries whose transcodes all succeeded. Entries are only ever added here.
     */
    private List<VideoEntry> finished = Collections.synchronizedList(new LinkedList<VideoEntry>());
  
    /**
     * Records how far each video got. A missing id means neither target is done.
     */
    private HashMap<Integer, TranscodeStatus> statusByVideoId = new HashMap<Integer, TranscodeStatus>();
    
    private StatusListener listener;
    /**
     * Guards the worker field together with the list moves that decide whether a worker must be
     * started or may exit.
     */
    private Object lock = new Object();
    private Shell shell;

    private Logger logger = Logger.getLogger(VideoTranscoder.class.getName());

    /**
     * Counted by addVideo; startTranscoding turns it into the retry budget.
     */
    private int videoCount;
    /**
     * Retryable failures summed over all videos, never reset, so the budget is shared rather than
     * per video.
     */
    private int failureCount;

    /**
     * The most recently started FFmpeg process, kept so cancel can destroy it.
     */
    private Process ffmpegProcess;
    private boolean cancelled = false;

    /**
     * Null means no worker is running. The worker sets it back to null before each return.
     */
    private Thread worker = null;

    /**
     * This stays 0 until startTranscoding sets it, so with 0 the first failure reported to
     * applyResult raises the alert and stops the worker.
     */
    private int maxRetries;
    /**
     * A listener must be set with setListener before transcoding starts, because notifyStatus
     * calls it on the UI thread.
     */
    public VideoTranscoder(BookViewManager_Iphone viewmanager_Iphone, Shell shell, FFmpegPathDialog uiHelper, boolean transcodingEnabled, String ffmpegDirectory) {
        videoCount = 0;
        failureCount = 0;
        maxRetries = 0;
        this.viewManager = viewmanager_Iphone;
        this.shell = shell;

        this.uiHelper = uiHelper;
        this.transcodingEnabled = transcodingEnabled;
        this.ffmpegDirectory = ffmpegDirectory;
    }

    /**
     * Result 0 moves the entry to finished. Result 1 counts a failure and requeues the entry at
     * the tail of waiting, even when it came from ready. Result -1 leaves the entry where it is
     * and stops the worker.
     */
    private boolean applyResult(List<VideoEntry> activeList, VideoEntry entry, int result)
    {
        boolean shouldContinue = false;
        switch (result) {
        case  0: activeList.remove(entry); finished.add(entry); shouldContinue = true; break;
        case  1: failureCount++; activeList.remove(entry); waiting.add(entry); shouldContinue = true; break;
        case -1: shouldContinue = false; break; // FFmpeg failed entirely.
        }
        
        // With 3 videos the budget is 6, so the sixth retryable failure overall shows the alert
        // and stops the worker, leaving that entry in waiting.
        if (result == 1 && failureCount >= maxRetries)
        {
            // The error dialog must be shown on the UI thread, not the worker.
            shell.getDisplay().asyncExec(new Runnable() {

                public void run() {
                    viewManager.showError("Transcoding with FFmpeg has failed even after multiple retries." +
                            "  To see the transcoding status of each video please use the Transcode Status menu", "Transcoding Failed");
                }});
            shouldContinue = false;
        }
        return shouldContinue;
    }
    
    public void run() {
        
        while(true)
        {
            VideoEntry entry;
          
            // first finish any videos ready to transcode
            if(!ready.isEmpty() && !cancelled) {
                // The head is read, not removed. applyResult removes it on 0 or 1, and on -1 it
                // stays at the head for a later worker.
                entry = ready.get(0);
                int result = transcode(entry);
                
                boolean shouldContinue = applyResult(ready, entry, result);
                synchronized (lock)
                {
                    // Deciding to exit and clearing worker under lock keeps a starter from seeing
                    // a non-null worker that is about to return.
                    if (cancelled || !shouldContinue) { worker = null; return; }
                }
                continue;
            } else if (transcodingEnabled && !waiting.isEmpty() && !cancelled) {
                synchronized (lock)
                {
                    // Rechecked under lock because markReady may have taken the last waiting entry
                    // since the unlocked check.
                    if (waiting.isEmpty()) continue;
                    entry = waiting.remove(0);
                    active.add(entry);
                }
                int result = transcode(entry);
                
                // A failure here also sends the entry back to waiting, so it is retried after the
                // rest of the queue.
                boolean shouldContinue = applyResult(active, entry, result);
                synchronized (lock)
                {
                    if (cancelled || !shouldContinue) { worker = null; return; }
                }
            }
            
            synchronized (lock)
            {
                // keep going while videos are left to transcode, else let the thread end
                if (!( cancelled) && (!ready.isEmpty() || !waiting.isEmpty() && transcodingEnabled)) {} else {
                // The worker ends when cancelled, or when nothing is runnable. Waiting entries
                // count only while enabled, so with transcoding disabled and only waiting entries
                // it exits until setTranscodingEnabled(true) restarts it.
                worker = null; return; 
                }
            }
        }
    }

    /**
     * Posts asynchronously to the UI thread, so the worker never blocks on the listener.
     */
    private synchronized void notifyStatus(final String status, final int videoId) {
        shell.getDisplay().asyncExec(new Runnable() {

            public void run() {
                listener.onStatusChanged(status, videoId);
            }});
    }
    
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public boolean isFfmpegAvailable() {
        String ffmpegPathString = ffmpegDirectory == null? "":ffmpegDirectory;
        // The path is the directory, the separator, "ffmpeg" and the platform's extension: with
        // "/opt/ff" and an empty extension it is /opt/ff/ffmpeg. A null directory makes the path
        // start at the separator.
        File ffmpegExe = new File(ffmpegPathString.concat(File.separator + "ffmpeg" + PlatformLoader.getPlatform().getFfmpegFileExtension()));
        if (ffmpegExe == null || !ffmpegExe.exists() || !ffmpegExe.isFile())
            return false;
        else 
            return true;
    }
    
    /**
     * Transcodes one video for iPhone and then for iPad.
     * 
     * @return 0 when done, 1 when it failed and may be retried, -1 when FFmpeg is not available
     */
    private int transcode(VideoEntry entry) {
        // Reported before the availability check, and set back to "Not Started" below if FFmpeg is
        // missing.
        notifyStatus("In Progress", entry.mediaId);
        // full path of the ffmpeg executable
        String ffmpegPathString = ffmpegDirectory == null? "":ffmpegDirectory;
        ffmpegPathString = ffmpegPathString.concat(File.separator + "ffmpeg" + PlatformLoader.getPlatform().getFfmpegFileExtension());
           
        // Returning -1 stops the worker after the path dialog is reopened. setFfmpegDirectory
        // starts a new worker.
        if (!isFfmpegAvailable()) {
             shell.getDisplay().asyncExec(new Runnable() {

                    public void run() {
                        viewManager.showError("Path to the FFmpeg executable is incorrect or not set." +
                        "  Set a valid path to enable transcoding of videos in the book.", 
                        "FFmpeg path incorrect");
                        uiHelper.show(shell, true);
                    }});
            notifyStatus("Not Started", entry.mediaId);
            return -1;
        }
        
        // Sources live under the working directory in LocalLib/<bookId>/source-videos as media<id>
        // with the extension chosen from formatCode. Outputs go to transcoded-videos as one .mp4
        // file per target.
        String sourcePath = System.getProperty("user.dir")+ File.separator + "LocalLib" + File.separator + viewManager.getBookId() + File.separator + "source-videos"+File.separator+"media" +entry.mediaId +"."+viewManager.getMediaExtension(entry.formatCode);
       
        String transcodedIphonePath = (System.getProperty("user.dir") + File.separator 
                + "LocalLib" + File.separator + viewManager.getBookId() + File.separator + "transcoded-videos"
                + File.separator + "media" + entry.mediaId + "_transcoded_iPhone" + ".mp4");
        String transcodedIpadPath = (System.getProperty("user.dir") + File.separator 
                + "LocalLib" + File.separator + viewManager.getBookId() + File.separator + "transcoded-videos"
                + File.separator + "media" + entry.mediaId + "_transcoded_iPad" + ".mp4");
            
            try
            {
               // pass 1
               ProcessCapture process = new ProcessCapture(Arrays.asList(PlatformLoader.getPlatform().getFfmpegPass1Command("iPhone", ffmpegPathString, sourcePath)), true);
               // Pass 1 takes no output path. Any pass that exits non-zero returns 1 and skips the
               // later passes.
               ffmpegProcess = process.start();
               process.startPumps();
               if(ffmpegProcess.waitFor() != 0)
               {
                   logger.log(Level.SEVERE, "Error while running ffmpeg", process.getErrorOutput());
                   notifyStatus("Failed", entry.mediaId);
                   return 1;
               }
               
               // pass 2
               process = new ProcessCapture(Arrays.asList(PlatformLoader.getPlatform().getFfmpegPass2Command("iPhone", ffmpegPathString, sourcePath, transcodedIphonePath)), true);
               // Pass 2 writes the first target's output file.
               ffmpegProcess = process.start();
               process.startPumps();
               if(ffmpegProcess.waitFor() != 0)
               {
                   logger.log(Level.SEVERE, "Error while running ffmpeg", process.getErrorOutput());
                   notifyStatus("Failed", entry.mediaId);
                   return 1;
               }
               
               // update the status
               putStatus(entry.mediaId, TranscodeStatus.TRANSCODE_IPHONE_DONE);
               
               // now iPad:                   
               // pass 1
               process = new ProcessCapture(Arrays.asList(PlatformLoader.getPlatform().getFfmpegPass1Command("iPad", ffmpegPathString, sourcePath)), true);
               // The second target runs only after the first target is fully done and recorded.
               ffmpegProcess = process.start();
               process.startPumps();
               if(ffmpegProcess.waitFor() != 0)
               {
                   logger.log(Level.SEVERE, "Error while running ffmpeg", process.getErrorOutput());
                   notifyStatus("Failed", entry.mediaId);
                   return 1;
               }
               
               // pass 2
               process = new ProcessCapture(Arrays.asList(PlatformLoader.getPlatform().getFfmpegPass2Command("iPad", ffmpegPathString, sourcePath, transcodedIpadPath)), true);
               // Pass 2 of the second target writes its output file.
               ffmpegProcess = process.start();
               process.startPumps();
               if(ffmpegProcess.waitFor() != 0)
               {
                   logger.log(Level.SEVERE, "Error while running ffmpeg", process.getErrorOutput());
                   notifyStatus("Failed", entry.mediaId);
                   return 1;
               }
               
               // finally:
               putStatus(entry.mediaId, TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE); // might overwrite previous value
               notifyStatus("Done", entry.mediaId);
               return 0;
            }
            catch (InterruptedException e)
            {
                // Thrown by waitFor while waiting for a pass. It is treated as a retryable
                // failure.
                notifyStatus("Failed", entry.mediaId);
                logger.log(Level.SEVERE, "Exception while running ffmpeg", e);
            }
            catch (IOException e)
            {
                // Starting the process can fail this way, for example when the command cannot run.
                // It is also retried.
                notifyStatus("Failed", entry.mediaId);
                logger.log(Level.SEVERE, "Exception while running ffmpeg", e);
            }
            // Reached only from the two catch blocks.
            return 1;
    }

    /**
     * mediaId is compared against the int id given to addVideo.
     */
    public void markReady(long mediaId) {
        synchronized (lock) {
            // Look for the video with the given mediaId:
            VideoEntry markedVideo = null;
            // Iterating a synchronizedList needs its own monitor. Lock is taken first, then
            // waiting.
            synchronized (waiting) {
                for(VideoEntry entry : waiting) {
                    if(entry.mediaId == mediaId) {
                        markedVideo = entry;
                        break;
                    }
                }
            }
            
            // And move them to the ready list (or ignore them if nonexistent):
            if(markedVideo != null) {
                // Only waiting entries can move; an id that is active, finished or unknown is
                // ignored.
                waiting.remove(markedVideo);
                ready.add(markedVideo);
            }
            
            // Make sure the thread is active to process this video:
            if(worker == null) {
                // The worker starts even when no entry matched.
                worker = FileUtils.startDaemonThread(this);
            }
        }
    }

    public void setTranscodingEnabled(boolean enabled) {
        synchronized (lock)
        {
            // Disabling does not stop a transcode in progress. The worker exits at its loop-end
            // check once only waiting entries remain.
            this.transcodingEnabled = enabled;
            if(transcodingEnabled && worker == null) {
                worker = FileUtils.startDaemonThread(this);
            }
        }
        
    }

    /**
     * Does not start the worker. Duplicate ids are queued as separate entries, and index becomes
     * the entry's mediaId.
     */
    public void addVideo(int index, long formatCode) {
        VideoEntry entry = new VideoEntry(index, formatCode);
        waiting.add(entry);
        videoCount++;
    }
    
    public void setFfmpegDirectory(String ffmpegDir)
    {
        synchronized (lock)
        {
            // A new directory restarts the worker, which resumes entries left in place after a -1
            // result.
            this.ffmpegDirectory = ffmpegDir;
            if(worker == null) {
                worker = FileUtils.startDaemonThread(this);
            }
        }
    }

    public void startTranscoding() {
        // The budget is two retryable failures per video added so far, for example 8 for 4 videos.
        // Calling this before any addVideo leaves it at 0.
        maxRetries = 2*videoCount;
        synchronized (lock)
        {
            // When transcoding is turned off, this thread may exit, so start it up if it has died.
            if(worker == null ) {
                
                worker = FileUtils.startDaemonThread(this);
                
            }
        }
    }

    /** Cancels all ongoing processing */
    public void cancel()
    {
        // The flag is never cleared. A destroyed process fails its wait, so the video is reported
        // "Failed" and requeued before the worker sees the flag and exits.
        cancelled = true;
        if (ffmpegProcess != null)
        {
            ffmpegProcess.destroy();
        }
    }
        
    /**
     * The second value includes the first, so the values form progress levels.
     */
    public enum TranscodeStatus {
        TRANSCODE_IPHONE_DONE, TRANSCODE_IPHONE_IPAD_DONE
    }
    private void putStatus(int videoId, TranscodeStatus status)
    {
        statusByVideoId.put(videoId, status);
    }    
    private TranscodeStatus getStatus(int videoId)
    {
        return statusByVideoId.get(videoId);        
    }
    
    public boolean isDeviceDone(int videoId, String deviceName)
    {
        TranscodeStatus status = getStatus(videoId);
        // The name tested here also accepts the partial state. Any other name needs both targets
        // done, and an unknown id gives false.
        if(deviceName.equals("iPhone"))
        {
            return (status == TranscodeStatus.TRANSCODE_IPHONE_DONE
                    || status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE);
        }
        else
        { 
            return (status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE);
        }
    }
    
    /** Structure to keep information about the videos yet to be processed */
    class VideoEntry {
        /**
         * Used as the map key and in status messages. Entries are removed from lists by identity,
         * not by id.
         */
        int mediaId;
        long formatCode; 
        
        public VideoEntry(int mediaId, long formatCode) {
            this.mediaId = mediaId;
            this.formatCode = formatCode;
        }
    }
}
