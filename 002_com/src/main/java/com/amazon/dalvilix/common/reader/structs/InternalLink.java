/*
 * A link to a numeric target location, tagged INTERNAL_LINK in the inherited type field.
 */
package com.amazon.dalvilix.common.reader.structs;

public class InternalLink extends Link2
{
    private long target;

    public InternalLink(long target) {
        this.linkType = LinkType.INTERNAL_LINK;
        this.target = target;
    }
}
