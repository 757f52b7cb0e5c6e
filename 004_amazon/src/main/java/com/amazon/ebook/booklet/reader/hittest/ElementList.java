/*
 * Growable list of page elements, backed by an ArrayList when made through create().
 */
package com.amazon.ebook.booklet.reader.hittest;

import java.util.ArrayList;
import java.util.List;

public class ElementList
{
	protected final List items;

	public static ElementList create()
	{
		return new ElementList();
	}

	protected ElementList()
	{
		this(new ArrayList());
	}

	protected ElementList(List items)
	{
		this.items = items;
	}

	public int size()
	{
		return this.items.size();
	}

	public PageElement get(int idx)
	{
		// Any index outside 0 to size()-1, such as -1 or size(), yields null rather than an
		// exception.
		return ((idx < this.items.size()) && (idx >= 0)) ? (PageElement) this.items.get(idx) : null;
	}

	public boolean add(PageElement obj)
	{
		return this.items.add(obj);
	}

}
