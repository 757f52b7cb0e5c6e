package com.dalvilix.layout;

/**
 * Receives a word search's progress, the words it finds and its end.
 */
public interface ElementHandle {

    void setRange(int start, int end);

	void setProgress(int position);

    boolean isAborted();

    void addWord(BookPosition bookPosition);

	void finish(boolean found);

}
