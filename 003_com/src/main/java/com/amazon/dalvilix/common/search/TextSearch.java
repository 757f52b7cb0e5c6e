package com.amazon.dalvilix.common.search;

import com.amazon.dalvilix.common.reader.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs a search over the book text of a reader. Punctuation is ignored
 * and the search is case-insensitive. The reader's text cursor is moved while
 * searching, and {@link Reader#markSearchFinished()} is called afterwards.
 */
public class TextSearch {
     
    /**
     * Shared by every TextSearch instance; it guards the matches list between the search thread
     * and readers of the matches.
     */
    private static Object lock = new Object();

    /**
     * One text unit read from the reader. Punctuation chars in chars are set to 0 and the rest
     * lower-cased, so chars keeps the same length and indexes as text.
     */
    private static final class Fragment {
        /* The text of this fragment. */
        final String text;
        /* The array representation of the text, for faster operations. */
        /* The array is modified in place to normalize punctuation (removing). */
        final char[] chars;
        final int offset;
        /* Does this fragment add anything to a match? */
        final boolean hasContent;

        Fragment(String text, int offset) {
            this.text = text;
            this.chars = this.text.toCharArray();
            this.offset = offset;
 

            /* Are there any non-punctuation characters? */

            boolean hasContent = false;

            for (int i = 0; i < chars.length; i++) {
                if (TextTokenizer.isPunctuation(chars[i])) {
                    chars[i] = 0;
                } else {
                    hasContent = true;
                    chars[i] = Character.toLowerCase(chars[i]);
                }
            }

            this.hasContent = hasContent;
        }
        
        
    }

    /**
     * The reader on which this search is performed.
     */
    final Reader reader;

    /*
     * The query split into lower-case words with punctuation removed.
     */
    private final List<char[]> tokens;

    private final String query;

    /* This is how the search works. Think of the Fragment window as a
     * physical window on the text. Fragments are read into the queue and
     * moved into the window until it holds as many content fragments as
     * the query has words.
     * Then the start and end of the query are located inside the window.
     * On a match, the context fragments before and the queued fragments
     * after the window are joined with it into the result text.
     */

    private final SearchMode mode;

    /**
     * Upper bound on how many fragments are kept as leading context.
     */
    private static final int MAX_WINDOW_SIZE = 5;

    /** Fragments preceding the window, at most MAX_WINDOW_SIZE. May be empty. */
    private final LinkedList<Fragment> context;
    /* The search window. */
    private final LinkedList<Fragment> window;
    /* Fragments read ahead of the window. May be empty. */
    private final LinkedList<Fragment> queue;

    private LinkedList<SearchMatch> matches;
    /**
     * Static state is shared by all instances; reset clears it and the stored positions.
     */
    private static  List<char[]> queryTokens=null;
    private static  LinkedList<SearchMatch> cachedMatches=null;

    /**
     * Positions of the last match, used as the starting point for the next or previous search; -1
     * means none.
     */
    private static int currentStart = -1;
    private static int currentEnd = -1;
    /* Set when the search is cancelled. */

    private AtomicBoolean cancelled;

    private SearchListener listener;

  

    /**
     * Creates a new {@code TextSearch} with the specified query.
     * @param query The search query.
     */
    public TextSearch(Reader reader, String query, SearchMode mode, int seek, int seekEnd, SearchListener listener) {

        this.reader = reader;
        this.query = query;
        // Splitting happens after punctuation is removed, so for example "don't stop" gives the
        // two tokens "dont" and "stop".
        this.tokens = TextTokenizer.splitWords(TextTokenizer.stripPunctuation(query.toLowerCase()));
        this.mode = mode;
        TextSearch.currentStart = seek;
        TextSearch.currentEnd = seekEnd;

        this.context = new LinkedList<Fragment>();
        this.window = new LinkedList<Fragment>();
        this.queue = new LinkedList<Fragment>();
        this.matches = new LinkedList<SearchMatch>();
        this.cancelled = new AtomicBoolean(false);
        this.listener = listener;

    }

    void cancel() {
        this.cancelled.set(true);
        // Clears static state shared by all searches, not only the state of this one.
        reset();
    }

    public static void reset(){
        if(queryTokens != null) {
            queryTokens.clear();
        }
        if(cachedMatches!= null) {
            cachedMatches.clear();
        }
        currentStart = -1;
        currentEnd = -1;
    }

    /**
     * Runs this search on the reader and marks the search finished afterwards.
     */
    public void search(){

        ResourceHandle h = reader.getTextCursor();

        try {
            runSearch(h);
        } finally {
            // The search is marked finished even if it throws.
            reader.markSearchFinished();
        }
    }

    private void runSearch(ResourceHandle h) {

        /* prepare */

        final List<char[]> matchChars = new ArrayList<char[]>(tokens.size());

        for(int i = 0; i < tokens.size(); i++) {
            matchChars.add(null);
        }

        // While text remains, the queue holds more than swi fragments before one moves into the
        // window; at the end of the text swi becomes 0 so the queue drains.
        int swi = 5;  // number of fragments kept queued ahead of the window as trailing context


        /* stage 1: fill window */

        // queueShift contains the number of content fragments in the window
        int queueShift = 0;

        
        switch (this.mode) {
        
            /* Open search from beginning */
            case OPEN_SEARCH_LIST:
                h.moveToStart();
                currentStart = -1;
                currentEnd = -1;
                break;
            
           case  NEXT_SEARCH_LOC:

                // continue after the previous match if it lies within the reader's range
                if(currentEnd < reader.getCurrentStartPosition() || currentEnd > reader.getCurrentEndPosition()) {
                    // When the stored end is outside the reader's range, the search restarts from
                    // the reader length position.
                    h.moveTo(reader.getCurrentStartPosition());
                } else {
                	h.moveTo(currentEnd);
                	h.moveNext();
                }
                break;
                
             case  PREV_SEARCH_LOC:
                 if(currentStart < reader.getCurrentStartPosition() || currentStart > reader.getCurrentEndPosition()) {
                    h.moveTo(reader.getCurrentEndPosition());
                 } else {
                    h.moveTo(currentStart);
                 }

                 // Steps back once so the previous match itself is not found again.
                 h.movePrevious();
                 break;
             default:
                 break;
         }

         // Now we have the list position correctly set.
         while(true) {
        		
        	String chars;
        	// store incoming text into a fragment
        	if (!h.isAtEnd()) {
                chars = h.getText();
                int offset = h.getOffset();
                Fragment f = new Fragment(chars,offset);
                this.queue.add(f);
                // not end of file
                if(this.mode == SearchMode.PREV_SEARCH_LOC) {
                    // Backward mode reads fragments in reverse, so the queue and window hold the
                    // text in reverse order.
                    h.movePrevious();
                } else {
                   h.moveNext();
                }
            }else {
                swi = 0;
                if (this.queue.isEmpty()) {
                    break;
                }
            }

            if (this.cancelled.get()) {
                break;
            }

            boolean hasMatch = false;


            /* stage 1.1 : Move text from queue to window. */

            if (this.queue.size() > swi) {
                Fragment f = this.queue.removeFirst();

                if(f.hasContent) {
                    queueShift++;
                    hasMatch = true;
                }

                window.add(f);
            }

            // Keeps exactly tokens.size() content fragments in the window by moving the oldest one
            // to context.
            if (queueShift > this.tokens.size()) {
                /* move Fragment to context */
                this.context.add(this.window.removeFirst());
                queueShift--;
                hasMatch = true;
            }

            // The window must start on a content fragment so that its first word lines up with the
            // first query token.
            while (!this.window.isEmpty() && !this.window.get(0).hasContent) {
                /* move everything up to first word to context */
                this.context.add(this.window.removeFirst());
            }

            while(this.context.size() > MAX_WINDOW_SIZE) {
                this.context.removeFirst();
            }

            // Only tests for a match when the window changed this round and holds one content
            // fragment per query word.
            if (queueShift != this.tokens.size() || !hasMatch) {
                continue;
            }

            /* stage 2: locate start and end of search query */

             /* set the word chars */
            int i = 0;
            for (Fragment f : inReadingOrder(this.window)) {
                if (f.hasContent) {
                    // matchChars was pre-sized to tokens.size() and queueShift equals that here,
                    // so i stays in range.
                    matchChars.set(i++, f.chars);
                }
            }

            /* get the range */
            int[] range = findRange(matchChars, this.tokens);

            if (range == null) {
                continue;
            }

            /* stage 3: create match data */

            SearchMatch result = buildMatch(matchChars, range[0], range[1]);

            synchronized(lock) {
                this.matches.add(result);
            }

            // List mode keeps scanning and collects every match; the other modes stop at the first
            // match and store its positions.
            if (this.mode == SearchMode.OPEN_SEARCH_LIST) {
                if(listener != null) {
                    listener.onSearchComplete();
                }
            } else {
                currentStart = result.getStartPosition();
                currentEnd = result.getEndPosition();
                break;
            }
        }
    }

    /**
     *
     * @param matchNum is the searchMatch number
     * @return the String in span containing the match
     */
    public String getMatchText(int matchNum) {
        synchronized(lock) {
            SearchMatch testMatch = matches.get(matchNum);
            return testMatch.getText();
        }

    }

    public LinkedList<SearchMatch> getMatches(){
        LinkedList<SearchMatch> result = new LinkedList<SearchMatch>();
        synchronized(lock) {
            result.addAll(matches);
        }
        return result;
    }


    /**
     * offset and length come from findRange. The returned start index is shifted past the context
     * text and its separating spaces.
     */
    private SearchMatch buildMatch(List<char[]> matchChars, int offset, int length) {

        boolean backward = this.mode == SearchMode.PREV_SEARCH_LOC;
        List<Fragment> context = inReadingOrder(backward ? this.queue : this.context);
        List<Fragment> window = inReadingOrder(this.window);
        List<Fragment> queue = inReadingOrder(backward ? this.context : this.queue);
        int position;

        if (context.size() > 0) {
            position = context.get(0).offset;
        } else {
            position = window.get(0).offset;
        }

        /* Compute real query start & end position in search result. */

        int queryPosition = window.get(0).offset;
        int queryEndPosition = window.get(window.size() - 1).offset;

        /* Build text result */

        StringBuilder sb = new StringBuilder();

        for (Fragment f : context) {
            sb.append(f.text);
            sb.append(" ");
        }

        /* calculate real match start & end index in search result */

        final int startIndex = sb.length() + offset;

        int i = 0;
       for (Fragment f : window) {
            String text = f.text;
            if (f.hasContent) {
                i++;
            } else if (i < matchChars.size()) {
                // punctuation-only fragments between matched words extend the match
                length += text.length()+1;
            }
            sb.append(text);
            sb.append(" ");
        }

        for (Fragment f : queue) {
            sb.append(f.text);
            sb.append(" ");
        }


        return new SearchMatch(sb.toString(), startIndex, length, position, queryPosition, queryEndPosition, reader.getLocationForPosition(queryPosition));
    }

    /** The fragments in reading order; a previous-match search reads them backward. */
    private List<Fragment> inReadingOrder(List<Fragment> fragments) {
        List<Fragment> ordered = new ArrayList<Fragment>(fragments);
        if (this.mode == SearchMode.PREV_SEARCH_LOC) {
            Collections.reverse(ordered);
        }
        return ordered;
    }

    /**
     * Returns {start, length} of the query within the joined window text, or null. The first word
     * must end its fragment, middle words must fill theirs, and the last word must start its
     * fragment.
     */
    static int[] findRange(List<char[]> matchChars, List<char[]> queryChars) {
        if (matchChars == null || matchChars.size() == 0) {
            return null;
        } else if (matchChars.size() == 1) {
            // A single-word query may appear anywhere inside its fragment.
            return locateSpan(matchChars.get(0), queryChars.get(0), true);
        }

        /* locate first chars */

        int[] result = locateSpan(matchChars.get(0), queryChars.get(0), false);

        if (result == null) {
            return null;
        }

        /* check that last chars in first span are not directly followed by anything */

        if (nextNonZero(matchChars.get(0), result[0] + result[1], 1) != -1) {
            return null;
        }

        int start = result[0];
        int length = result[1];

        /* check that middle spans have nothing before or after the query word */

        for (int i = 1; i < queryChars.size() - 1; i++) {
            result = locateSpan(matchChars.get(i), queryChars.get(i), true);

            if (result == null) {
                return null;
            }

            if (nextNonZero(matchChars.get(i), result[0] - 1, -1) != -1) {
                return null;
            }
            if (nextNonZero(matchChars.get(i), result[0] + result[1], 1) != -1) {
                return null;
            }

            // Counts the whole array length, including zeroed punctuation positions.
            length += matchChars.get(i).length ;
        }

        // check last span

        result = locateSpan(matchChars.get(matchChars.size() - 1), queryChars.get(queryChars.size() - 1), true);

        if (result == null) {
            return null;
        }

        /* check that first chars are not directly preceded by anything */

        if (nextNonZero(matchChars.get(matchChars.size() - 1), result[0] - 1, -1) != -1) {
            return null;
        }

        // Adds the end of the last word plus one separator space per gap, for example two words
        // with the last ending at index 3 adds 4 + 1.
        length += (result[0] + result[1])+(matchChars.size()-1);

        /* join them */
        return new int[] { start, length };
    }

    /**
     * force scans forward from the first non-zero char; otherwise it scans backward so the match
     * ends at the last non-zero char. Zeroed chars are skipped, so punctuation inside a word does
     * not block a match.
     */
    private static int[] locateSpan(char[] chars, char[] search, boolean force) {
        int begin, inc, endCheck, endFind, beginRun;

        if (force) {
            begin = 0;
            inc = 1;
            beginRun = 0;
            endCheck = 0;
            endFind = chars.length - search.length;
        } else {
            begin = chars.length - 1;
            inc = -1;
            beginRun = search.length - 1;
            endCheck = search.length - 1;
            endFind = chars.length - 1;
        }

        for (int i = nextNonZero(chars, begin, inc); i >= endCheck && i <= endFind; i = nextNonZero(chars, i + inc, inc)) {
            int len = compareRun(chars, i, search, beginRun, inc);
            if (len > 0) {
                i = force ? i : i - len + 1;
                return new int[] { i, len };
            }
        }
        return null;
    }


    /**
     * Returns the span in chars covered by a full match of search, including skipped zeros, or 0
     * when any char differs or search is not used up.
     */
    private static int compareRun(char[] chars, int start, char[] search, int searchOffset, int inc) {
        int lastOK = 0;
        int searchIndex = searchOffset;
        int charIndex = start;

        while (charIndex >= 0 && charIndex < chars.length && searchIndex >= 0 && searchIndex < search.length) {
            if (chars[charIndex] != search[searchIndex]) {
                return 0;
            } else {
                lastOK = Math.abs(charIndex - start) + 1;
            }

            charIndex = nextNonZero(chars, charIndex + inc, inc);
            searchIndex += inc;
        }

        if (searchIndex >= 0 && searchIndex < search.length) {
            return 0;
        } else {
            return lastOK;
        }
    }

    /**
     * Index of the first non-zero char from offset in direction inc, or -1 when none is found in
     * bounds.
     */
    private static int nextNonZero(char[] chars, int offset, int inc) {
        while (offset >= 0 && offset < chars.length) {
            if (chars[offset] != 0) {
                return offset;
            }

            offset += inc;
        }

        return -1;
    }

    public String getQuery() {
        return this.query;
    }

    public static final class SearchMatch extends SearchResult {

        SearchMatch(String text, int startIndex, int length, int position, int queryPosition, int queryEndPosition, int pageStart) {
            super(text, startIndex, length, position, queryPosition, queryEndPosition, pageStart);
        }
    }
}
