/*
 * Metadata plus three offsets, each -1 until a matching record sets it.
 */
package com.dalvilix.mobi;

public class ExthMetadata extends MetadataBase {
    public int coverOffset = -1;
    public int startOffset = -1;
    public int thumbOffset = -1;
}
