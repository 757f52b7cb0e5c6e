/*
 * A Link2 subtype tagged EXTERNAL_LINK that stores a target URL string.
 */
package com.amazon.dalvilix.common.reader.structs;

public class ExternalLink extends Link2 {

    private String url;

    public ExternalLink(String url) {
        this.type = LinkType.EXTERNAL_LINK;
        this.url = url;
    }
}
