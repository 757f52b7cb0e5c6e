package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.search.TextCursor;

/**
 * The Class BookViewAdapter.
 * 
 * Exposes the word iteration of {@link BookViewManager_KRF} as a
 * {@link TextCursor}.
 */
public class BookViewAdapter implements TextCursor {

	/** The view manager. */
	private BookViewManager_KRF viewManager;

	/**
	 * Instantiates a new book view adapter.
	 * 
	 * @param viewManager
	 *            the view manager
	 */
	BookViewAdapter(BookViewManager_KRF viewManager) {
		// All cursor calls go straight to this manager, so the adapter keeps no position of its
		// own and stays in step with the manager's word iterator.
		this.viewManager = viewManager;
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#isAtEnd()
	 */
	@Override
	public boolean isAtEnd() {
		// The cursor counts as ended once the manager's word iterator is null, not at a separately
		// kept count.
		return viewManager.isWordIteratorNull();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#currentWord()
	 */
	@Override
	public String currentWord() {
		return viewManager.getWordIteratorItem();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#currentOffset()
	 */
	@Override
	public int currentOffset() {
		// Offset of the current word as the manager reports it; seek takes positions in the same
		// terms.
		return viewManager.getWordIteratorItemPosition();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#next()
	 */
	@Override
	public void next() {
		viewManager.nextWord();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#reset()
	 */
	@Override
	public void reset() {
		// Resetting moves the manager back to its first word.
		viewManager.firstWord();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#previous()
	 */
	@Override
	public void previous() {
		viewManager.previousWord();
	}

	/* (non-Javadoc)
	 * @see com.amazon.dalvilix.common.search.TextCursor#seek(int)
	 */
	@Override
	public void seek(int position) {
		// Seeking is left entirely to the manager; no range check is made here.
		viewManager.gotoWordPosition(position);
	}
}
