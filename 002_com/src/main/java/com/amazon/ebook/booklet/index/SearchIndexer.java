package com.amazon.ebook.booklet.index;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.epub.reader.LogSink;
import com.dalvilix.engine.format.pdb.BookStore;


/**
 * Indexes and searches for patterns within an epub file
 *
 */
public class SearchIndexer implements Runnable {
    // ePub that this class will index

    private String path;

    /**
     * Set only after the whole run succeeds; findPositions and dispose depend on it.
     */
    private boolean indexed;

    private final AbortableListener abortListener;

    private String indexDir;

    private SearchIndex index;

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    private FileLock lock;

	private final BookStore bookStore;

    /**
     * SearchIndexer constructor
     * @param inPath The file path to an ePub file
     */
    public SearchIndexer(final String inPath,final BookStore bookStore) {
        this.path = inPath;
        this.index = null;
        this.indexed = false;
        // A random suffix gives each indexer its own cache directory even for the same file name.
        this.indexDir = SearchIndexer.getCacheRoot() + new File(inPath).getName()
                + UUID.randomUUID().toString();
        this.bookStore=bookStore;

        this.abortListener = new AbortableListener();

    }


    public void run() {

    	
        try {
            logger.log(Level.INFO, "Indexing started");
            // Installs both sinks; the AbortableListener lets dispose abort indexing in progress.
            IndexSupport.install(new LogSink());
            IndexSupport.install(abortListener);

            //creates a generic content source which contains book content and method to parse it.
            BookSource source = new BookSource(this.path, bookStore);
            //hold the lock for this index directory while it is in use.
            lock = FileUtils.lockFile(SearchIndexer.lockFileFor(indexDir), false);

            //creates directory for search cache if not exist.
            new File(this.indexDir).mkdirs();

            String indexPath = this.indexDir + File.separator + "Index";

            index = new SearchIndex(indexPath);

            // open
            index.reopen();

            index.indexContent(source, null, this.indexDir);

            // close
            index.close();

            //wipe unused words.
            index.purgeWords();

            indexed = true;
            logger.log(Level.INFO, "Indexing finished");
        } catch (Throwable e) {
            // All failures are swallowed; indexed stays false and searches return null.
            logger.log(Level.SEVERE, "Errored out while creating the search index file", e);
        }
    }

    /**
     * Get the status on indexing
     * @return true if indexing is complete, false otherwise
     */
    public boolean isIndexed() {
        return this.indexed;
    }

    /**
     * Find the positions for string inText using the SearchIndex Class search function
     * @param inText input string for which we are looking for
     * @return The list of matches for
     * inText within the epub
     */
    public List<Integer> findPositions(String inText) {
        if (!this.indexed || inText == null || inText.length() == 0) {
            // Null means not indexed or no text, distinct from an empty list for no matches.
            return null;
        }

        List<Integer> results = new ArrayList<Integer>();
        RecordRegistry registry = new RecordRegistry();

        // tokenize the search string and perform a search on it
        Set tokens = IndexSupport.tokenize(inText, false);
        this.index.search(registry, tokens, null, null);

        // Locate the entry we were interested in
        if (registry.hasRecord(this.path)) {
            WordHit hit = registry.getRecord(this.path);
            int[] positions = hit.getPositions();

            for (int ii = 0; ii < positions.length; ++ii) {
                results.add(positions[ii]);
            }

            Collections.sort(results);
        }
        return results;
    }

    /**
     * dispose of index and other resources used for searching
     */
    public void dispose() {
        // Directory and lock are released only after a successful run; otherwise they remain for
        // cleanupCacheDirs.
        if (this.indexed) {
            releaseLock();
        }
        this.abortListener.abort();
    }

    private void releaseLock() {
        if (!this.indexed) {
            return;
        }
        // Remove the dir from the hard disk
        FileUtils.deleteRecursive(new File(indexDir));
        FileUtils.unlockFile(lock, SearchIndexer.lockFileFor(indexDir));
    }

    public static void cleanStaleCaches() {
        FileUtils.startDaemonThread(new Runnable() {
            public void run() {
                cleanupCacheDirs();
            }
        });
    }

    /**
     * Scans the cache root folder and removes the index directories and lock files
     * that no other user currently holds locked.
     */
    static void cleanupCacheDirs() {
        // Directories are deleted only when their lock file can be taken, so in-use caches stay.
        File cacheRoot = new File(getCacheRoot());
        int i;
        File[] list = cacheRoot.listFiles();
        if (list != null) {
            for (i = 0; i < list.length; ++i) {
                //  This would be directories for the search index cache
                if (list[i].isDirectory()) {
                    File cacheDir = list[i];
                    String cacheLockFile = SearchIndexer.lockFileFor(cacheDir.getPath());
                    //  Lock the file first so that no thread is currently in the process
                    //  of accessing the same cachefile
                    FileLock lockfile = FileUtils.lockFile(cacheLockFile, true);
                    if (lockfile != null) {
                        FileUtils.deleteRecursive(new File(cacheDir.getPath()));
                        FileUtils.unlockFile(lockfile, cacheLockFile);
                    }
                }
            }
        }

        // now clean up the lockfiles
        File[] list2 = cacheRoot.listFiles();
        // Cleaning up the .lock files.
        if (list2 != null) {
            for (i = 0; i < list2.length; ++i) {
                if (list2[i].isDirectory()) {
                    continue;
                }
                // Acquiring and then unlocking each stale lock file lets unlockFile remove it.
                FileLock lockfile = FileUtils.lockFile(list2[i].getPath(), true);
                if (lockfile != null) {
                    FileUtils.unlockFile(lockfile, list2[i].getPath());
                }
            }
        }
    }

    static String getCacheRoot() {
        String root = System.getProperty("java.io.tmpdir");
        if (!root.endsWith(File.separator)) {
            root += File.separator;
        }
        // Every cache sits under one fixed folder in the system temp directory.
        root += "kindlePreviewerSearchCache" + File.separator;

        return root;
    }

    static String lockFileFor(String inIndexCache) {
        // Lock files sit beside the cache directory and are named after it.
        return SearchIndexer.getCacheRoot() + new File(inIndexCache).getName() + "_searchIndex"
                + ".lock";
    }
}
