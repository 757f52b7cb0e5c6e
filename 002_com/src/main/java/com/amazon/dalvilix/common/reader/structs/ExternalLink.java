/*
 * A link that holds a URL string and is tagged EXTERNAL_LINK in the inherited type field.
 */
package com.amazon.dalvilix.common.reader.structs;

public class ExternalLink extends Link2
{
    private String url;

    public ExternalLink(final String text) {
        this.linkType = LinkType.EXTERNAL_LINK;
        this.url = text;
    }
}
