/*
 * A Link2 subtype tagged INTERNAL_LINK whose target is a long held beside the inherited page and
 * offset.
 */
package com.amazon.dalvilix.common.reader.structs;

public class InternalLink extends Link2 {

    private long target;

    public InternalLink(long target) {
        this.type = LinkType.INTERNAL_LINK;
        this.target = target;
    }
}
