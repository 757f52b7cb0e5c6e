package com.amazon.ebook.androidsdk;

/**
 * The WordIterator implementation for iterating over words in a Kindle book.
 * 
 */
class AndroidSDKWordIterator implements WordIterator {
	/**
	 * Owned by native code; zero means no native resources are held.
	 */
	private long handle;

	/**
	 * Creates a word iterator with a cleared native handle.
	 */
	public AndroidSDKWordIterator() {
		init();
	}

	/**
	 * Returns true if the iteration has more words.
	 */
	public boolean hasNext() throws AndroidSDKException {
		return hasnext();
	}

	/**
	 * Returns the next word in the iteration.
	 */
	public Word next() throws AndroidSDKException {
		AndroidSDKWord aWord = new AndroidSDKWord();
		// The native call fills the fields of this empty word in place, so a new object is
		// returned for each call.
		next(aWord);
		return aWord;
	}

	/**
	 * Sets iterator to the specified position in the word iterator.
	 * 
	 * @param position
	 *            Position to go to
	 */
	public void gotoPosition(long position) throws AndroidSDKException {
		gotoposition(position);
	}

	/**
	 * Disposes of the underlying resources used by this iterator.
	 */
	public void dispose() {
		deletenativehandle();
		// Clearing the handle after deletion leaves the iterator in the same state as a new one,
		// so a later dispose from finalize sees a zero handle.
		init();
	}

	protected void finalize() {
		dispose();
	}

	private void init() {
		// Reset the native handle stored in this object
		handle = 0;
	}

	private native void next(AndroidSDKWord aWord);

	private native boolean hasnext();

	private native void deletenativehandle();

	private native void gotoposition(long position);

}
