package com.dalvilix.core.engine.storage;

import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.DataHandler;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.reader.core.store.RecordComparator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the book engine's record file: a PDB file of records (a book's .mbp annotations
 * file) read from and saved through a BookStore under its key. Each record keeps the id it was
 * added with; getRecordAt walks the live records in the comparator's order. Deleted records are
 * saved as empty records so the ids stay the same when the file is read again.
 */
public class RecordFile {

    private final BookStore store;
    private final String key;
    private final String name;
    private final String type;
    private final RecordComparator comparator;
    private final List<byte[]> records = new ArrayList<>();

    public RecordFile(BookStore store, String key, String name, String type, RecordComparator comparator) {
        this.store = store;
        this.key = key;
        this.name = name;
        this.type = type;
        this.comparator = comparator;
        RecordSource source = store.openRecords(key);
        if (source != null) {
            try {
                for (int i = 0; i < source.getRecordCount(); i++) {
                    byte[] data = source.getRecord(i);
                    records.add(data == null || data.length == 0 ? null : data);
                }
            } finally {
                source.close();
            }
        }
    }

    public int size() {
        return liveIds().size();
    }

    public byte[] getRecordAt(int position) {
        return records.get(getRecordId(position));
    }

    public int getRecordId(int position) {
        return liveIds().get(position);
    }

    public byte[] getRecord(int id) {
        return records.get(id);
    }

    public int addRecord(byte[] data) {
        records.add(data);
        return records.size() - 1;
    }

    public void setRecord(byte[] data, int id) {
        records.set(id, data);
    }

    public void deleteRecord(int id) {
        records.set(id, null);
    }

    public void clear() {
        records.clear();
    }

    /** Writes the file through the store; false when the store does not take it. */
    public boolean save() {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        try {
            byte[] title = new byte[32];
            byte[] chars = name.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(chars, 0, title, 0, Math.min(chars.length, 31));
            out.write(title);
            out.writeShort(0);
            out.writeShort(0);
            int now = (int) (System.currentTimeMillis() / 1000L);
            out.writeInt(now);
            out.writeInt(now);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.write(type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            out.write("MOBI".getBytes(StandardCharsets.ISO_8859_1));
            out.writeInt(records.size());
            out.writeInt(0);
            out.writeShort(records.size());
            int offset = 78 + 8 * records.size() + 2;
            for (int i = 0; i < records.size(); i++) {
                out.writeInt(offset);
                out.writeInt(i);
                offset += records.get(i) == null ? 0 : records.get(i).length;
            }
            out.writeShort(0);
        } catch (IOException e) {
            return false;
        }
        DataHandler handler = store.createHandler(key, header.toByteArray());
        boolean saved = true;
        for (byte[] record : records) {
            saved &= handler.handle(record == null ? new byte[0] : record);
        }
        handler.finish();
        return saved;
    }

    private List<Integer> liveIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i) != null) {
                ids.add(i);
            }
        }
        ids.sort((a, b) -> comparator == null ? 0 : comparator.compare(records.get(a), records.get(b)));
        return ids;
    }
}
