/*
 * Fetches and stages application updates from a background thread. run first makes the tool under
 * lib executable on macOS. If a downloaded "_tmp" executable is waiting, it then runs the
 * platform's rename command and touches the app bundle when that succeeds. Next it retries
 * FileUtils.lockFile on ./autoupdate.lock until a lock comes back and keeps it in updateLock. Only
 * then does awaitUpdate poll getUpdateUrl and downloadUpdate, stopping once ./update.jar exists or
 * a download succeeds. An interrupt during any sleep ends run.
 */
package com.amazon.autoupdate;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoUpdater implements Runnable 
{
    private final Logger logger = Logger.getLogger(AutoUpdater.class.getName());
    /**
     * Set by run once a lock is obtained and kept after awaitUpdate returns; no code here releases
     * it.
     */
    private FileLock updateLock;
    private final int lockRetryInterval;
    private final int autoupdateRetryInterval;
    
    public AutoUpdater() 
    {
        // A missing key gives 1000 ms and 10000 ms; a value that is not a decimal integer makes
        // new Integer throw NumberFormatException, so construction fails.
        final String LOCK_RETRY_INTERVAL = PlatformLoader.getPlatform().getconfigProperty("UPDATE_LOCK_RETRY_INTERVAL_KEY");
        final String AUTOUPDATE_RETRY_INTERVAL = PlatformLoader.getPlatform().getconfigProperty("AUTOUPDATE_RETRY_INTERVAL_KEY");
        lockRetryInterval = (LOCK_RETRY_INTERVAL == null) ? 1000 : new Integer(LOCK_RETRY_INTERVAL);
        autoupdateRetryInterval = (AUTOUPDATE_RETRY_INTERVAL == null) ? 10000 : new Integer(AUTOUPDATE_RETRY_INTERVAL);
        logger.setLevel(Level.INFO);
    }
    
    public void run()
    {
        // Runs on every start, so the permissions are set even when no update is pending.
        setKindlegenPermissions();
        File updateExe = new File(PlatformLoader.getPlatform().getDownloadExeFileName() + "_tmp");
        logger.info(PlatformLoader.getPlatform().getDownloadExeFileName() + "_tmp" + " :: " + updateExe.exists());
        if(updateExe.exists())
        {
            boolean success = runRenameCommand();
            // runRenameCommand is true only after an exit code of 0, so the bundle is touched only
            // after a completed rename.
            if(success)
            {
                touchPreviewerApp();
            }
            logger.info("Exe successfully renamed");
        }
        updateLock = null;
        // Sleeps lockRetryInterval between tries; an interrupt returns with no lock and no update
        // check.
        while(updateLock == null) 
        {
            updateLock = FileUtils.lockFile("./autoupdate.lock", false);
            if(updateLock == null) 
            {
                try 
                {
                    Thread.sleep(lockRetryInterval);
                } catch (InterruptedException e) 
                {
                    logger.log(Level.INFO, "Update thread interrupted ", e);
                    return;
                }
            }
        }
        logger.info("Aquired lock for file " + new File("./autoupdate.lock").getAbsolutePath());
        awaitUpdate();
    }

    /**
     * Runs chmod 755 only when os.name contains "mac os x" in any case and the file exists
     * relative to the working directory. The process is started but not awaited, and only a
     * failure to start is logged.
     */
    private void setKindlegenPermissions() 
    {
        String os_name = System.getProperty("os.name");
        
        if(os_name.toLowerCase().indexOf("mac os x") >= 0) 
        {
            if((new File("lib/kindlegen")).exists()) 
            {
                List<String> command = Arrays.asList("chmod", "755", "lib/kindlegen");
                logger.info("Command String: " + command);
                logger.info("building process builder");
                ProcessBuilder pb = new ProcessBuilder(command);
                Process p = null;
    
                try 
                {
                    p = pb.start();
                } 
                catch (IOException ex) 
                {
                    logger.log(Level.SEVERE, "Exception while setting permissions for kindlegen ", ex);
                } 
            }
        }
    }

    /**
     * On macOS only, starts touch on the app bundle three directories above the working directory,
     * which updates its modification time; the process is not awaited.
     */
    private void touchPreviewerApp()
    {
        String os_name = System.getProperty("os.name");
        if(os_name.toLowerCase().indexOf("mac os x") >= 0) 
        {
            logger.info("touch : " + new File("../../../Kindle\\ Previewer.app").getAbsolutePath());
            List<String> command = Arrays.asList("touch", "../../../Kindle Previewer.app");
            logger.info("Command String: " + command);
            logger.info("building process builder");
            ProcessBuilder pb = new ProcessBuilder(command);
            Process p = null;

            try 
            {
                p = pb.start();
            } 
            catch (IOException ex) 
            {
                logger.log(Level.SEVERE, "Exception while doing a touch on Kindle Previewer.app ", ex);
            }
        }
        
    }

    /**
     * Returns at once if ./update.jar already exists. Otherwise a non-null URL whose download
     * succeeds ends the loop, and every other outcome sleeps autoupdateRetryInterval before
     * checking again. For example, with the defaults, no update info means a null URL, a 10000 ms
     * sleep and a fresh check.
     */
    private void awaitUpdate() 
    {
        String updateUrl = null;
        while(!hasUpdateFile())
        {
            if((updateUrl = getUpdateUrl()) != null) 
            {
                if(downloadUpdate(updateUrl)) 
                {
                    return;
                }
            }
            try 
            {
                logger.info("Autoupdate check sleep for interval " + autoupdateRetryInterval);
                Thread.sleep(autoupdateRetryInterval);
            } catch (InterruptedException e) 
            {
                logger.log(Level.INFO, "Update thread interrupted ", e);
                return;
            }
        }
    }

    private boolean hasUpdateFile() 
    {
        File f = new File("./update.jar");
        logger.info("checking for the presence of update file [" + f.getAbsolutePath() + "] Exists ? " + f.exists());
        return f.exists();
    }

    /**
     * Writes to ./update.jar_tmp first, so ./update.jar, which awaitUpdate treats as finished,
     * appears only by rename after a full copy. A failed copy deletes the partial file and returns
     * false, so the caller retries.
     */
    private boolean downloadUpdate(String updateUrl) 
    {
        logger.info("staring download update from " + updateUrl);
        URL url = null;
        try 
        {
            url = new URL(updateUrl);
        } catch (MalformedURLException e) 
        {
            logger.log(Level.SEVERE, "The download url is not correct", e);
        }
        File tempFile = new File("./update.jar_tmp");
        if(!copyStreamToFile(url, tempFile)) 
        {
            if(tempFile.exists()) 
            {
                tempFile.delete();
            }
            return false;
        }
        logger.info("downloaded update into " + tempFile.getAbsolutePath() + " renaming the file");
        File updatedFile = new File("./update.jar");
        tempFile.renameTo(updatedFile);
        logger.info("update successfully downloaded to " + updatedFile.getAbsolutePath());
        return true;
    }
    
    /**
     * An empty command list returns false without starting a process. exitValue starts at -1, so a
     * start failure or an interrupt counts as failure, as does any nonzero exit.
     */
    private boolean runRenameCommand() 
    {
        List<String> command = PlatformLoader.getPlatform().getExecutionStringForRename();
        logger.info("Command String: " + command);

        if(command.isEmpty()) return false;
        
        logger.info("building process builder");
        ProcessBuilder pb = new ProcessBuilder(command);
        Process p = null;
        int exitValue = -1;
        
        try 
        {
            logger.info("starting update");
            p = pb.start();
            exitValue = p.waitFor();
        } catch (IOException ex) 
        {
            logger.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", ex);
        } catch (InterruptedException e) 
        {
            logger.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
        }
        
        if(exitValue != 0) return false;
        
        File updateExe = new File(PlatformLoader.getPlatform().getDownloadExeFileName() + "_tmp");
        boolean deleted = updateExe.delete();
        logger.info("update file " + PlatformLoader.getPlatform().getDownloadExeFileName() + "_tmp" + " deleted " + deleted);
        return true;
    }

    /**
     * success is set only after read returns -1, so any exception while opening, reading or
     * writing gives false. Close failures are logged and do not change the result.
     */
    private boolean copyStreamToFile(URL url, File file)
    {
        InputStream in = null;
        OutputStream os = null;
        boolean success = false;
        try 
        {
            in = url.openStream();
            os = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int readCount = 0;
            
            while ((readCount = in.read(buff)) != -1) 
            {
                os.write(buff, 0, readCount);
            }
            success = true;
        } catch (Exception e) 
        {
            logger.log(Level.SEVERE, " exception while downloading the file ", e);
        } finally
        {
            if(in != null) 
            {
                try 
                {
                    in.close();
                } catch (IOException e) 
                {
                    logger.log(Level.INFO, " exception while closing input-stream ", e);
                }
            }
            if(os != null) 
            {
                try 
                {
                    os.close();
                } catch (IOException e) 
                {
                    logger.log(Level.INFO, " exception while closing output-stream ", e);
                }
            }
        }
        return success;
    }

    /**
     * For example, min 1.5 and latest 1.7 return the latest URL. Min 1.62 returns the min URL even
     * when latest is higher. Min 1.5 and latest 1.61 return null.
     */
    private String getUpdateUrl() 
    {
        UpdateInfo updateInfo = PlatformLoader.getPlatform().getPlatformUpdateInfo();
        if(updateInfo == null) 
        {
            logger.info("no update info found");
            return null;
        }
        logger.info(updateInfo.toString());
        // 1.61 is the running version
        if(updateInfo.getMinUpdateVersion() > 1.61)
        {
            return updateInfo.getMinUpdateUrl();
        }
        if(updateInfo.getLatestUpdateVersion() > 1.61)
        {
            return updateInfo.getLatestUpdateUrl();
        }
        return null;
    }
}
