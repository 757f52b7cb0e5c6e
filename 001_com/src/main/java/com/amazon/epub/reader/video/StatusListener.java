/*
 * Callback that receives a book name and a progress percentage.
 */
package com.amazon.epub.reader.video;

public interface StatusListener {

	public void notifyStatus(String bookName, int percentage);
}
