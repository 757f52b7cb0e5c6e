/*
 * Persistent full-text index kept in a jdbm record-manager file pair (basePath.db and basePath.lg)
 * holding named B-trees: a version header, title records by integer id, two path-to-id indexes, a
 * purge list and lazily created extra data, plus a word group mapping each word to packed
 * IndexEntry records. Callers bracket use with open() and close(), which reference-count the
 * files, and changes need commit() because autocommit is off. compact() rebuilds the store into a
 * temporary sibling file pair and swaps it into place.
 */
package com.amazon.ebook.booklet.index;

import com.amazon.ebook.booklet.content.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.IntegerComparator;
import jdbm.helper.Serializer;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

public class MasterIndex {

    /**
     * Must equal the value stored under "Version" in the Header tree; openFiles rejects any other
     * value, and open() then discards and recreates the files.
     */
    static String VERSION = "2007.04.13";
    
    private static Properties DB_PROPERTIES = new Properties();
    static {
        DB_PROPERTIES.put("jdbm.autoCommit", "false");
        DB_PROPERTIES.put("jdbm.cache.size", "10");
        DB_PROPERTIES.put("jdbm.threadSafe", "false");
    }

    private String basePath;
    private String dbFileName;
    private String logFileName;
    /**
     * Count of open() calls not yet balanced by close(); the files are released when it drops to
     * zero.
     */
    private int openCount = 0;
    
    private RecordManager recordManager;
    
    BTree header;
    /**
     * Maps each word to a byte array of packed 8-byte IndexEntry records; addWordEntry keeps at
     * most one record per title in the current tree.
     */
    BTreeGroup words;
    /**
     * Title id (Integer) to the title's info Map, which holds its "Path".
     */
    BTree titles;
    /** Flat mapping of file paths to title ids. */
    BTree[] titleIdIndexes = new BTree[2];
    /**
     * Title ids as both key and value; addTitle and purgeTitle add ids, removeFromPurgeList and
     * clearPurgeList drop them, and nextFreeId treats them as taken.
     */
    BTree purgeList;
    BTree extraData;
    
    /**
     * Per-index memo of path to title id used by findTitleId; purgeTitle clears the whole map of
     * its index.
     */
    Map[] titleCaches = new Map[2];
    /** Allows a compaction at most once a day. */
    private TimedGate compactionThrottle = new TimedGate(86400000L);

    MasterIndex(String basePath) {
        this.basePath = basePath;
        this.dbFileName = basePath + ".db";
        this.logFileName = basePath + ".lg";
        for (int i = 0; i < 2; i++) {
            titleCaches[i] = new HashMap();
        }
    }

    protected void finalize() throws Throwable {
        this.closeFiles();
        super.finalize();
    }

    private boolean hasNamedObject(String name) throws IOException {
        long recid = this.recordManager.getNamedObject(name);
        return (recid > 0);
    }

    /**
     * Creates a tree with page size 128, registers its record id under the name so loadTree can
     * find it after reopening, and commits that registration at once.
     */
    BTree createTree(String name, Comparator comp, Serializer serializer) throws IOException {
        BTree tree = null;
        tree = BTree.createInstance(this.recordManager, comp, null, serializer, 128);
        this.recordManager.setNamedObject(name, tree.getRecid());
        this.recordManager.commit();
        return tree;
    }

    /**
     * Looks up the record id registered by createTree and loads the tree from it.
     */
    BTree loadTree(String name) throws IOException {
        long recid = this.recordManager.getNamedObject(name);
        return BTree.load(this.recordManager, recid);
    }

    String getDirectory() {
        return new File(this.basePath).getParent();
    }

    synchronized void commit() throws IOException {
        if (this.recordManager != null) {
            this.recordManager.commit();
        }
    }

