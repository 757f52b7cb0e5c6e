package com.amazon.dalvilix.common.search;

import com.amazon.dalvilix.common.reader.ReaderView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements a search object that performs a search
 * on individual pages
 */
public class PageSearch
{

    /**
     * Instance holder lock
     */
    private static Object LOCK = new Object();

    /**
     * Number of context words kept before the current search window
     */
    private static final int WINDOW_SIZE = 5;

    /**
     * The reader associated with this search
     */
    final ReaderView reader;

    /**
     * List of words that comprise all the search terms
     */
    private final List<char[]> words;

    /**
     * Query associated with the search
     */
    private final String query;

    /**
     * Search mode that indicates the dierction and type of search
     */
    private final SearchMode mode;

    /**
     * Cached words, cleared when the search is reset
     */
    private static List<char[]> cachedWords;

    /**
     * Last search offset that defines the start position of the last search
     */
    private static int lastStart = -1;

    /**
     * Last search offset that defines the end position of the last search
     */
    private static int lastEnd = -1;

    /**
     * Linked list of words behind our current position. This list stores
     * up to WINDOW_SIZE entries
     */
    private final LinkedList<Word> before;

    /**
     * Current sliding window of words from which we will be searching
     */
    private final LinkedList<Word> window;

    /**
     * Buffer of words read ahead of the search window
     */
    private final LinkedList<Word> pending;

    /**
     * List of search results found so far
     */
    private LinkedList<SearchResult> matches;

    /**
     * Cached search results, cleared when the search is reset
     */
    private static LinkedList<SearchResult> cachedMatches;

    /**
     * Atomic boolean that indicates of the search has been cancelled
     */
    private AtomicBoolean cancelled;

    /**
     * Callback for this search
     */
    private SearchCallback callback;

    /**
     * Constructs a new search object
     *
     * @param reader the reader associated with this search
     * @param query the query associated with this search
     * @param mode the mode of the search
     * @param start the start offset of the last search
     * @param end the end offset of the last search
     * @param callback the search callback
     */
    public PageSearch(ReaderView reader, String query, SearchMode mode,
            int start, int end, SearchCallback callback)
    {
        this.reader = reader;
        this.query = query;
        // The query is lowercased and stripped here because Word lowercases and zeroes punctuation
        // on the page side, so both sides compare in the same form.
        this.words = TextUtils.splitWords(TextUtils.stripPunctuation(
                    query.toLowerCase()));
        this.mode = mode;

        // These are static, so every PageSearch shares one last position; a new search overwrites
        // what the previous one left.
        lastStart = start;
        lastEnd = end;

        before = new LinkedList<Word>();
        window = new LinkedList<Word>();
        pending = new LinkedList<Word>();
        matches = new LinkedList<SearchResult>();
        cancelled = new AtomicBoolean(false);

        this.callback = callback;
    }

    /**
     * Cancels the search and ensures that the search cache is reset
     */
    void cancel()
    {
        cancelled.set(true);
        // Cancelling also clears the shared cache and last offsets, so the next NEXT or PREV
        // search starts from the current page rather than from a stale match.
        reset();
    }

    /**
     * Resets the cache associated with this search
     */
    public static void reset()
    {
        if (cachedWords != null) {
            cachedWords.clear();
        }
        if (cachedMatches != null) {
            cachedMatches.clear();
        }
        lastStart = -1;
        lastEnd = -1;
    }

    /**
     * Runs the search
     */
    public void runSearch()
    {
        TextCursor cursor = reader.getTextCursor();
        try {
            search(cursor);
        }
        finally {
            // The search is marked finished even when it returns early on cancel or throws.
            reader.markSearchFinished();
        }
    }

