/*
 * Holds an element's bounds rectangle, which starts empty at 0,0,0,0, and an offset set through
 * setOffset.
 */
package com.amazon.ebook.booklet.reader.hittest;

import org.eclipse.swt.graphics.Rectangle;

public class ElementMetrics
{
	public static ElementMetrics create()
	{
		return new ElementMetrics();
	}

	public Rectangle bounds;
	protected int offset;

	protected ElementMetrics()
	{
		this.bounds = new Rectangle(0, 0, 0, 0);
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
}
