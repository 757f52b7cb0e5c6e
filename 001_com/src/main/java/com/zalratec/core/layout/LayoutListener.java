/*
 * Layout callbacks: a size-and-id placement check, an element-change notice and a render hook.
 */
package com.zalratec.core.layout;

import com.amazon.imaging.Canvas2;

public interface LayoutListener {
	
	public boolean canPlace (int width, int height, int id);
	
	public void onElementChanged(LinkTarget element);
	
	public void onRender(Canvas2 canvas, int offset, boolean reachedEnd);
	
}
