package com.amazon.epub.reader.view;

/**
 * Interface encapsulating contract for User actions
 */
public interface RequestHandler {
    /**
     * Indicates support for the {@code requestId}
     *
     * @param requestId id of the request
     * @return true when the request can be handled
     */
    public boolean supports(int requestId);
}
