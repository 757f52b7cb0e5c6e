/*
 * Read-only holder for a span of extracted text and its start and end positions; no field is
 * assigned in this class and dispose is empty.
 */
package com.amazon.ebook.androidsdk;

class AndroidSDKParsedContent
    implements ParsedContent {

    public String getContent() { return content; }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void dispose() {}
    
    private String content;
    private long startPosition;
    private long endPosition;
}