    /**
     * Searches the text starting from the cursor position
     *
     * @param cursor the cursor that iterates over the page
     */
    private void search(TextCursor cursor)
    {
        // Pre-sized with nulls so set(index) below can fill one slot per query word without
        // growing the list.
        List<char[]> possible = new ArrayList<char[]>(words.size());
        for (int i = 0; i < words.size(); i++) {
            possible.add(null);
        }
        // Number of words to read ahead before filling the window; drops to
        // zero once the cursor reaches the end of the text
        int backwardStart = 5;
        // Count of words with letters in the window; a match is only tried when it equals the
        // number of query words.
        int lettered = 0;
        switch (mode) {
            case OPEN_SEARCH_LIST:
                cursor.reset();

                // New search, do not use cached search result
                lastStart = -1;
                lastEnd = -1;
                break;
            case NEXT_SEARCH_LOC:
                // The end offset will become the start offset for the next
                // search
                if (lastEnd >= reader.getCurrentStartPosition() &&
                        lastEnd <= reader.getCurrentEndPosition()) {
                    // Seeking to the last match end and stepping once starts after that match, so
                    // the same hit is not found again.
                    cursor.seek(lastEnd);
                    cursor.next();
                }
                else {
                    cursor.seek(reader.getCurrentStartPosition());
                }
                break;
            case PREV_SEARCH_LOC:
                // Stored offsets are used only when they fall between the current page's start and
                // end positions; otherwise the search starts from the page edge.
                if (lastStart >= reader.getCurrentStartPosition() &&
                        lastStart <= reader.getCurrentEndPosition()) {
                    // The start offset will become the end offset for the
                    // previous search
                    cursor.seek(lastStart);
                }
                else {
                    cursor.seek(reader.getCurrentEndPosition());
                }
                // Steps back one word so the previous match search does not begin on the last
                // match itself.
                cursor.previous();
                break;
        }
        for (;;) {
            if (!cursor.isAtEnd()) {
                String currentWord = cursor.currentWord();
                int currentOffset = cursor.currentOffset();
                Word w = new Word(currentWord, currentOffset);
                pending.add(w);

                if (mode == SearchMode.PREV_SEARCH_LOC) {
                    cursor.previous();
                }
                else {
                    cursor.next();
                }
            }
            else {
                // At the end of the text no more read-ahead is possible, so the pending buffer is
                // drained into the window one word per loop until empty.
                backwardStart = 0;
                if (pending.isEmpty()) {
                    break;
                }
            }

            // Checked once per word read, so cancel takes effect within one loop step.
            if (cancelled.get()) {
                // Search has been cancelled
                return;
            }

            boolean useOne = false;
            // Keeps backwardStart words read ahead in pending; those words later become the
            // trailing context in buildMatch.
            if (pending.size() > backwardStart) {
                Word word = pending.removeFirst();
                if (word.hasLetters) {
                    useOne = true;
                    ++lettered;
                }
                window.add(word);
            }
            // Once the window holds more lettered words than the query, the oldest word slides out
            // into the before context.
            if (lettered > words.size()) {
                before.add(window.removeFirst());
                useOne = true;
                --lettered;
            }
            // The window must start on a lettered word, so leading punctuation-only words move
            // into the context.
            while (!window.isEmpty()) {
                Word word = window.get(0);
                if (!word.hasLetters) {
                    before.add(window.removeFirst());
                }
                else {
                    break;
                }
            }
            // Context before the match is capped at WINDOW_SIZE words.
            while (before.size() > WINDOW_SIZE) {
                before.removeFirst();
            }
            // Matching only runs when the window holds exactly as many lettered words as the query
            // and the window changed this step, so the same window is not matched twice.
            if (lettered != words.size() || !useOne) {
                continue;
            }

            int index = 0;
            // Only lettered words fill possible, so punctuation-only tokens between words do not
            // break a phrase match.
            for (Word w : inReadingOrder(window)) {
                if (w.hasLetters) {
                    possible.set(index++, w.chars);
                }
            }
            int[] points = matchWords(possible, words);
            if (points == null) {
                // Could not match the search words up with any possible
                // matches, get the next set of possible matches to search
                // through
                continue;
            }

            // Found a search result
            final SearchResult result = buildMatch(possible, points[0],
                    points[1]);
            synchronized (LOCK) {
                matches.add(result);
            }

            // In list mode every match is collected and the loop keeps going; next and previous
            // searches stop at the first match.
            if (mode == SearchMode.OPEN_SEARCH_LIST) {
                if (callback != null) {
                    callback.onListOpened();
                }
            }
            else {
                // This search was successful, so set the start and end position
                // for the next search to use
                lastStart = result.getStart();
                lastEnd = result.getEnd();
                break;
            }
        }
    }

    /**
     * Gets the match text at the given index
     *
     * @param index the index in the match list to retrieve
     * @return the match text
     */
    public String getMatchText(int index)
    {
        synchronized (LOCK) {
            return matches.get(index).getText();
        }
    }

    /**
     * Gets a list of all the search results that we found in this page
     *
     * @return the list of search results
     */
    public LinkedList<SearchResult> getMatches()
    {
        LinkedList<SearchResult> matchList =
            new LinkedList<SearchResult>();
        synchronized (LOCK) {
            matchList.addAll(matches);
        }
        return matchList;
    }

