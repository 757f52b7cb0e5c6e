/*
 * A zero-height element that carries a link area and a book position; isHidden returning true lets
 * area checks treat it as having no visible content.
 */
package com.dalvilix.layout;

import com.dalvilix.search.LayoutBox;

class AreaMarkerElement extends LayoutElement {
	
    public LinkElement area;

    public AreaMarkerElement(LinkElement _area, LayoutBox _styleInfo, int _bookPos) {
        area = _area;
        setStyleInfo(_styleInfo);
        setHeight(0);
        setBaseline(0);
        setDescent(0);
        setBookPosition(_bookPos);
    }

    @Override
    public boolean isHidden() {
        return true;
    }

}
