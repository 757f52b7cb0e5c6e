/*
 * Builds one word index file from a stream of WordEntry objects. build tokenizes each entry,
 * spools its position to an IntSpool, and passes each token to a ChunkedSorter that writes sorted,
 * compressed chunk files. It then picks a byte width for positions, appends metadata to the
 * SearchIndex, writes the position file, and merges the chunks in word-then-position order. During
 * the merge, each entry's position is written, and each distinct word is registered through
 * addWordRange with its count of positions and its offset in the merged list.
 */
package com.amazon.ebook.booklet.index;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class WordIndexBuilder {
    private String indexDirectory;
    private static Comparator wordComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((IndexSupport.WordEntry) o1).word.compareTo(((IndexSupport.WordEntry) o2).word);
        }
    };

    public WordIndexBuilder(String indexDirectory) {
        this.indexDirectory = indexDirectory;
    }

    private String pathFor(String key) {
        // Temporary paths share the index directory; for example, key "words" gives
        // indexDirectory/z.words.
        return indexDirectory + File.separator + "z." + key;
    }

    public void build(SearchIndex masterIndex, String indexPath, Iterator wordIterator, ContentSource contentSource) throws Exception, IndexSupport.AbortedException {
        IndexSupport.reportStage(30);
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;

        int wordCount = 0;
        String finalIndexPath = indexDirectory + File.separator + indexPath;
        // Any earlier file at the final path is removed first. The new file appears there only
        // through the rename at the end, which an exception from the blocks below skips.
        new File(finalIndexPath).delete();
        String baseTempWordsPath = pathFor("words");
        ChunkedSorter sorted = new ChunkedSorter(baseTempWordsPath);

        try {
            IntSpool positions = new IntSpool(baseTempWordsPath + "Positions");

            try {
                while (wordIterator.hasNext()) {
                    IndexSupport.WordEntry entry = (IndexSupport.WordEntry) wordIterator.next();

                    // Entries with no tokens add nothing, not even a position. All tokens of an
                    // entry share its position, so positions gets one value per entry while
                    // wordCount counts tokens.
                    String[] words = IndexSupport.tokenize(entry.word, true).toArray(new String[0]);
                    if (words.length > 0) {
                        int pos = entry.position;
                        positions.add(pos);

                        for (int i = 0; i < words.length; i++) {
                            // The first token overwrites the entry's own word and reuses the
                            // object; later tokens get new entries.
                            if (i == 0) {
                                entry.word = words[i];
                                sorted.add(entry);
                            } else {
                                sorted.add(new IndexSupport.WordEntry(pos, words[i]));
                            }

                            if (minPos > pos) {
                                minPos = pos;
                            }
                            if (maxPos < pos) {
                                maxPos = pos;
                            }
                            wordCount++;

                            if (wordCount % 100 == 0) {
                                IndexSupport.current().onProgress(false);
                            }
                        }
                    }
                }

                // Cancellation is checked only after the iterator is exhausted.
                if (contentSource.isCancelled()) {
                    throw new SearchIndex.CancelledException();
                }

                positions.startReading();
                // The last buffered words are written as a final chunk, so the merge sees every
                // token.
                sorted.flush();

                // Smallest number of bytes per position that covers the position range.
                int maxPosition = maxPos;
                // The last position is taken as the largest, so getPositions must return ascending
                // order.
                int[] entries = contentSource.getPositions();
                if (entries.length > 0) {
                    maxPosition = Math.max(maxPosition, entries[entries.length - 1]);
                }
                // Example: maxPosition 70000 and minPos 10 give min(0, 10) = 0. 70000 is not below
                // 256 or 65536 but is below 16777216, so 3 bytes. With no tokens, minPos and
                // maxPos keep their starting extremes, and those are stored in the metadata as
                // they are.
                int bytesPerPosition = 1;
                while (maxPosition - Math.min(0, minPos) >= Math.pow(256, bytesPerPosition)) {
                    ++bytesPerPosition;
                }
                if (bytesPerPosition > 4) { throw new RuntimeException("Too many bytes per position: " + String.valueOf(bytesPerPosition)); }
                Map data = new HashMap();
                data.put("Bytes per Position", new Integer(bytesPerPosition));
                data.put("Number of Words Indexed", new Integer(wordCount));
                data.put("Min Position", new Integer(minPos));
                data.put("Max Position", new Integer(maxPos));
                data.put("Index Filename", indexPath);
                masterIndex.appendFields(data);

                IndexSupport.reportStage(34);
                // The position file is written to a temporary path and is given minPos, then the
                // byte width, the table-of-contents positions and the spooled entry positions.
                PositionFile positionFile = new PositionFile(pathFor("index"), minPos);

                try {
                    positionFile.writePositions(bytesPerPosition, entries, positions);

                    // listOffset is where the current word's run starts in the merged stream, and
                    // listLength is how many entries that run has so far. Example: (a,5), (a,9),
                    // (b,2) registers a with length 2 at offset 0 inside the loop, and b with
                    // length 1 at offset 2 after it.
                    int listOffset = 0;
                    int listLength = 0;
                    int monitorCheckpoint = 0;
                    // A single holder that nextEntry refills on each call.
                    IndexSupport.WordEntry last = new IndexSupport.WordEntry(0, null);
                    String lastWord = null;
                    sorted.openReaders();
                    int kindleWords = 0;

                    while (sorted.nextEntry(last)) {
                        positionFile.writePosition(last.position);
                        if (!last.word.equals(lastWord)) {

                            if (lastWord != null && masterIndex != null) {
                                masterIndex.addWordRange(lastWord, listLength, listOffset);
                                ++kindleWords;
                            }
                            lastWord = last.word;
                            listOffset += listLength;
                            listLength = 0;

                            if (++monitorCheckpoint == 50) {
                                IndexSupport.current().onProgress(false);
                                monitorCheckpoint = 0;
                            }
                        }
                        ++listLength;
                    }

                    // The last word's run has no following word to end it, so it is registered
                    // here.
                    if (lastWord != null) {
                        masterIndex.addWordRange(lastWord, listLength, listOffset);
                        ++kindleWords;
                    }
                } finally {
                    positionFile.closeFiles();
                }
            } finally {
                positions.dispose();
            }
        } finally {
            // Cleanup runs even on failure: the position file is closed, the spool is disposed,
            // and every chunk is closed and deleted.
            sorted.close();
        }
        // Make it visible.
        new File(pathFor("index")).renameTo(new File(finalIndexPath));
    }

    /**
     * External sort by word. add buffers entries, and flush writes them, sorted by word, as one
     * deflate-compressed chunk of UTF word and int position records. After the last flush,
     * openReaders opens a reader per chunk, and each nextEntry re-sorts the readers and returns
     * the smallest current entry by word, then position. Collections.sort is stable, so within a
     * chunk equal words keep the order they were added in.
     */
    private static class ChunkedSorter {
        String prefix;
        List pending = new ArrayList();
        int pendingBytes = 0;
        int chunkCount = 0;
        ChunkReader[] chunks;

        ChunkedSorter(String prefix) {
            // The dot gives chunk paths such as prefix.0 and prefix.1.
            this.prefix = prefix + ".";
        }

        void add(IndexSupport.WordEntry w) throws IOException {
            pending.add(w);
            // Counts characters, not encoded bytes.
            pendingBytes += w.word.length();

            // Write a sorted chunk once more than 200K characters of words are buffered.
            if (pendingBytes > 200 * 1000) {
                flush();
            }
        }

        String chunkPath(int i) { return prefix + String.valueOf(i); }

        void flush() throws IOException {
            if (pending.size() > 0) {

                Collections.sort(pending, wordComparator);

                OutputStream output = IndexSupport.files().openOutput(chunkPath(chunkCount));
                try {
                    output = new BufferedOutputStream(output, 4096);
                    output = new DeflaterOutputStream(output);
                    DataOutputStream data = new DataOutputStream(output);
                    try {
                        Iterator iterator = pending.iterator();
                        while (iterator.hasNext()) {
                            IndexSupport.WordEntry entry = (IndexSupport.WordEntry) iterator.next();
                            data.writeUTF(entry.word);
                            data.writeInt(entry.position);
                        }
                    } finally {
                        data.close();
                    }
                } finally {
                    output.close();
                }
                // Cleared only after the chunk is fully written, so a failed write leaves the
                // entries pending.
                pending.clear();
                chunkCount += 1;
                pendingBytes = 0;
            }
        }

        void openReaders() throws IOException {
            chunks = new ChunkReader[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                // Each reader is primed with its first entry so nextEntry can compare heads at
                // once. With no chunks, nextEntry returns false straight away.
                chunks[i] = new ChunkReader(chunkPath(i), chunkCount);
                chunks[i].advance();
            }
        }

        static class ChunkReader {
            IndexSupport.WordEntry current = new IndexSupport.WordEntry(0, null);
            DataInputStream input;
            boolean exhausted = false;

            /**
             * Above 25 chunks the buffer shrinks so that all readers together use about 25 * 4096
             * bytes; for example, 50 chunks get 2048 bytes each.
             */
            ChunkReader(String path, int databases) throws IOException {
                FileInputStream fileStream = IndexSupport.files().openInput(path);
                int bufferSize = 4096;
                if (databases > 25) {
                    bufferSize = 25 * bufferSize / databases;
                }
                BufferedInputStream backing = new BufferedInputStream(fileStream, bufferSize);
                InflaterInputStream inflater = new InflaterInputStream(backing);
                input = new DataInputStream(inflater);
            }

            void close() throws IOException {
                input.close();
            }

            /**
             * Refills the reused current entry in place. Any IOException, end of data included,
             * closes the stream and marks the reader exhausted.
             */
            void advance() {
                if (!exhausted) {
                    try {
                        current.word = input.readUTF();
                        current.position = input.readInt();
                        exhausted = false;
                    } catch (IOException e) {
                        try {
                            close();
                        } catch (IOException exc) {
                            /* Ignore */
                        }
                        exhausted = true;
                    }
                }
            }
        }

        static Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                ChunkReader e1 = (ChunkReader) o1;
                ChunkReader e2 = (ChunkReader) o2;

                int result = e1.current.word.compareTo(e2.current.word);
                if (result != 0) { return result; }

                if (e1.current.position < e2.current.position) { return -1; }

                if (e1.current.position > e2.current.position) { return 1; }

                throw new RuntimeException("Positions should never be equal.");
            }
        };

        boolean nextEntry(IndexSupport.WordEntry next) {

            Arrays.sort(chunks, comparator);
            for (int i = 0; i < chunks.length; i++) {
                if (!chunks[i].exhausted) {
                    // Fields are copied out before advance, because advance overwrites the
                    // reader's current entry.
                    next.word = chunks[i].current.word;
                    next.position = chunks[i].current.position;
                    chunks[i].advance();
                    return true;
                }
            }
            return false;
        }

        void close() {
            for (int i = 0; i < chunkCount; i++) {
                // Readers may not exist if close runs before openReaders. The files are deleted
                // either way, and close errors are ignored.
                if (chunks != null && chunks[i] != null) {
                    try {
                        chunks[i].close();
                    } catch (IOException e) {
                        /* Ignore */
                    }
                }
                new File(chunkPath(i)).delete();
            }
        }
    }
}
