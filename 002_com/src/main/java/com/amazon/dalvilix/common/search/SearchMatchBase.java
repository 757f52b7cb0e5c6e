package com.amazon.dalvilix.common.search;

/**
 * One search match: the matched text with its context and the book positions of the match window.
 * The offsets of the match in the text, the first context word and the chapter are not kept.
 */
public class SearchMatchBase
{
    /**
     * All fields are final, so a match never changes once built.
     */
    private final String text;
    private final int location;
    private final int realEnd;

    protected SearchMatchBase(String text, int matchStart, int matchEnd, int selStart, int location,
            int realEnd, int chapterPosition)
    {
        // The text is stored as passed, null included.
        this.text = text;
        this.location = location;
        this.realEnd = realEnd;
    }

    /**
     * @return the matched text with its context words
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the book position of the first word of the match window
     */
    public int getLocation()
    {
        return location;
    }

    /**
     * @return the book position where the match starts
     */
    public int getStart()
    {
        return location;
    }

    /**
     * @return the book position of the last word of the match window
     */
    public int getEnd()
    {
        // Paired with getLocation, this gives both ends of the match window in book positions.
        return realEnd;
    }
}