    /**
     * Initializes result with the appropriate values and returns it
     *
     * @param possible the possible search terms
     * @param start the start match position of the result
     * @param end the end match position of the result
     * @return the initialized search result
     */
    private SearchResult buildMatch(List<char[]> possible, int start,
            int end)
    {
        final boolean backward = mode == SearchMode.PREV_SEARCH_LOC;
        final List<Word> head = inReadingOrder(backward ? pending : before);
        final List<Word> match = inReadingOrder(window);
        final List<Word> tail = inReadingOrder(backward ? before : pending);
        int first;
        if (head.size() > 0) {
            first = head.get(0).position;
        }
        else {
            first = match.get(0).position;
        }
        // windowStart and windowEnd are book positions; realStart and end below are offsets within
        // the built text.
        final int windowStart = match.get(0).position;
        final int windowEnd = match.get(match.size() - 1).position;

        StringBuilder b = new StringBuilder();
        for (Word word : head) {
            b.append(word.text);
            b.append(" ");
        }

        // The match start is shifted past the context text, which is each context word plus one
        // space.
        int realStart = b.length() + start;
        int words = 0;
        for (Word word : match) {
            final String current = word.text;
            if (word.hasLetters) {
                ++words;
            }
            else if (words < possible.size()) {
                // A punctuation-only word inside the match adds its length plus its joining space
                // to the end offset.
                end += current.length() + 1;
            }
            b.append(current);
            b.append(" ");
        }
        for (Word word : tail) {
            b.append(word.text);
            b.append(" ");
        }

        return new SearchResult(b.toString(), realStart, realStart + end, first,
                windowStart, windowEnd, reader.getLocationForPosition(windowStart));
    }

    /**
     * Copies the words in reading order; a previous search reads them backward
     *
     * @param list the words in the order they were read
     * @return the words in reading order
     */
    private List<Word> inReadingOrder(List<Word> list)
    {
        List<Word> ordered = new ArrayList<Word>(list);
        if (mode == SearchMode.PREV_SEARCH_LOC) {
            Collections.reverse(ordered);
        }
        return ordered;
    }

    /**
     * Matches the words with the window
     *
     * @param window the words in window to match
     * @param words the words to check for
     * @return the search offsets for the match (if found)
     */
    static int[] matchWords(List<char[]> window, List<char[]> words)
    {
        if (window == null || window.size() == 0) {
            return null;
        }
        else if (window.size() == 1) {
            // A single-word query matches the word anywhere inside the page word, scanning
            // forward.
            return findMatch(window.get(0), words.get(0), true);
        }

        // Validate first word
        int[] first = findMatch(window.get(0), words.get(0), false);
        if (first == null) {
            return null;
        }

        // Make sure there are no remaining characters in first word
        int remaining = nextNonZero(window.get(0), first[0] + first[1], 1);
        if (remaining != -1) {
            return null;
        }

        int start = first[0];
        int length = first[1];

        // Check each intermediate word
        for (int i = 1; i < words.size() - 1; i++) {
            int[] result = findMatch(window.get(i), words.get(i), true);
            if (result == null) {
                return null;
            }
            // Check that there are no characters before the word
            remaining = nextNonZero(window.get(i), result[0] - 1, -1);
            if (remaining != -1) {
                return null;
            }
            // Check that there are no characters after the word
            remaining = nextNonZero(window.get(i), result[0] + result[1], 1);
            if (remaining != -1) {
                return null;
            }
            // The full page word length is added, zeroed characters included, so offsets stay in
            // the original text.
            length += window.get(i).length;
        }

        // Check the last word
        final int lastWord = window.size() - 1;
        final int[] last = findMatch(window.get(lastWord),
                words.get(words.size() - 1), true);
        if (last == null) {
            return null;
        }
        // Check if there were any characters before the last position
        remaining = nextNonZero(window.get(lastWord), last[0] - 1, -1);
        if (remaining != -1) {
            return null;
        }

        // The length adds one per gap between words for the joining spaces; for example first
        // length 3, a 4-char middle word, last match at 0 of length 2 across 3 words gives 3 + 4 +
        // 0 + 2 + 2 = 11.
        return new int[]{start, length + last[0] + last[1] + window.size() - 1};
    }

