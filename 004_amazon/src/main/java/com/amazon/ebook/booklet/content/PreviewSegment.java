/*
 * A segment that keeps an optional ContentState given at construction and returns it as its state,
 * with a fresh empty TextMetrics as its view configuration.
 */
package com.amazon.ebook.booklet.content;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.core.content.state.ContentState;

public class PreviewSegment extends BaseSegment
{
	//=========================================================================
	public PreviewSegment(String mbref)
	{
		// Without a source, getState returns null.
		super(mbref);
	}
	
	//=========================================================================
	public PreviewSegment(String mbref, ContentState source)
	{
		super(mbref);
		this.source = source;
	}

	//=========================================================================
	ContentState source;

	//=========================================================================
	@Override
	public ContentState getState()
	{
		return source;
	}

	//=========================================================================
	@Override
	public TextMetrics getViewConfig()
	{
    // Each call builds a new anonymous TextMetrics that overrides nothing.
    return new TextMetrics()
    {
    };
	}

}
