package com.amazon.epub.reader.plat.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PlatformMacintoshLauncher launches Kindle Previewer on Macintosh, passing
 * along any files the application was asked to open.
 */
public class PlatformMacintoshLauncher
{
    /** Log directory name */
    private static final String LOG_DIR = ".kindle";

    /** Java macintosh application class */
    private static Application myApplication = Application.getApplication();

    /** Logger instance */
    private static final Logger logger = 
    			Logger.getLogger(PlatformMacintoshLauncher.class.getName());  

    /** Stores the file to open through the handleOpenFile method */
    private static String mobiFileName = "";

    /**
     * Registers a class for Macintosh appliction callback
     */
    private static void registerCallback()
    {
        /* Set up appilcation listener */
        myApplication.addApplicationListener(new ApplicationAdapter()
        {
            /* (non-Javadoc)
             * @see com.apple.eawt.ApplicationAdapter#handleOpenFile(com.apple.eawt.ApplicationEvent)
             */
            public void handleOpenFile(ApplicationEvent e)
            {
                // A null filename adds nothing to an empty list and only a trailing space
                // otherwise.
                if (mobiFileName.equals(""))
                {
                    mobiFileName = (e.getFilename() == null ? "" : e.getFilename());
                }
                else
                {
                    // Several opened files are joined into one space-separated string, so a path
                    // containing a space cannot be told apart from two paths.
                    mobiFileName = mobiFileName + " " + 
                    		(e.getFilename() == null ? "" : e.getFilename());
                }
            }
        });
    }

    /**
     * Starts Kindle Previewewr based on whether the previewer needs to open a
     * mobi file or not.
     */
    private static void openPreviewer()
    {
        /* Launcher for Kindle Previewer */
        new Thread(new Runnable()
        {
        	/* (non-Javadoc)
        	 * @see java.lang.Runnable#run()
        	 */
            @Override
            public void run()
            {
                List<String>    command;
                // The previewer is resolved relative to the working directory, so the launcher
                // must be started from the folder that holds "Kindle Previewer".
                String          myDir                   = System.getProperty("user.dir");
                String          kindlePreviewerPath    = myDir + File.separator + "Kindle Previewer";

                logger.info("Kindle Previewer Launcher path is " + kindlePreviewerPath);

                if (mobiFileName.equals(""))
                {
                    command = Arrays.asList(kindlePreviewerPath);
                }
                else
                {
                    // The joined names go to the child process as a single argument, not one
                    // argument per file.
                    command = Arrays.asList(kindlePreviewerPath, mobiFileName);
                }
                // Cleared so a later launch from this class does not reopen the same files;
                // handleOpenFile may still run on another thread while this reads and resets the
                // field.
                mobiFileName = "";

                ProcessBuilder  pb = new ProcessBuilder(command);
                try
                {
                    // The started process is not waited on; a failed start is only logged.
                    pb.start();
                }
                catch (IOException e)
                {
                	e.printStackTrace();
            		logger.log(Level.SEVERE, "Exception while invoking the shell script file" , e);
                }
            }
        }).start();
    }

    /**
     * @param args
     *            Command line arguments
     */
    public static void main(String[] args)
    {
        registerCallback();
        try
        {
            // Gives the open-file callbacks about one second to arrive before the previewer
            // starts; files delivered after this wait are not passed on.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
    		logger.log(Level.SEVERE, "Exception while sleeping for handleOpenFile to finish" , e);
        }
        openPreviewer();
    }
}