    /**
     * Every call counts toward openCount, even when the files are already open. On first use the
     * files are opened; if that throws, the error is logged, an existing database is closed and
     * deleted or renamed by deleteCorruptFiles, and a second openFiles attempt is made whose
     * failure propagates.
     */
    synchronized void open() throws IOException {
        this.openCount++;
        if (this.recordManager == null) {
            try {
                this.openFiles();
            }
            catch (Exception e) {
                if (IndexSupport.current().isLoggable()) {
                    IndexSupport.logError("Unable to load or create MasterIndexFile.", e);
                }
                File dbFile = new File(dbFileName);
                if (dbFile.exists()) {
                    this.closeFiles();
                    this.deleteCorruptFiles(e);
                }
                this.openFiles();
            }
        } else {
            // Files already open: write and remove a probe key in the Header tree and commit, to
            // check that the file handle still works.
            try {
                BTree testTree = this.loadTree("Header");
                testTree.insert("File Handle Test", "File Handle Test", true);
                testTree.remove("File Handle Test");
                this.commit();
            } catch (Exception e) {
                IndexSupport.reportStage(23, new String[] { e.getMessage() });
                // The nested open increments openCount again, so the count is saved and restored:
                // a count of 2 becomes 3 here, the nested open makes it 4, and it is set back to
                // 3.
                int saveCount = this.openCount;
                this.closeFiles();
                this.open();
                this.openCount = saveCount;
            }
        }
    }

    /**
     * An existing file must carry the matching version or a RuntimeException is thrown; a new file
     * gets all named trees created and the version written. The word group is built in both cases,
     * and extraData is left for lazy loading.
     */
    synchronized void openFiles() throws IOException {
        IndexSupport.log("Opening MasterIndexFile: " + dbFileName);
        this.extraData = null;
        File dbFile = new File(dbFileName);
        if (dbFile.exists()) {
            recordManager = RecordManagerFactory.createRecordManager(this.basePath, DB_PROPERTIES);
            this.header = loadTree("Header");
            Object versionString = this.header.find("Version");
            if (!versionString.equals(VERSION)) {
                throw new RuntimeException("Unsupported MasterIndexFile version: " + versionString + " vs. " + VERSION);
            }
            this.titles = this.loadTree("Titles");
            this.titleIdIndexes[0] = this.loadTree("Metadata Title IDs");
            this.titleIdIndexes[1] = this.loadTree("Content Title IDs");
            this.purgeList = this.loadTree("Titles to Purge");
        } else {
            this.recordManager = RecordManagerFactory.createRecordManager(this.basePath, DB_PROPERTIES);
            this.header = createTree("Header", new StringComparator(), null);
            this.header.insert("Version", VERSION, false);
            this.titles = this.createTree("Titles", new IntegerComparator(), null);
            this.titleIdIndexes[0] = this.createTree("Metadata Title IDs", new StringComparator(), null);
            this.titleIdIndexes[1] = this.createTree("Content Title IDs", new StringComparator(), null);
            this.purgeList = this.createTree("Titles to Purge", new IntegerComparator(), null);
        }
        this.words = new BTreeGroup(this, "Unique Words");
    }

    /**
     * Files are released only when the count reaches zero; a negative count, from more closes than
     * opens, is logged and reset to zero.
     */
    synchronized void close() throws IOException {
        this.openCount--;
        if (this.openCount <= 0) {
            this.closeFiles();
            if (this.openCount < 0) {
                IndexSupport.logError("openReferenceCount is negative: " + this.openCount, new Throwable());
                this.openCount = 0;
            }
        }
    }

    private void closeFiles() throws IOException {
        IndexSupport.log("Closing MasterIndexFile: " + dbFileName);
        if (this.recordManager != null) {
            // Fields are cleared before close() is called, so even if closing throws, open() sees
            // a null record manager and opens fresh files.
            RecordManager saveRecordManager = this.recordManager;
            this.recordManager = null;
            this.header = null;
            this.words = null;
            this.titles = null;
            for (int i = 0; i < 2; i++) {
                this.titleIdIndexes[i] = null;
            }
            this.purgeList = null;
            this.extraData = null;
            saveRecordManager.close();
        }
    }

    /**
     * Loads the Extra Data tree if its name is registered, otherwise creates it; does nothing
     * while extraData is already set.
     */
    private void ensureExtraData() throws IOException {
        if (this.extraData == null) {
            if (this.hasNamedObject("Extra Data")) {
                this.extraData = this.loadTree("Extra Data");
            }
            else {
                this.extraData = this.createTree("Extra Data", new StringComparator(), null);
            }
        }
    }

