/*
 * Holds a named section's keys, a WordIndex layout and the options and lines passed to that
 * layout, and asks the layout for positions only when they are first needed. setContent clears any
 * cached positions, and getPositions computes them again on its next call once both layout and
 * lines are set; if that fails, the error is logged and positions stay null. getLength gives the
 * cached position count if there is one, and otherwise the shortest line length.
 */
package com.amazon.ebook.booklet.content;

import java.util.Map;

//=============================================================================
public class ContentSection
{
	protected String name;
	protected String[] keys;
	protected int[] positions = null;

	protected WordIndex layout;
	protected Map options = null;
	protected Line[] lines = null;

	//=========================================================================
	public ContentSection()
	{
		super();
	}

	//=========================================================================
	public ContentSection(String name, WordIndex layout, String[] keys)
	{
		super();
		this.name = name;
		this.layout = layout;
		this.keys = keys;
	}

	//=========================================================================
	public int[] getPositions()
	{
		computePositions();
		return positions;
	}

	//=========================================================================
	public boolean isSplit()
	{
		return false;
	}

	//=========================================================================
	void setLayout(WordIndex layout)
	{
		this.layout = layout;
	}

	//=========================================================================
	void setKeys(String[] keys)
	{
		this.keys = keys;
	}

	//=========================================================================
	void setContent(Map options, Line[] lines)
	{
		this.options = options;
		this.lines = lines;
		// Dropping the cache makes the next getPositions ask the layout again for the new content.
		positions = null;
	}

	//=========================================================================
	private void computePositions()
	{
		if ((positions == null) && (layout != null) && (lines != null))
		{
			try
			{
				positions = layout.findNearbyPositions(options, lines);
			}
			catch (Exception exc)
			{
				Log.error("Unable to get content positions.", exc);
			}
		}
	}

	//=========================================================================
	int getLength()
	{
		// Only reads the cache and never calls computePositions, so before any getPositions call
		// it falls back to the lines.
		if (positions != null)
			return positions.length;
		else if (lines != null)
		{
			// Requires at least one line and takes the minimum length: lines of lengths 5, 3 and 7
			// give 3.
			int length = lines[0].length;
			for (int pos = 1; pos < lines.length; pos++)
			{
				if (length > lines[pos].length)
					length = lines[pos].length;
			}
			return length;
		}
		else
			return 0;
	}

}
