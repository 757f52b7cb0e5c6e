package com.amazon.imaging;

public interface Document {
    String getName2();
    Sequence openPage(String s, int i, boolean anchor, boolean bookmark, boolean hilight);
    String getMimeType();
    int getPageCount();
}
