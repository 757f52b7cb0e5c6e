/*
 * Lets a page element report whether it is an image.
 */
package com.amazon.ebook.booklet.reader.hittest;

public interface ImageElement
{
	public boolean isImage();
}