    /**
     * A key that is not present yields null, which incrementCounter treats as a zero count.
     */
    synchronized Object getExtra(String key) throws IOException {
        this.ensureExtraData();
        return this.extraData.find(key);
    }

    synchronized void putExtra(String key, Object value) throws IOException {
        this.ensureExtraData();
        this.extraData.insert(key, value, true);
    }

    synchronized void removeExtra(String key) throws IOException {
        this.ensureExtraData();
        if (this.extraData.find(key) != null) {
            this.extraData.remove(key);
        }
    }

    /**
     * A missing counter starts at 1; otherwise the stored value is raised by one, e.g. 4 becomes
     * 5. Nothing is committed here.
     */
    private void incrementCounter(String key) throws IOException {
        Integer count = (Integer)this.getExtra(key);
        if (count == null) {
            this.putExtra(key, new Integer(1));
        }
        else {
            this.putExtra(key, new Integer(1 + count.intValue()));
        }
    }

    /**
     * The result walks the packed records of the word; if the group returns null, the iterator is
     * empty.
     */
    synchronized Iterator wordEntries(String word) throws IOException {
        return IndexEntry.entriesOf(this.words.find(word));
    }
    
    /**
     * Switches the word group's selected tree with argument 1; nothing is committed here.
     */
    synchronized void flushWords() throws IOException {
        this.words.selectTree(1);
    }
    
    /**
     * Reads the word only from the group's current tree. Example: a 16-byte array whose second
     * record has this title gives offset 8, which is overwritten in place; with no match the
     * offset reaches 16, equal to the length, so a 24-byte array is built with the new record at
     * the end.
     */
    synchronized void addWordEntry(String word, IndexEntry indexEntry) throws IOException {
        byte[] entryBytes = words.findInCurrentTree(word);
        if (entryBytes == null) {
            words.insert(word, indexEntry.toBytes(), true);
        } else {
            // Replace the existing entry for this title, or append a new one.
            int offset = 0;
            Iterator entries = IndexEntry.entriesOf(entryBytes);
            while (entries.hasNext()) {
                IndexEntry entry = (IndexEntry)entries.next();
                if (indexEntry.titleId.equals(entry.titleId)) {
                    break;
                }
                offset += 8;
            }
            if (offset < entryBytes.length) {
                System.arraycopy(indexEntry.toBytes(), 0, entryBytes, offset, 8);
            } else {
                byte[] newEntryBytes = new byte[entryBytes.length + 8];
                System.arraycopy(entryBytes, 0, newEntryBytes, 0, entryBytes.length);
                System.arraycopy(indexEntry.toBytes(), 0, newEntryBytes, entryBytes.length, 8);
                entryBytes = newEntryBytes;
            }
            // Reinserted with replace set in both branches, so the stored value is the updated
            // array.
            words.insert(word, entryBytes, true);
        }
            
    }

    /**
     * Collects the keys, which are title paths, from both path indexes into one set, so a path
     * present in both appears once.
     */
    synchronized String[] getTitleIds() throws IOException {
        Set titleIds = new HashSet();
        for (int i = 0; i < 2; i++) {
            TupleBrowser browser = this.titleIdIndexes[i].browse();
            Tuple tuple = new Tuple();
            while (browser.getNext(tuple)) {
                titleIds.add(tuple.getKey());
            }
        }
        return (String[])titleIds.toArray(new String[titleIds.size()]);
    }

    /**
     * A null id short-circuits to null; otherwise returns the stored info Map, or null if the id
     * has none.
     */
    synchronized Map getTitleInfo(Integer titleId) throws IOException {
        Map result = null;
        if (titleId == null) {
            result = null;
        }
        else {
            result = (Map)this.titles.find(titleId);
        }
        return result;
    }

    /**
     * The info Map must contain "Path", which becomes the key in the chosen path index. The id is
     * also put on the purge list, the compaction flag is set and the added-titles counter raised,
     * all under one commit.
     */
    synchronized void addTitle(int indexNumber, Integer titleId, Map info) throws IOException {
        this.putTitleInfo(titleId, info);
        this.titleIdIndexes[indexNumber].insert(info.get("Path"), titleId, true);
        this.purgeList.insert(titleId, titleId, true);
        this.putExtra("Needs compaction", "Needs compaction");
        this.incrementCounter("Titles added since compaction");
        this.commit();
    }

