package com.dalvilix.pagination;

import com.dalvilix.layout.Indexer;

import java.io.IOException;

/**
 * An event interface for objects which may need to do processing on content
 * elements of a document.
 *
 */
public interface ElementFilter {
    /**
     * Returns the next element from the document.
     *
     * @return the next element
     * @throws IOException
     *             if IO issues occur during processing
     * @see Indexer
     */
    public  Indexer next() throws IOException;
    
    /**
     * Visits a text element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitText(Indexer element) throws IOException;

    /**
     * Visits a word element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitWord(Indexer element) throws IOException;

    /**
     * Visits a line element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitLine(Indexer element) throws IOException;

    /**
     * Visits a space element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitSpace(Indexer element) throws IOException;

    /**
     * Visits a break element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitBreak(Indexer element) throws IOException;

    /**
     * Visits an element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  Indexer visitElement(Indexer element) throws IOException;


    
}
