/*
 * Holds a word and a list of integer positions for it. The list is stored as given and
 * getPositions returns that same list, so changes made through either reference are visible to
 * both.
 */
package com.amazon.dalvilix.common.search;

import java.util.List;

/**
 * A word together with a list of positions.
 */
public class WordHits {
    
    
    private String word;
    
    private List<Integer> positions;
    
    
    public WordHits(String word, List<Integer> positions) {
     
        this.word = word;
        this.positions = positions;
    }
    
    
    public String getWord() {
        return this.word;
    }

    public List<Integer> getPositions() {
        return this.positions;
    }

   
}
