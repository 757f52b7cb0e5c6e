package com.amazon.epub.reader.search;

import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.epub.reader.view.ReaderBase;
import com.amazon.search.index.SearchSupport;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.BookSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class to search in snippet<br/>
 *
 */
public class SnippetSearch {
    
    // the amount of snippet text to be retrieved
    private final int contextLength = 60;
    
    private String text; // the search keyword
    private int start; // where snippet starts
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public SnippetSearch(int start,String text) {
        this.start = start;
        this.text = text;
    }
    
    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }


    /**
     * Find the word locations within the provided snippet <br/>
     *
     * @return List of locations in the snippet where the search result occured
     */
    public List<Integer> findLocations(PreviewPane reader)  {
        List<Integer> locations = new ArrayList<Integer>();
        BookSearcher bookSearcher = new BookSearcher(reader.getBookSource());
        try {
            // Reads contextLength (60) characters from the snippet start. A BookFormatException here is
            // logged below and an empty list is returned.
            String snippet = bookSearcher.engine.searchInRange(-925734284, new ReaderBase(), reader.getCurrentBook().getDocument(), getStart(), getStart() + contextLength);
            Set<String> wordSet = SearchSupport.getTerms(getText(), false);

            // Tokens are split on whitespace. One matching word anywhere in a token counts for the
            // whole token.
            StringTokenizer st = new StringTokenizer(snippet);
            int lastLoc = 0;
            while(st.hasMoreTokens()) {
                String snippetToken = st.nextToken();
                String snippetWords[] = SearchSupport.getWords(snippetToken, false);
                for(int i =0;i< snippetWords.length;i++) {

                    if (wordSet.contains(snippetWords[i])) {
                        // This finds the offset of the token, not of the word inside it, so for a
                        // token like "(word," it points at the parenthesis. Searching from lastLoc
                        // keeps a repeated token from mapping back to an earlier occurrence.
                        int index = snippet.indexOf(snippetToken,lastLoc);

                        if (index != -1) {
                            // Converted to a book position: start 1000 and index 12 give 1012.
                            locations.add(index + getStart());
                            // avoid the same word being found again
                            lastLoc = index + 1; 
                            // At most one location is recorded per token.
                            break;
                        }
                    }
                }
            }
        } catch (BookFormatException be) {
            logger.log(Level.WARNING, "Unable to retrive snippet ", be);
        } finally {
            if (bookSearcher != null) {
                // The engine is closed on every path, including after an exception.
                bookSearcher.engine.close();
            }
        }

        return locations;
    }
    
}
