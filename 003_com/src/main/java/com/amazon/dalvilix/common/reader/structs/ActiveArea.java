package com.amazon.dalvilix.common.reader.structs;

import java.io.Serializable;

/**
 * Active Area data structure with public fields.
 */
public class ActiveArea implements Serializable {

    /**
     * These are plain mutable fields with no validation. Callers fill them directly.
     */
    public long type;
    public long x;
    public long y;
    public long width;
    public long height;
    public long pos;
    public String url;
    public long ordinal;
}
