/*
 * Records a link's URI, title, kind byte and optional LinkTarget, all fixed at construction; only
 * the offset is mutable, through a package-private setter.
 */
package com.zalratec.core.layout;

public class Hyperlink {

    private final String uri, title;
    private final byte kind;
    private final LinkTarget target;

    /**
     * Defaults to 0 until setOffset is called.
     */
    private int offset;

    Hyperlink(String uri, String title, byte kind, LinkTarget target) {
        this.title = title;
        this.uri = uri;
        this.kind = kind;
        this.target = target;
    }

    byte getKind() {
        return kind;
    }

    int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    LinkTarget getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    /**
     * False when the constructor received a null target.
     */
    public boolean hasTarget() {
        return target != null;
    }

}
