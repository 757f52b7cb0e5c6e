package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.search.LayoutBox;

class MobiImageElement extends LayoutElement {

    private final int listNumber;
    private final int size;
    private final int color;
    private final short type;

    MobiImageElement(short type, LayoutBox parms, int listNumber, int spaceCount, int size,
            int color, int bookPosition) {
        this.type = type;
        this.listNumber = listNumber;
        Log.logIf(8, 
                this.type != 1 && 
                this.type != 2 && 
                this.type != 3 && 
                this.type != 4 &&
                this.type != 10, "type not supported for MobiImageElement");
        
        // Type 1 is the horizontal rule: spacing comes from spaceCount and the default colour is
        // grey, while markers default to black.
        if (this.type == 1) {
            setSpacing(spaceCount);
            setDescent(0);
            // getWidth is read before setWidth runs below, so the baseline uses the width value
            // held at that point.
            setBaseline(getWidth());
            this.color = (color > 0) ? color : 0x888888;
        } else {
            setSpacing(size);
            setDescent(parms.getDescent());
            setBaseline(parms.getBaseline());
            this.color = (color > 0) ? color : 0;
        }
        setWidth(parms.getHeight());
        setStyleInfo(parms);

        // a size of -1 derives it from spaceCount
        this.size = (size != -1) ? computeRealSize(size, spaceCount, getWidth()) : 9 * spaceCount / 10;
        setBookPosition(bookPosition);
    }

    @Override
    public void draw(Canvas2 g, int x, int y) {
    
        if (type == 1) { // horizontal rule
            int prevColor = g.getColor();
            g.setColor(color);
            // The rule sits half the width below the extra space; the shadow is drawn one pixel
            // lower and one pixel to the right.
            final int h = getExtraSpace() + (getWidth() >> 1);
            final int xpos = getAscent() + ((getSpacing() - size) >> 1);
            // top line:
            g.fillRect(x + xpos - 1, y + h, x + xpos + size, y + h);
            // shadow:
            g.setColor(Triple.mix(color, 0));
            g.fillRect(x + xpos, y + h + 1, x + xpos + size + 1, y + h + 1);
            // restore color:
            g.setColor(prevColor);
        } else { // markers use the font color
            emitFont(g);
            final int yoff = getExtraSpace() + (getBaseline() >> 1);
            // Bullet markers are a quarter of the width square, placed half a width left of the
            // ascent.
            final int adj = getWidth() >> 2;
            if (type == 2) {
                g.drawArc(x + getAscent() - (getWidth() >> 1),
                        y + yoff, adj, adj, 0, 360);
            } else if (type == 3) {
                g.fillArc(x + getAscent() - (getWidth() >> 1),
                        y + yoff, adj, adj, 0, 360);
            }
            else if (type == 4) {
                g.clearRect(x + getAscent() - (getWidth() >> 1), y + yoff, adj, adj);
            }
            else if (type == 10) {
                // A negative list number draws nothing; otherwise the text ends a quarter width
                // left of the ascent.
                if(listNumber >= 0) {
                    String val = (listNumber) + ".";
                    // right aligned
                    char[] data = val.toCharArray();
                    int num = lastFont.measureChars(data, 0, data.length);

                    g.drawChars(data, 0, data.length, x + getAscent() - (getWidth() >> 2) - num, y + getExtraSpace() , num);
                }
            } else {
                Log.log(8, "type not supported");
            }
        }

    }
    
    @Override
    public boolean isSpacer(){
        return type==1;
    }

}
