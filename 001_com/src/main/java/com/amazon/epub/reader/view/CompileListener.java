/*
 * Callback for a compile run that receives a final integer result and text messages.
 */
package com.amazon.epub.reader.view;

public interface CompileListener {
	void onResult(int result);

	void onMessage(String message);
}
