/*
 * Runs ffmpeg on a background daemon thread to convert a book's source videos into iPhone and iPad
 * MP4 files. Jobs are added to queued; prioritize moves a job to priorityQueue, which the run loop
 * serves before the regular queue. Each job runs through transcodeJob, and handleResult moves it
 * to finished or back to queued. Progress and error dialogs are posted to the SWT display thread.
 * The worker field, guarded by lock, records whether a thread is running, so setAutoTranscode,
 * setBasePath, prioritize and startWorker start a thread only when none is active.
 */
package com.amazon.epub.reader.transcode;

import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.previewer.PreviewerUtils;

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

public class TranscodeWorker implements Runnable  {
    
    /**
     * The furthest stage a job has reached: iPhone output only, or both iPhone and iPad output.
     */
    public enum TranscodeStatus {
        TRANSCODE_IPHONE_DONE,
        TRANSCODE_IPHONE_IPAD_DONE
    }
    
    private BookViewManager_Iphone viewManager;
    private FfmpegPathDialog ffmpegDialog;
    private boolean autoTranscode = true;
    private String basePath;
    /**
     * A job lives in one of these lists at a time. It waits in queued or priorityQueue, sits in
     * inProgress while a regular job runs, and ends in finished on success. Every failure returns
     * it to queued.
     */
    private List<TranscodeJob> queued = Collections.synchronizedList(new LinkedList<TranscodeJob>());
    private List<TranscodeJob> inProgress = Collections.synchronizedList(new LinkedList<TranscodeJob>());
    private List<TranscodeJob> priorityQueue = Collections.synchronizedList(new LinkedList<TranscodeJob>());
    private List<TranscodeJob> finished = Collections.synchronizedList(new LinkedList<TranscodeJob>());
    /**
     * Maps media ids to completed stages. It is written by the worker thread and read by isDone.
     */
    private HashMap<Integer, TranscodeStatus> statusById = new HashMap<Integer, TranscodeStatus>();
    private ProgressListener progressListener;
    /**
     * Guards the worker field and the moves of jobs out of queued. Only code holding this lock
     * starts a thread or sets worker to null.
     */
    private Object lock = new Object();
    private Shell shell;
    private Logger logger = Logger.getLogger(TranscodeWorker.class.getName());
    private int totalJobs = 0;
    private int failedCount = 0;
    private Process process;
    private boolean cancelled = false;
    private Thread worker = null;
    private int failureThreshold = 0;

    public TranscodeWorker(BookViewManager_Iphone vm, Shell shell, FfmpegPathDialog ffmpegDialog, boolean autoTranscode, String basePath) {
        
        this.viewManager = vm;
        this.shell = shell;
        this.ffmpegDialog = ffmpegDialog;
        this.autoTranscode = autoTranscode;
        this.basePath = basePath;
    }
    
