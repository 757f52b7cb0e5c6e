/*
 * Serializable record with public x, y, width, height, a pos value and a URL string.
 */
package com.amazon.dalvilix.common.reader.structs;

import java.io.Serializable;

public class ActiveArea implements Serializable {

    public long x;
    public long y;
    public long width;
    public long height;
    public long pos;
    public String url;
}
