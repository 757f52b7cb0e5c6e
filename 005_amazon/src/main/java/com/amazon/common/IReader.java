/*
 * Book operations available to plugins through IPluginLoadArgs: open and close a book, move to and
 * read text between integer positions, and list NCX entries.
 */
package com.amazon.common;

import java.util.List;

/*
 * IReader interface
*/
public interface IReader {

	public void openBook(String path, String mimeType);

	public void closeBook();

	public void navigateToPosition(int position);

	public String getTextBetweenPositions(int from, int to);

	public boolean isBookOpened();

	public List<NCXEntry> getNCXEntries();

}