    synchronized void removeFromPurgeList(Integer titleId) throws IOException, IndexSupport.AbortedException {
        this.purgeList.remove(titleId);
        this.commit();
    }

    synchronized void putTitleInfo(Integer titleId, Map info) throws IOException {
        this.titles.insert(titleId, info, true);
    }

    /**
     * Does nothing when the path has no title id. Otherwise each step is tried even if an earlier
     * one fails: the id goes onto the purge list, then the path entry and the title record are
     * removed, the latter in a finally block. Failures are only logged, and the cache is still
     * cleared, compaction flagged, the purge counted and the change committed.
     */
    synchronized void purgeTitle(int indexNumber, String titlePath) throws IOException {
        Integer titleId = this.findTitleId(indexNumber, titlePath);
        if (titleId != null) {
            IndexSupport.reportStage(22, new String[] { StringUtils.safeHash(titlePath) });
            try {
                this.purgeList.insert(titleId, titleId, true);
            }
            catch (Exception e) {
                if (IndexSupport.current().isLoggable()) {
                    IndexSupport.logError("Unable to add titlesToPurge entry.", e);
                }
            }
            try {
                Map info = (Map)this.titles.find(titleId);
                try {
                    if (info != null) {
                        if (this.titleIdIndexes[indexNumber].find(info.get("Path")) != null) {
                            this.titleIdIndexes[indexNumber].remove(info.get("Path"));
                        }
                    }
                }
                finally {
                    if (this.titles.find(titleId) != null) {
                        this.titles.remove(titleId);
                    }
                }
            }
            catch (Exception e) {
                if (IndexSupport.current().isLoggable()) {
                    IndexSupport.logError("Unable to remove title entry.", e);
                }
            }
            this.titleCaches[indexNumber].clear();
            this.putExtra("Needs compaction", "Needs compaction");
            this.incrementCounter("Titles purged since compaction");
            this.commit();
            IndexSupport.reportStage(21, new String[] { StringUtils.safeHash(titlePath) });
        }
    }

    /**
     * Ids are gathered into a set first so the purge tree is not changed while its browser walks
     * it. Nothing is committed here.
     */
    synchronized void clearPurgeList() throws IOException {
        Set purgeIds = this.getPurgeIds();
        Iterator purgeIdIterator = purgeIds.iterator();
        while (purgeIdIterator.hasNext()) {
            Integer titleId = (Integer)purgeIdIterator.next();
            this.purgeList.remove(titleId);
        }
    }

    /**
     * Checks the cache, then the tree; a read error counts as not found. Misses are not cached, so
     * an unknown path is looked up in the tree on each call.
     */
    synchronized Integer findTitleId(int indexNumber, String titlePath) {
        Integer titleId = (Integer)titleCaches[indexNumber].get(titlePath);
        if (titleId == null) {
            try {
                titleId = (Integer)titleIdIndexes[indexNumber].find(titlePath);
            } catch (IOException e) {
                titleId = null;
            }
            if (titleId != null) {
                titleCaches[indexNumber].put(titlePath, titleId);
            }
        }
        return titleId;
    }

    /**
     * Live titles and titles awaiting purge both count as used. Example: titles 0, 1 and 3 with 2
     * on the purge list give 4. Returns null when all 65536 ids are taken.
     */
    synchronized Integer nextFreeId() throws IOException {
        Integer nextId = null;
        Set usedIDs = this.getPurgeIds();
        TupleBrowser browser = this.titles.browse();
        Tuple tuple = new Tuple();
        while (browser.getNext(tuple)) {
            usedIDs.add(tuple.getKey());
        }
        // Title ids are stored in two bytes.
        for (int i = 0; i < 0x10000; i++) {
            Integer nextID = new Integer(i);
            if (!usedIDs.contains(nextID)) {
                return nextID;
            }
        }
        return nextId;
    }

