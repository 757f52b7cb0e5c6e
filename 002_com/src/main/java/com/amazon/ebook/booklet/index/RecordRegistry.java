/*
 * Caches WordHit records by full index name. putRecord stores a record only when it is completed
 * or a file exists at that name, and returns the record it replaced; otherwise it stores nothing
 * and returns null. newRecord is a protected factory for subclasses.
 */
package com.amazon.ebook.booklet.index;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RecordRegistry {

    protected Map records = new HashMap();

    public RecordRegistry() {
    }

    protected WordHit newRecord(String indexPath, SearchIndex parent, String[] params) {
        return new WordHit(indexPath, parent, params);
    }

    public boolean hasRecord(String fullIndexName) {
        return records.containsKey(fullIndexName);
    }

    public WordHit getRecord(String fullIndexName) {
        return (WordHit) records.get(fullIndexName);
    }

    public WordHit putRecord(String fullIndexName, WordHit indexRecord) {
        if (indexRecord.isCompleted() || new File(fullIndexName).exists()) {
            return (WordHit) records.put(fullIndexName, indexRecord);
        } else {
            return null;
        }
    }

}
