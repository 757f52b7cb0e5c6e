/*
 * Builds a full-text search index for one book as a Runnable and answers keyword searches against
 * it. run writes the index into a uniquely named directory under a cache folder in the system temp
 * directory, holding a lock file beside it. Only a complete run sets indexed, which search and
 * close both check. close removes the directory and lock and aborts indexing; clearStaleCaches
 * sweeps directories whose locks can be taken.
 */
package com.amazon.epub.reader.search;

import com.amazon.search.index.IndexSource;
import com.amazon.search.index.IndexingOptions;
import com.amazon.search.index.SearchIndex;
import com.amazon.search.index.SearchResults;
import com.amazon.search.index.SearchSupport;
import com.amazon.util.FileUtils;
import com.zalratec.core.analysis.TextAnalyzer;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class to index the book contents<br/>
 * 
 */
public class SearchIndexer implements Runnable
{
    private String path;
    private SearchIndex index;
    private boolean indexed;
    private FileLock lock;
    private String indexDir;
    private final TextAnalyzer analyzer;
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final IndexingMonitor monitor;
    /**
     * Constructs the SearchIndexer for the given book path and analyzer
     */
    public SearchIndexer(String path, TextAnalyzer analyzer)
    {
        this.path = path;
        this.index = null;
        this.indexed = false;
        // The random UUID is appended straight after the book's file name, so two indexers for the
        // same book never share a directory.
        this.indexDir = getCacheRoot() + new File(path).getName() + UUID.randomUUID().toString();
        this.analyzer = analyzer;
        this.monitor = new IndexingMonitor();
    }
    /**
     * Creates a index dir and add the resource( book contents) to the
     * index
     */
    public void run()
    {
        try {
            logger.log(Level.INFO, "Indexing started for " + path);
            // Options and monitor are set through static SearchSupport calls, so they apply
            // process-wide and a later run replaces this monitor.
            SearchSupport.setIndexingOptions(new IndexingOptions());
            
            //Enable the monitor
            SearchSupport.setMonitor(this.monitor);
    
            IndexSource su = new IndexSource(path,analyzer);
            // The lock is taken before the directory exists. getLockPath places it in the cache
            // root under the directory's name, which is the same path deleteStaleEntries derives
            // when sweeping.
            lock = FileUtils.lockFile(getLockPath(indexDir), false);
            new File(indexDir).mkdirs();
            String indexFilePath = indexDir + File.separator + "Index";
            index = new SearchIndex(indexFilePath);
            index.begin();
            
            index.add(su, null, indexDir);
            index.end();
            index.save();
            // Set only after save returns. Any Throwable leaves it false, so search keeps
            // returning null and close skips deleting the directory.
            indexed = true;
            logger.log(Level.INFO, "Indexing finished for " + path);
        } catch(Throwable t) {
            logger.log(Level.SEVERE, "Errored out while creating the search index file", t);
        }
    }
    
    public boolean isIndexed() {
        return indexed;
    }
    
    /**
     * Returns null when indexing is unfinished or the keyword is null or empty. Returns an empty
     * list when the results have no entry for this book's path. Otherwise returns the positions
     * sorted ascending, which SearchMatch.findAdjacentLocation needs for its binary search.
     */
    public List<Integer> search(String keyword) {
        if (!indexed) {
            return null;
        }
        if (keyword == null || keyword.length() == 0) {
            return null;
        }
        List<Integer> results = new ArrayList<Integer>();
        
        SearchResults rr = new SearchResults();
        Set<String> terms = SearchSupport.getTerms(keyword, false);
        index.search(rr, terms, null, null);
        if (!rr.contains(path)) {
            return results;
        }
        int result[] = rr.get(path).getPositions();
        for (int i=0; i< result.length; i++) {
            results.add(result[i]);
        }
        Collections.sort(results);
        return results;
    }
    
    /**
     * Releases the index and aborts any running indexing
     */
    public void close()
    {
        // Cleanup runs only for a finished index, so a directory from an unfinished or failed run
        // stays on disk until a stale-cache sweep.
        if (indexed) {
            releaseLock();
        }
        monitor.abort();
    }
    
    /**
     * Deletes the index directory and releases its lock
     */
    private void releaseLock()
    {
        if (!indexed) {
            return;
        }
        FileUtils.deleteDirectory(indexDir);
        FileUtils.unlockFile(lock, this.getLockPath(indexDir));
    }
    
    /**
     * Deletes the temp index directory with data for previous books
     */
    public static void clearStaleCaches()
    {
        // The sweep runs on a thread started by FileUtils, so the caller does not wait for the
        // deletions.
        FileUtils.startDaemonThread(new Runnable() {
            public void run() {
                deleteStaleEntries();
            }
        });
        
    }
    static void deleteStaleEntries()
    {
        File cacheDir = new File(SearchIndexer.getCacheRoot());
        File dirs[] = cacheDir.listFiles();
        if (dirs != null) {
            for (int i=0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    File dir = dirs[i];
                    String lockFile = SearchIndexer.getLockPath(dir.getPath());
                    FileLock lock = FileUtils.lockFile(lockFile, true);
                    if (lock != null) {
                        FileUtils.deleteDirectory(dir.getPath());
                        FileUtils.unlockFile(lock, lockFile);
                    }
                }
            }
        }
        // A second listing is taken after the directory pass. Each remaining plain file, including
        // the lock files, is locked and then passed to unlockFile.
        File files[] = cacheDir.listFiles();
        if (files != null) {
            for (int i=0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    FileLock lock = FileUtils.lockFile(files[i].getPath(), true);
                    if (lock != null) {
                        FileUtils.unlockFile(lock, files[i].getPath());
                    }
                }
            }
        }
    }
    static String getCacheRoot()
    {
        // A missing trailing separator is added, so a temp dir of /tmp or /tmp/ both yield /tmp/
        // followed by the cache folder name.
        String tempDir = System.getProperty("java.io.tmpdir");
        if (!tempDir.endsWith(File.separator)) {
            tempDir = tempDir + File.separator;
        }
        return tempDir + "kindlePreviewerSearchCache" + File.separator;
    }
    static String getLockPath(String dir)
    {
        // A directory named D gets the lock file D_searchIndex.lock in the cache root, beside the
        // directory rather than inside it.
        return getCacheRoot() + new File(dir).getName() + "_searchIndex.lock";
    }
}
