/*
 * Spools a thinned series of ints to a file: add() writes the first value and every 100th after
 * it, and keeps the latest skipped value so startReading() can append it as the final sample.
 * Writing must be finished with startReading() before next() reads the stored values back in
 * order. dispose() closes both streams and deletes the file.
 */
package com.amazon.ebook.booklet.index;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class IntSpool {
    
    String fileName;
    DataOutputStream out;
    DataInputStream in;
    /**
     * Counts every add, written or not, and decides which calls land on a multiple of 100.
     */
    int writeCount = 0;
    int pendingValue = -1;
    /**
     * Number of stored values not yet read back; next() decrements it, so size() tells how many
     * remain to read.
     */
    int storedCount = 0;

    public IntSpool(String fileName) throws IOException {
        this.fileName = fileName;
        FileOutputStream fileOut = IndexSupport.files().openOutput(fileName);
        BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, 4096);
        out = new DataOutputStream(bufferedOut);
    }

    // Only every 100th value is written; the last value added is kept pending
    // and written when reading starts.
    void add(int value) throws IOException {
        if (this.writeCount % 100 == 0) {
            this.writeValue(value);
        } else {
            pendingValue = value;
        }
        this.writeCount++;
    }

    private void writeValue(int value) throws IOException {
        this.out.writeInt(value);
        this.storedCount++;
        pendingValue = -1;
    }

    void startReading() throws IOException {
        // For 250 adds, the 1st, 101st and 201st values are written and the 250th is pending,
        // giving four stored values; a pending value of -1 means nothing is pending.
        if (pendingValue >= 0) {
            this.writeValue(this.pendingValue);
        }
        closeWriter();
        FileInputStream fileIn = IndexSupport.files().openInput(this.fileName);
        BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 4096);
        this.in = new DataInputStream(bufferedIn);
    }

    int size() {
        return this.storedCount;
    }

    int next() throws IOException {
        this.storedCount--;
        return this.in.readInt();
    }

    private void closeWriter() {
        try {
            if (this.out != null) {
                this.out.close();
                this.out = null;
            }
        }
        catch (IOException ignore) {
        }
    }

    void dispose() {
        this.closeWriter();
        try {
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }
        }
        catch (IOException ignore) {
        }
        (new File(this.fileName)).delete();
    }

}
