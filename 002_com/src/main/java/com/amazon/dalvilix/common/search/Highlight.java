package com.amazon.dalvilix.common.search;

import java.util.List;

/**
 * Holds a text and a list of positions; both are stored as passed, with no copy.
 */
public class Highlight
{
    
    private String text;
    private List<Integer> positions;
    
    public Highlight(String text, List<Integer> positions)
    {
        this.text = text;
        this.positions = positions;
    }
    
    /**
     * Gets text to highlight
     * @return Text
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Gets the positions of the highlighted text
     * @return Positions
     */
    public List<Integer> getPositions()
    {
        return positions;
    }
    
    

}