    synchronized Set getPurgeIds() throws IOException {
        Set purgeIds = new HashSet();
        TupleBrowser browser = this.purgeList.browse();
        Tuple tuple = new Tuple();
        while (browser.getNext(tuple)) {
            Integer id = (Integer)tuple.getKey();
            if (id != null) {
                purgeIds.add(id);
            }
        }
        return purgeIds;
    }

    /**
     * Requires strictly ascending keys: a key equal to or smaller than the previous one throws
     * IndexError, which compact handles as corruption by deleting the index files.
     */
    static void checkKeyOrder(Comparable last, Object key) {
        if (last != null && key != null) {
            if (last.compareTo(key) >= 0) {
                throw new IndexError("Index is corrupt - keys are not in sorted order.");
            }
        }
    }
    
    /**
     * Copies every tuple in key order without replacement, checking the order as it goes; onStart
     * is called per tuple and onProgress every 50 tuples, where an aborting listener throws
     * AbortedException.
     */
    private static void copyTree(BTree sourceTree, BTree targetTree) throws IOException, IndexSupport.AbortedException {
        TupleBrowser browser = sourceTree.browse();
        Tuple tuple = new Tuple();
        int count = 0;
        Comparable priorKey = null;
        while (browser.getNext(tuple)) {
            checkKeyOrder(priorKey, tuple.getKey());
            priorKey = (Comparable)tuple.getKey();
            targetTree.insert(tuple.getKey(), tuple.getValue(), false);
            IndexSupport.current().onStart();
            if (++count % 50 == 0) {
                IndexSupport.current().onProgress(false);
            }
        }
    }

    /**
     * Commits the source first, then browses every word and gathers, in one reused buffer, the
     * records whose title id is in the set. A word with no such record is not written. The target
     * is committed every SearchIndex.flushThreshold words browsed, whether or not they were
     * written.
     */
    private void copyWords(Set purgeIds, MasterIndex targetIndex) throws IOException, IndexSupport.AbortedException {
        this.commit();
        BTreeGroup sourceWords = this.words;
        BTreeGroup targetWords = targetIndex.words;
        TupleBrowser browser = sourceWords.browse();
        Tuple tuple = new Tuple();
        int count = 0;
        ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
        targetWords.selectTree(purgeIds.size());
        while (browser.getNext(tuple)) {
            byte[] sourceEntryBytes = (byte[])tuple.getValue();
            Iterator entryIterator = IndexEntry.entriesOf(sourceEntryBytes);
            // Only entries whose title id is in the given set are copied.
            while (entryIterator.hasNext()) {
                IndexEntry entry = (IndexEntry)entryIterator.next();
                if (entry.matches(purgeIds)) {
                    byte[] entryTupleBytes = entry.toBytes();
                    entryBytes.write(entryTupleBytes);
                }
            }
            if (entryBytes.size() > 0) {
                targetWords.insert(tuple.getKey(), entryBytes.toByteArray(), false);
                entryBytes.reset();
            }
            IndexSupport.current().onStart();
            count++;
            if (count % 50 == 0) {
                IndexSupport.current().onProgress(false);
            }
            if (count % SearchIndex.flushThreshold == 0) {
                targetIndex.commit();
            }
        }
    }

    /**
     * True when free space in the index directory exceeds the database file's size, e.g. 5000 KB
     * free against a 3000 KB file; the log file is not counted.
     */
    boolean needsCompaction() {
        long availableKB = IndexSupport.files().freeSpaceKB(getDirectory());
        long indexKB = (new File(this.dbFileName)).length() / 1024;
        IndexSupport.log(availableKB + "KB > " + indexKB + "KB?");
        return availableKB > indexKB;
    }
    
    /**
     * Acts only if the file layer allows deleting the database; both files are then renamed with a
     * millisecond timestamp suffix or deleted, as the current listener chooses.
     */
    private void deleteCorruptFiles(Throwable problem) {
        if (IndexSupport.files().mayDelete(this.dbFileName)) {
            IndexSupport.logError("Index may be corrupt, deleting it.", problem);
            if (IndexSupport.current().isRenameOnFailure()) {
                new File(dbFileName).renameTo(new File(dbFileName + "." + System.currentTimeMillis()));
                new File(logFileName).renameTo(new File(logFileName + "." + System.currentTimeMillis()));
            } else {
                new File(this.dbFileName).delete();
                new File(this.logFileName).delete();
            }
        }
    }
    