    /**
     * Finds a match for the given data
     *
     * @param data the data to find a match
     * @param match the term to match
     * @param matchWholeWord true to scan forward from the start of the data,
     *            false to scan backward from its end
     * @return the offset and length of the match, or null if none was found
     */
    private static int[] findMatch(char[] data, char[] match,
            boolean matchWholeWord)
    {
        final int dataIndex;
        final int increment;
        final int min;
        final int max;
        final int matchIndex;
        if (matchWholeWord) {
            dataIndex = 0;
            increment = 1;
            min = 0;
            max = data.length - match.length;
            matchIndex = 0;
        }
        else {
            dataIndex = data.length - 1;
            increment = -1;
            // Backward scans need at least match.length - 1 characters at or before i, so lower
            // indexes cannot hold the whole term.
            min = match.length - 1;
            max = data.length - 1;
            matchIndex = match.length - 1;
        }
        int i = nextNonZero(data, dataIndex, increment);
        while (i >= min && i <= max) {
            int characters = matchRun(data, i, match, matchIndex,
                    increment);
            if (characters > 0) {
                // A backward match reports where it starts, which is characters - 1 before the
                // index it ended on.
                return new int[]{matchWholeWord ? i : i - characters + 1,
                        characters};
            }
            i = nextNonZero(data, i + increment, increment);
        }
        return null;
    }

    /**
     * Compares the whole match term against the data, skipping zeroed
     * characters in the data
     *
     * @param data the data associated with the word
     * @param idx the character offset in the word
     * @param match the match to find
     * @param matchIndex the match index
     * @param increment increment value that indicates direction of search
     * @return the number of data characters spanned by the match, or 0 if
     *            the whole term did not match
     */
    private static int matchRun(char[] data, int idx, char[] match,
            int matchIndex, int increment)
    {
        int numOfChars = 0;
        int md = matchIndex;
        // Zeroed punctuation in data is skipped, so "do-n't" can match "dont" and the count spans
        // the skipped characters.
        for (int i = idx; i >= 0 && i < data.length && md >= 0 &&
                md < match.length; i = nextNonZero(data, i + increment,
                    increment), md += increment) {
            if (data[i] != match[md]) {
                return 0;
            }
            numOfChars = Math.abs(i - idx) + 1;
        }
        // Returns a count only when every match character was compared; running off the data first
        // gives 0.
        if (md < 0 || md >= match.length) {
            return numOfChars;
        }
        return 0;
    }

    /**
     * Goes to the next non-zero character starting at the given index
     *
     * @param chars the characters to iterate over
     * @param index the chracter index to start
     * @param skip the skip value
     * @return the next character in the search or -1 if none could be found
     */
    private static int nextNonZero(char[] chars, int index, int skip)
    {
        while (index >= 0 && index < chars.length) {
            if (chars[index] != 0) {
                return index;
            }
            index += skip;
        }
        return -1;
    }

    /**
     * Gets the query associated with this search
     *
     * @return the query associated with this search
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * A search result that represents the results of a page search.
     *
     */
    public static final class SearchResult extends SearchMatchBase
    {
        /**
         * Constructs a new search result
         *
         * @param matchedText the text associated with the match
         * @param matchStart the start position of the match
         * @param matchEnd the end position of the match
         * @param selStart the position of the first context word
         * @param location the position of the first word of the match window
         * @param realEnd the position of the last word of the match window
         * @param chapterPosition the chapter value the reader reports for the
         *            match location
         */
        SearchResult(String matchedText, int matchStart, int matchEnd,
                int selStart, int location, int realEnd, int chapterPosition)
        {
            super(matchedText, matchStart, matchEnd, selStart, location,
                    realEnd, chapterPosition);
        }
    }

    /**
     * A private inner class that stores a single word for the search interface
     * on the reader.
     */
    private final static class Word
    {
        /**
         * Word data used to store the data associated with a word
         */
        final char[] chars;

        /**
         * String-based representation of a word
         */
        final String text;

        /**
         * Position of the word in the book
         */
        final int position;

        /**
         * Stores states of whether or not the word has a letter within it
         */
        final boolean hasLetters;

        /**
         * Creates a new word object from the specified word at the specified
         * index.
         *
         * @param text the text to wrap
         * @param position the position of the word in the book
         */
        Word(String text, int position)
        {
            this.text = text;
            this.chars = text.toCharArray();
            this.position = position;

            boolean hasLettersTemp = false;
            for (int i = 0; i < chars.length; i++) {
                if (TextUtils.isPunctuation(chars[i])) {
                    // Punctuation is zeroed instead of removed so array indexes keep matching
                    // offsets in text.
                    chars[i] = 0;
                }
                else {
                    hasLettersTemp = true;
                    chars[i] = Character.toLowerCase(chars[i]);
                }
            }
            this.hasLetters = hasLettersTemp;
        }
    }
}
