package com.zalratec.core.layout;

public interface LayoutListener {
	
	/**
	 * This returns whether an element of the given size and id fits at the current place.
	 */
	public boolean canPlace (int width, int height, int id);
	
	public void onElementChanged(LinkTarget element);
	
	public void onRender(com.amazon.b.a.i canvas, int offset, boolean reachedEnd);
	
}
