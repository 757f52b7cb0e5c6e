package com.amazon.epub.reader.view;

/**
 * This interface is called by {@link BookOpener} when a file has been selected.
 *
 */
public interface OpenBookCallback {

	/**
	 * Called when the user has selected a file.
	 * 
	 * @param file a path to the selected book file.
	 */
	public void onFileSelected(String file);
}