    /**
     * Runs only when needsCompaction holds and the throttle is due, otherwise reporting stage 20
     * or 32. The index must be fully closed on entry; it is reopened, every tree is copied into a
     * new index at 'z' in the same directory with the compaction bookkeeping dropped, then both
     * are closed and the new files replace the old. Corruption-type errors delete the main files,
     * other I/O errors are only logged, and AbortedException propagates.
     */
    synchronized void compact(Set purgeIds) throws IndexSupport.AbortedException {
        MasterIndex atemp = null;
        boolean shouldCompact = this.needsCompaction();
        if (shouldCompact) {
            if (this.compactionThrottle.due()) {
                IndexSupport.reportStage(4, new String[] { this.dbFileName });
                if (this.openCount > 0) {
                    throw new RuntimeException("MasterIndexFile must be closed before compacting.");
                }
                String indexDir = new File(this.basePath).getParent();
                String compactDir = indexDir + File.separator + 'z';
                // Any existing files at the temporary path are deleted so openFiles creates a new
                // store instead of loading one.
                if (new File(compactDir + ".db").exists() || new File(compactDir + ".lg").exists()) {
                    new File(compactDir + ".db").delete();
                    new File(compactDir + ".lg").delete();
                }
                try {
                    atemp = new MasterIndex(compactDir);
                    this.open();
                    try {
                        atemp.open();
                        try {
                            copyTree(this.header, atemp.header);
                            copyWords(purgeIds, atemp);
                            copyTree(this.titles, atemp.titles);
                            copyTree(this.titleIdIndexes[0], atemp.titleIdIndexes[0]);
                            copyTree(this.titleIdIndexes[1], atemp.titleIdIndexes[1]);
                            copyTree(this.purgeList, atemp.purgeList);
                            // The copied purge list is emptied, so the new index starts with no
                            // pending purges.
                            atemp.clearPurgeList();
                            // Extra data exists only if it was ever used; the compaction flag and
                            // both counters are not carried over.
                            if (this.hasNamedObject("Extra Data")) {
                                this.ensureExtraData();
                                atemp.ensureExtraData();
                                copyTree(this.extraData, atemp.extraData);
                                atemp.removeExtra("Needs compaction");
                                atemp.removeExtra("Titles added since compaction");
                                atemp.removeExtra("Titles purged since compaction");
                            }
                            atemp.commit();
                        }
                        finally {
                            atemp.close();
                        }
                    }
                    finally {
                        this.close();
                    }
                    // Files are swapped only after both indexes are closed and their reference
                    // counts released.
                    new File(this.dbFileName).delete();
                    new File(atemp.dbFileName).renameTo(new File(this.dbFileName));
                    new File(this.logFileName).delete();
                    new File(atemp.logFileName).renameTo(new File(this.logFileName));
                    IndexSupport.reportStage(3, new String[] { this.dbFileName });
                }
                catch (EOFException e) {
                    deleteCorruptFiles(e);
                }
                catch (InvalidClassException e) {
                    deleteCorruptFiles(e);
                }
                catch (IndexError e) {
                    deleteCorruptFiles(e);
                }
                catch (OptionalDataException e) {
                    deleteCorruptFiles(e);
                }
                catch (StreamCorruptedException e) {
                    deleteCorruptFiles(e);
                }
                catch (IOException ex) {
                    if (IndexSupport.current().isLoggable()) {
                        IndexSupport.logError("Error while compacting MasterIndexFile.", ex);
                    }
                }
                finally {
                    // After successful renames nothing remains here; otherwise the temporary files
                    // are deleted, including after an abort or error.
                    if (atemp != null) {
                        if (new File(atemp.dbFileName).exists()) {
                            new File(atemp.dbFileName).delete();
                        }
                        if (new File(atemp.logFileName).exists()) {
                            new File(atemp.logFileName).delete();
                        }
                    }
                }
            } else {
                IndexSupport.reportStage(32);
            }
        } else {
            IndexSupport.reportStage(20);
        }
        
    }

}
