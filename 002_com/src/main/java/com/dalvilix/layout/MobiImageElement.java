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
        
        // Type 1 is the horizontal rule: the width comes from spaceCount and the default colour is
        // grey, while markers default to black.
        if (this.type == 1) {
            setWidth(spaceCount);
            setDescent(0);
            // getHeight is read before setHeight runs below, so the baseline uses the height value
            // held at that point.
            setBaseline(getHeight());
            this.color = (color > 0) ? color : 0x888888;
        } else {
            setWidth(size);
            setDescent(parms.getDescent());
            setBaseline(parms.getBaseline());
            this.color = (color > 0) ? color : 0;
        }
        setHeight(parms.getHeight());
        setStyleInfo(parms);

        // a size of -1 derives it from spaceCount
        this.size = (size != -1) ? computeRealSize(size, spaceCount, getHeight()) : 9 * spaceCount / 10;
        setBookPosition(bookPosition);
    }

    @Override
    public void draw(Canvas2 g, int x, int y) {
    
        if (type == 1) { // horizontal rule
            int prevColor = g.getColor();
            g.setColor(color);
            // The rule sits half the height below y; the shadow is drawn one pixel
            // lower and one pixel to the right.
            final int h = getY() + (getHeight() >> 1);
            final int xpos = getX() + ((getWidth() - size) >> 1);
            // top line:
            g.fillRect(x + xpos - 1, y + h, x + xpos + size, y + h);
            // shadow:
            g.setColor(Triple.mix(color, 0));
            g.fillRect(x + xpos, y + h + 1, x + xpos + size + 1, y + h + 1);
            // restore color:
            g.setColor(prevColor);
        } else { // markers use the font color
            emitFont(g);
            final int yoff = getY() + (getBaseline() >> 1);
            // Bullet markers are a quarter of the height square, placed half a height left of
            // x.
            final int adj = getHeight() >> 2;
            if (type == 2) {
                g.fillArc(x + getX() - (getHeight() >> 1),
                        y + yoff, adj, adj, 0, 360);
            } else if (type == 3) {
                g.drawArc(x + getX() - (getHeight() >> 1),
                        y + yoff, adj, adj, 0, 360);
            }
            else if (type == 4) {
                g.clearRect(x + getX() - (getHeight() >> 1), y + yoff, adj, adj);
            }
            else if (type == 10) {
                // A negative list number draws nothing; otherwise the text ends a quarter height
                // left of x.
                if(listNumber >= 0) {
                    String val = (listNumber) + ".";
                    // right aligned
                    char[] data = val.toCharArray();
                    int num = lastFont.measureChars(data, 0, data.length);

                    g.drawChars(data, 0, data.length, x + getX() - (getHeight() >> 2) - num, y + getY() , num);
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
