/*
 * Base for anything laid out on a page that touch hit-testing can find: it holds start and end
 * locations, metrics, links, note data and text or table flags. The rectangle methods return
 * nothing here. An element therefore takes part in TouchIndex only when a subclass returns a
 * positive getBoundsCount and supplies matching getBounds and getTouchBounds rectangles.
 */
package com.amazon.ebook.booklet.reader.hittest;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

import com.amazon.dalvilix.common.model.UserLocation;

public abstract class PageElement
{
	public final static String NO_TEXT_REPRESENTED = "NO_TEXT_REPRESENTED";
	public final static int DIRECTION_LEFT_TO_RIGHT = 0x00000001;
	public final static int DIRECTION_RIGHT_TO_LEFT = 0x00000002;
	public final static int DIRECTION_TOP_TO_BOTTOM = 0x00000003;
	public final static int DIRECTION_BOTTOM_TO_TOP = 0x00000004;
	public final static int DIRECTION_NONE = 0x00000000;
	
	protected final UserLocation startPosition;
	protected final UserLocation endPosition;
	protected final ElementMetrics elementMetrics;
	protected final List links;
	private boolean isText;
	private boolean isTable = false;
	private Annotation entry = null;
	private List subscribedNotes = null;

	public boolean isTable() {
		return this.isTable;
	}

	public void setTable(boolean isTable) {
		this.isTable = isTable;
	}	
	
	protected PageElement(UserLocation startPosition, UserLocation endPosition,
			ElementMetrics elementMetrics, List links)
	{
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.elementMetrics = elementMetrics;
		this.links = links;
	}

	public ElementMetrics getElementMetrics()
	{
		return this.elementMetrics;
	}

	public abstract String getWord();
	
	public UserLocation getStartPosition()
	{
		return this.startPosition;
	}

	public UserLocation getEndPosition()
	{
		return this.endPosition;
	}
	
	/**
	 * A null link list and an empty one both count as no links.
	 */
	public boolean hasLinks()
	{
		if( this.links != null )
		{
			return (this.links.size() > 0);
		}
		return false;
	}
	
	public List getLinks()
	{
		return this.links;
	}

	public void setTextType(boolean isText)
	{
		this.isText = isText;
	}
	
	public boolean isText()
	{
		return this.isText;
	}
	
	public void setEntry(Annotation entry)
	{
		this.entry = entry;
	}
	
	public Annotation getEntry()
	{
		return this.entry;
	}	
	
	/**
	 * True once any Annotation has been set; setEntry(null) clears it again.
	 */
	public boolean hasUserNote()
	{
		return (this.entry != null);
	}
	
	public boolean hasSubscribedNotes()
	{
		// False for both a null list and an empty one.
		return ( (this.subscribedNotes != null) && (this.subscribedNotes.size() > 0) );
	}
	
	public void setSubscribedNotes(List subscribedNotes)
	{
		this.subscribedNotes = subscribedNotes;
	}
	
	public List getSubscribedNotes()
	{
		return this.subscribedNotes;
	}

	/**
	 * Zero means TouchIndex's loops over this element's rectangles never run, so it is never hit
	 * and adds nothing to the union bounds.
	 */
	public int getBoundsCount()
	{
		return 0;
	}
	
	public Rectangle getTouchBounds(int pos)
	{
		return null;
	}
	
	public Rectangle getBounds(int pos)
	{
		return null;
	}
}
