package com.amazon.updater;

import com.amazon.previewer.PreviewerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ExecuteUpdate class runs the downloaded update.jar(UPDATE_FILE) when no
 * previewer instance holds the previewer lock file.
 */
public class ExecuteUpdate {

    private final Logger LOG = Logger.getLogger(ExecuteUpdate.class.getName());

    /**
     * Milliseconds between attempts to get a shared lock.
     */
    private final int UPDATE_LOCK_RETRY_INTERVAL = 5000;

    public static void main(String[] args) {
        new ExecuteUpdate().execute();
    }

    /**
     * Starts the update if an exclusive lock on the previewer lock file can be
     * acquired, i.e. no instance of the KindlePreviewer is running. Otherwise
     * waits until a shared lock can be acquired.
     */
    private void execute() {
        // The exclusive lock succeeds only when no previewer holds any lock on the lock file.
        FileLock lock = PreviewerUtils.acquireFileLock(PreviewerUtils.previewerLockPath, false);
        if (lock != null) {
            LOG.info("Aquired lock. starting update");
            startUpdate();
            releaseLock(lock);
            return;
        }
        // Polls every 5 seconds for a shared lock. Once it gets one, it releases it and leaves the
        // loop without running the update.
        while (lock == null) {
            lock = PreviewerUtils.acquireFileLock(PreviewerUtils.previewerLockPath, true);
            if (lock == null) {
                try {
                    Thread.sleep(UPDATE_LOCK_RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    LOG.log(Level.INFO, "Exception while sleeping for lock", e);
                    return;
                }
                continue;
            }
            releaseLock(lock);
        }
    }

    /**
     * Release the lock. Deletes the lock file if the release fails.
     */
    void releaseLock(FileLock lock) {
        try {
            // After a successful release the lock file stays on disk. It is deleted only when
            // release throws.
            lock.release();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Error while releaseing lock ", e);
            PreviewerUtils.deleteFile(PreviewerUtils.previewerLockPath);
        }
    }

    private void startUpdate() {
        // Check if the update.jar file exists. If the file does not exist
        // just return.
        File updateFile = new File(PreviewerUtils.updateJarPath);
        if (!updateFile.exists()) {
            LOG.info("update.jar does not exits. Returning");
            return;
        }

        // The list is empty on platforms other than Windows and Mac, which skips the update.
        List<String> command = getExecutionString();
        LOG.info("Command String: " + command);
        if (command.isEmpty()) {
            return;
        }

        // Update only if the os is either windows or mac.
        LOG.info("building process builder");
        ProcessBuilder procBuilder = new ProcessBuilder(command);
        Process proc = null;
        int exitValue = -1;
        try {
            LOG.info("starting update");
            proc = procBuilder.start();
            // Reading stdout and stderr before waitFor keeps the child's output pipes from filling
            // and blocking it.
            logOutput(proc);
            exitValue = proc.waitFor();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "exception while running update ", e);
            return;
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
            return;
        }
        // Deleting update.jar after a failed exit stops the next run from retrying the same
        // update.
        if (exitValue != 0) {
            LOG.warning("update did not completed successfully. Deleting the update file");
            boolean result = new File(PreviewerUtils.updateJarPath).delete();
            LOG.info("update file deleted " + result);
            return;
        }
        File file = new File(PreviewerUtils.updateCompletePath);
        // update.jar is removed after a zero exit only when the update.complete marker exists.
        if (file.exists()) {
            LOG.info("Update completed succesfully. update.jar file is created. Deleting the update files");
            boolean result = new File(PreviewerUtils.updateJarPath).delete();
            LOG.info("update file deleted " + result);
        }
    }

    /*
     * Creates the command that runs update.jar for the current platform.
     * Returns an empty list for platforms other than windows and mac.
     */
    private List<String> getExecutionString() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") >= 0) {
            // The relative paths resolve against the working directory. Windows uses the bundled
            // jre, while Mac relies on java from the PATH seen by bash.
            return Arrays.asList("./jre/bin/java", "-jar", "update.jar");
        } else if (os.indexOf("mac os x") >= 0) {
            return Arrays.asList("bash", "-c", "java -jar update.jar");
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Log the output from a process.
     * @param proc
     */
    private void logOutput(Process proc) {
        final BufferedReader errReader = new BufferedReader(
                new InputStreamReader(proc.getErrorStream()));
        final BufferedReader ipReader = new BufferedReader(
                new InputStreamReader(proc.getInputStream()));
        PreviewerUtils.startDaemonThread(new Runnable() {
            public void run() {
                // The loop never exits and checks ready() without pausing. As a daemon thread it
                // does not keep the JVM alive.
                while (true) {
                    try {
                        if (errReader.ready()) {
                            LOG.info(errReader.readLine());
                        }
                        if (ipReader.ready()) {
                            LOG.info(ipReader.readLine());
                        }
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "", e);
                    }
                }
            }
        });
    }
}
