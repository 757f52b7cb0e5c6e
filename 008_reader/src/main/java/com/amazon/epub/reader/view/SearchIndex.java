package com.amazon.epub.reader.view;

import com.render.engine.book.model.TextFragment;
import com.render.engine.book.model.TextIndexer;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.text.Tokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple class to generate a linear index and search words for utility purposes
 */
// Simple class to store a searchable index
public class SearchIndex implements TextIndexer {
    // Set once indexing is done; searches wait for it
    private boolean ready;

    // Words and corresponding word positions
    private Map<String, List<WordLocation>> index;

    private ReaderPanel listener;

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public SearchIndex(ReaderPanel listener) {
        this.listener = listener;
        this.ready = false;
        this.index = new HashMap<String, List<WordLocation>>();
    }

    /**
     * Blocks the calling thread, polling once a second, until setReady is called; on the UI thread
     * this freezes the window.
     */
    public List<WordLocation> search(String query) {
        // Search the word in he index
        while (! ready) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, " exception while waiting ", e);
            }
        }

        String[] queryWord = tokenize(query);
        List<WordLocation> locList = new ArrayList<WordLocation>();
        for (int i = 0; i < queryWord.length; i++) {
            List<WordLocation> found = index.get(queryWord[i]);
            if (found != null) {
                locList.addAll(found);
            }
        }
        // Hits from all query words are merged and sorted; a fragment matching several words
        // appears once per matching word.
        Collections.sort(locList);
        return locList;
    }

    private String[] tokenize(String s) {
        return Tokenizer.split(s.toLowerCase(), true);
    }


    private void indexBook(TextFragment book) {
        String words[] = tokenize(book.getText());
        // Store word, location data for each token in the index
        for (int i = 0; i < words.length; ++i) {
            String word = words[i];
            List<WordLocation> locSet = null;
            // Every word records the whole fragment's span, not its own offset.
            WordLocation loc = new WordLocation(book.getStart(), book.getEnd());
            if (index.containsKey(word)) {
                // Identified already. Add another location for the word
                locSet = index.get(word);
            } else {
                locSet = new ArrayList<WordLocation>();
                index.put(word, locSet);
            }

            locSet.add(loc);
        }
    }

    /**
     * When initial load of books is done, this needs to be called to allow
     * search to be queried
     */
    public void setReady(boolean ready) {
        // The argument is ignored; any call marks the index ready.
        this.ready = true;
    }

    public void addBook(TextFragment book) {
        indexBook(book);
    }


    public void onProgress(int percentage) {
    }

    public boolean isEmpty() {
        return false;
    }
}