    /**
     * Returns true when the run loop may take another job. Result 0 means success, 1 means an
     * ffmpeg or I/O failure, and -1 means ffmpeg was not found; a -1 stops the loop without
     * counting as a failure.
     */
    private boolean handleResult(List<TranscodeJob> queue, TranscodeJob job, int result) {
        boolean res = false;
        
        switch (result) {
            
            case 0:
                queue.remove(job);
                finished.add(job);
                res = true;
                break;
            case 1:
                failedCount++;
                queue.remove(job);
                queued.add(job);
                res = true;
                break;
            // A missing ffmpeg requeues the job and halts the worker. setBasePath restarts it once
            // a path is supplied.
            case -1:
                queue.remove(job);
                queued.add(job);
                res = false;
                break;
        }
        
        // Once failures reach the threshold, an alert is shown and the worker stops. With the
        // default threshold of 0 this fires on the first failure unless startWorker has set the
        // threshold to twice totalJobs; for example 3 jobs give a limit of 6.
        if (result == 1 && failedCount >= failureThreshold) {
            
            shell.getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    viewManager.showError(SWTReader.getKprMessages().getString("transcoding_with_ffmpeg_failed"), SWTReader.getKprMessages().getString("transcoding_failed"));     
                }
                
            });
            res = false;
        }
        
        return res;
        
    }

    @Override
    public void run() {
        
        boolean cont;
        
        while (true) {
        
            if (!priorityQueue.isEmpty() && !cancelled) {
                // The job is read but not removed here. handleResult removes it and, on failure,
                // sends it to queued, not back to the priority list.
                TranscodeJob current = priorityQueue.get(0);
                int result = transcodeJob(current);
                cont = handleResult(priorityQueue, current, result);
                
                synchronized(lock) {
                    if (!cancelled && cont) {
                        continue;
                    }
                    worker = null;
                }
                return;
            }
            
            if (autoTranscode && !queued.isEmpty() && !cancelled) {
                TranscodeJob current;
                synchronized(lock) {
                    // prioritize can empty queued while holding the lock, so the check is repeated
                    // inside the lock before removing a job.
                    if (queued.isEmpty()) continue;
                    current = queued.remove(0);
                    inProgress.add(current);
                }
                int result = transcodeJob(current);
                cont = handleResult(inProgress, current, result);
                
                synchronized(lock) {
                    if (cancelled || !cont) {
                        worker = null;
                        return;
                    }
                }
            }
            
            synchronized(lock) {
                // This final check runs under the same lock that prioritize uses. As a result, a
                // job prioritized at the last moment is either seen here or finds worker null and
                // starts a new thread. When auto-transcode is off, only priority jobs keep the
                // loop alive.
                if (!cancelled && (!priorityQueue.isEmpty() || (!queued.isEmpty() && autoTranscode))) {
                    continue;
                }
                worker = null;
            }
            return;
        }
        
    }
    
    /**
     * The listener is called later on the display thread, so setProgressListener must be called
     * before any job runs.
     */
    private synchronized void notifyProgress(final String state, final int mediaId) {
        
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {

                progressListener.onProgress(state, mediaId);

            }
        });
    }
    
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }
    
    /**
     * Checks for a regular file named ffmpeg plus the platform's extension inside basePath. For
     * example, a base path of /opt/ff with an empty extension gives /opt/ff/ffmpeg. A null base
     * path is treated as empty, giving a path directly under the separator.
     */
    public boolean isFfmpegAvailable() {
        
        boolean available;
        String basePath = this.basePath != null ? this.basePath : "";
        String ffmpegPath = basePath.concat(File.separator + "ffmpeg" + PlatformLauncher.getPlatform().getFfmpegFileExtension());
        File ffmpegFile = new File(ffmpegPath);    
        
        if (ffmpegPath == null || !ffmpegFile.exists() || !ffmpegFile.isFile()) {
            available = false;
        }
        else {
            available = true;
        }
        
        return available;
    }
    
    /**
     * Runs two ffmpeg passes for iPhone and then two for iPad, stopping at the first non-zero
     * exit. It returns 0 only when all four passes succeed, 1 on any failure, and -1 when ffmpeg
     * is missing.
     */
    private int transcodeJob(TranscodeJob p) {
        
        notifyProgress("in_progress", p.mediaId);
        String basePath = this.basePath != null ? this.basePath : "";
        String ffmpegPath = basePath.concat(File.separator + "ffmpeg" + PlatformLauncher.getPlatform().getFfmpegFileExtension());
        
        // The error dialog and the path dialog are posted to the display thread, and the job is
        // reported as not started again.
        if(!isFfmpegAvailable()) {       
            
            shell.getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    
                    viewManager.showError(SWTReader.getKprMessages().getString("ffmpeg_executable_path_incorrect"), SWTReader.getKprMessages().getString("ffmpeg_path_incorrect"));
                    ffmpegDialog.open(shell, true);
                }
            });
            
            notifyProgress("not_started", p.mediaId);
            return -1;
        }
        
        // For media id 7, the source is <bookDir>/source-videos/media7.<ext> and the outputs are
        // transcoded-videos/media7_transcoded_iPhone.mp4 and media7_transcoded_iPad.mp4.
        String sourceUrl = viewManager.getBookDirectory() + File.separator + "source-videos" + File.separator + "media"+ String.valueOf(p.mediaId) + "." +
                viewManager.getMediaExtension(p.mediaType);
        String transcodedPathIphone = viewManager.getBookDirectory() + File.separator + "transcoded-videos" + File.separator + "media"+ String.valueOf(p.mediaId) + "_transcoded_" + "iPhone" + ".mp4";
        String transcodedPathIpad = viewManager.getBookDirectory() + File.separator + "transcoded-videos" + File.separator + "media"+ String.valueOf(p.mediaId) + "_transcoded_" + "iPad" + ".mp4";
        ProcessRunner2 pr;
        
        try {
            
            pr = new ProcessRunner2(Arrays.asList(PlatformLauncher.getPlatform().getFfmpegPass1Command("iPhone", ffmpegPath, sourceUrl)), true);
            // Keeping the running process in a field lets cancel destroy it. The killed process
            // then exits non-zero, and the job is treated as failed.
            process = pr.start();
            
            if (process.waitFor() != 0) {
                
                logger.log(Level.SEVERE, "Error while running ffmpeg", pr.getErrorOutput());
                notifyProgress("failed", p.mediaId);
                return 1;
            }
            
            pr = new ProcessRunner2(Arrays.asList(PlatformLauncher.getPlatform().getFfmpegPass2Command("iPhone", ffmpegPath, sourceUrl, transcodedPathIphone)), true);
            process = pr.start();
            
            if (process.waitFor() != 0) {
                logger.log(Level.SEVERE, "Error while running ffmpeg", pr.getErrorOutput());
                notifyProgress("failed", p.mediaId);
                return 1;
            }
            
            // Recorded before the iPad passes, so isDone reports iPhone output as ready even if a
            // later iPad pass fails.
            putStatus(p.mediaId, TranscodeStatus.TRANSCODE_IPHONE_DONE);
            
            pr = new ProcessRunner2(Arrays.asList(PlatformLauncher.getPlatform().getFfmpegPass1Command("iPad", ffmpegPath, sourceUrl)), true);
            process = pr.start();
            
            if (process.waitFor() != 0) {
                
                logger.log(Level.SEVERE, "Error while running ffmpeg", pr.getErrorOutput());
                notifyProgress("failed", p.mediaId);
                return 1;
            }
            
            pr = new ProcessRunner2(Arrays.asList(PlatformLauncher.getPlatform().getFfmpegPass2Command("iPad", ffmpegPath, sourceUrl, transcodedPathIpad)), true);
            process = pr.start();
            
            if (process.waitFor() != 0) {
                logger.log(Level.SEVERE, "Error while running ffmpeg", pr.getErrorOutput());
                notifyProgress("failed", p.mediaId);
                return 1;
            }
            
            putStatus(p.mediaId, TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE);
            notifyProgress("done", p.mediaId);
            // Sets the MetricsReporter transcode field only after all four passes succeed.
            MetricsReporter.transcode = "1";
            return 0;
                
        } 
        catch (InterruptedException e) { 
            
            notifyProgress("failed", p.mediaId);
            logger.log(Level.SEVERE, "Exception while running ffmpeg", e); 
            
        } 
        catch (IOException e) { 
            
            notifyProgress("failed", p.mediaId);
            logger.log(Level.SEVERE, "Exception while running ffmpeg", e);
        }
        
        return 1;
    }
    
    /**
     * Moves the job with the given mediaId from queued to priorityQueue and makes sure a
     * worker is running. The worker starts even when no job matches.
     */
    public void prioritize(long mediaId) {
        
        synchronized(this.lock) {
            
            TranscodeJob current = null;

            // Iterating a synchronizedList requires holding the list's own monitor for the whole
            // loop.
            synchronized(queued) {
                for(TranscodeJob p : queued) {

                    if (p.mediaId == mediaId) {
                            current = p;
                            break;
                    }
                }
            }
            
            if (current != null) {
                queued.remove(current);
                priorityQueue.add(current);
            }
            
            if (worker == null) {
                worker = PreviewerUtils.startDaemonThread(this);
            }
        }
    }
    
    public void setAutoTranscode(boolean autoTranscode) {
        
        synchronized(this.lock) {
            this.autoTranscode = autoTranscode;
            
            if (this.autoTranscode && worker == null) {
                worker = PreviewerUtils.startDaemonThread(this);
            }
        }
    }
    
    /**
     * Does not start a worker. Jobs added before startWorker count toward the failure threshold;
     * later ones only raise totalJobs.
     */
    public void addJob(int mediaId, long mediaType) {
        TranscodeJob p = new TranscodeJob(mediaId, mediaType);
        queued.add(p); 
        totalJobs++;
    }
    
     public void setBasePath(String basePath) {
        
        synchronized(this.lock) {
            
            this.basePath = basePath;
            
            if (worker == null) {
                worker = PreviewerUtils.startDaemonThread(this);
            }
                
        }
        
    }
     
   /**
    * The threshold is fixed from the job count at this moment, before the lock is taken.
    */
   public void startWorker() {
        failureThreshold = 2*totalJobs;
        synchronized(this.lock) {
            
            if (worker == null) {
                worker = PreviewerUtils.startDaemonThread(this);
            }
                
        }
        
    }
    
    /**
     * Sets a flag that the run loop checks before and after each job, and kills any running ffmpeg
     * process. No method in this class clears the flag, so any worker started afterwards exits at
     * its first check.
     */
    public void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }
    
    private void putStatus(int mediaId, TranscodeStatus status) {
        statusById.put(mediaId, status);
    }
    
    private TranscodeStatus getStatus(int mediaId) {
        return statusById.get(mediaId);
    }
    
    /**
     * iPhone output is ready after either stage. Any other platform name requires the stage that
     * includes iPad, and an unknown media id yields false.
     */
    public boolean isDone(int mediaId, String platform) {
        
        TranscodeStatus status =getStatus(mediaId);
        boolean transDone = false;
        
        if (platform.equals("iPhone")) {
            if (status == TranscodeStatus.TRANSCODE_IPHONE_DONE || status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE) {
                transDone = true;
            }
        }
        else {
            if (status == TranscodeStatus.TRANSCODE_IPHONE_IPAD_DONE) {
                transDone = true;
            }
        }
        
        return transDone;
    }
    
    class TranscodeJob {
        int mediaId;
        long mediaType;
        
        public TranscodeJob(int mediaId, long mediaType) {
            this.mediaId = mediaId;
            this.mediaType = mediaType;
        }
        
    }

}
