package com.amazon.epub.reader.history;

/** Represents an object that can maintain it's state.
 * 
 */
public interface StateHolder 
{

    /** Set the state
     * @param state state to set
     */
    public void setState(Restorable state);

    /** get the current object's restorable state
     * @return current restorable state
     */
    public Restorable getState();
}
