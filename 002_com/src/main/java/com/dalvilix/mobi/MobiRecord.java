/*
 * Holds one EXTH record's type and payload, plus text once MobiParser decodes it.
 */
package com.dalvilix.mobi;

public class MobiRecord {
    /**
     * True from construction until readRecord decodes the payload as text.
     */
    boolean binaryData;
    byte[] data;
    private int type;
    String text;

    public MobiRecord(byte[] data, int type) {
        this.data = data;
        this.binaryData = true;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    public byte[] getData() {
        return this.data;
    }
}
