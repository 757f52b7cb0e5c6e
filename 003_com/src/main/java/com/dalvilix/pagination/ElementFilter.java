package com.dalvilix.pagination;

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
     * @see PageSummary
     */
    public  PageSummary next() throws IOException;
    
    /**
     * Visits a text element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitText(PageSummary element) throws IOException;

    /**
     * Visits a word element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitWord(PageSummary element) throws IOException;

    /**
     * Visits a line element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitLine(PageSummary element) throws IOException;

    /**
     * Visits a space element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitSpace(PageSummary element) throws IOException;

    /**
     * Visits a break element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitBreak(PageSummary element) throws IOException;

    /**
     * Visits an element.
     * 
     * @param element
     *            the element summary
     * @return the new summary after processing, or null if its drops this completely
     * @throws IOException
     *             if IO issues occur during processing
     */
    public  PageSummary visitElement(PageSummary element) throws IOException;


    
}
