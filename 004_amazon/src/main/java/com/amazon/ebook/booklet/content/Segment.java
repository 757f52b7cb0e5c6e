/*
 * A named segment whose default behaviour is empty: it has no offsets, returns an empty iterator
 * from any offset, and closes as a no-op. The loaded flag starts false and is only read here, so
 * subclasses are expected to set it.
 */
package com.amazon.ebook.booklet.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Segment
{
	private String name;

	//=========================================================================
	public Segment(String mbref)
	{
		this.name = mbref;
	}

	//=========================================================================
	public String getName()
	{
		return name;
	}

	//=========================================================================
	protected boolean loaded = false;

	//=========================================================================
	public int[] getOffsets()
	{
		// Returns a new zero-length array on every call.
		return new int[0];
	}

	//=========================================================================
	public boolean isLoaded()
	{
		return loaded;
	}

	//=========================================================================
	public Iterator iteratorFrom(int start_offset)
	{
		// The start offset is ignored and the list is always empty.
		List l = new ArrayList();
		return l.iterator();
	}

	//=========================================================================
	public Iterator iterator()
	{
		// Delegates to iteratorFrom(0), so overriding iteratorFrom alone changes both methods.
		return iteratorFrom(0);
	}

	//=========================================================================
	public void close()
	{
	}

}
