/*
 * Steps through the screen's touch zones in an order chosen from orientation, writing mode and
 * layout mode. getInstance returns one shared instance and re-initialises it on every call;
 * computeOrder picks one of seven constant zone arrays, and updateOrder clears the selection only
 * when a different array is picked. selectCornerAt maps a pixel point to a zone, next, previous,
 * moveToFirst and moveToLast move along the array, and getCurrentBounds scales the current zone
 * back to pixels. next and previous index the array without checks, so hasNext or hasPrevious must
 * hold before they are called.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.reader.structs.WritingMode;
import com.amazon.dalvilix.common.reader.enums.TouchZone;
import com.dalvilix.amazon.system.drawing.Rectangle;

/*
 * Keeps the order of the touch zones for the current orientation,
 * writing mode and layout mode, and steps through them.
 * Zone targets and regions are given in percent of the screen size.
 */
public class ScreenRotation {

    /**
     * Row by row, left zone before right.
     */
    private static final TouchZone[] portraitOrder = new TouchZone[] {
        TouchZone.PORTRAIT_TOP_LEFT,
        TouchZone.PORTRAIT_TOP_RIGHT,
        TouchZone.PORTRAIT_BOTTOM_LEFT,
        TouchZone.PORTRAIT_BOTTOM_RIGHT
    };
    /**
     * Rows with right before left, for right-to-left writing.
     */
    private static final TouchZone[] portraitMirrorOrder = new TouchZone[] {
        TouchZone.PORTRAIT_TOP_RIGHT,
        TouchZone.PORTRAIT_TOP_LEFT,
        TouchZone.PORTRAIT_BOTTOM_RIGHT,
        TouchZone.PORTRAIT_BOTTOM_LEFT
    };
    /**
     * Column by column, top to bottom, left column first, for vertical writing.
     */
    private static final TouchZone[] portraitColumnOrder = new TouchZone[] {
        TouchZone.PORTRAIT_TOP_LEFT,
        TouchZone.PORTRAIT_BOTTOM_LEFT,
        TouchZone.PORTRAIT_TOP_RIGHT,
        TouchZone.PORTRAIT_BOTTOM_RIGHT
    };
    private static final TouchZone[] portraitMirrorColumnOrder = new TouchZone[] {
        TouchZone.PORTRAIT_TOP_RIGHT,
        TouchZone.PORTRAIT_BOTTOM_RIGHT,
        TouchZone.PORTRAIT_TOP_LEFT,
        TouchZone.PORTRAIT_BOTTOM_LEFT
    };
    /**
     * Left column top to bottom, then right column; the mirror order below starts with the right
     * column.
     */
    private static final TouchZone[] landscapeOrder = new TouchZone[] {
        TouchZone.LANDSCAPE_TOP_LEFT,
        TouchZone.LANDSCAPE_MIDDLE_LEFT,
        TouchZone.LANDSCAPE_BOTTOM_LEFT,
        TouchZone.LANDSCAPE_TOP_RIGHT,
        TouchZone.LANDSCAPE_MIDDLE_RIGHT,
        TouchZone.LANDSCAPE_BOTTOM_RIGHT
    };
    private static final TouchZone[] landscapeMirrorOrder = new TouchZone[] {
      TouchZone.LANDSCAPE_TOP_RIGHT,
      TouchZone.LANDSCAPE_MIDDLE_RIGHT,
      TouchZone.LANDSCAPE_BOTTOM_RIGHT,
      TouchZone.LANDSCAPE_TOP_LEFT,
      TouchZone.LANDSCAPE_MIDDLE_LEFT,
      TouchZone.LANDSCAPE_BOTTOM_LEFT
    };
    /**
     * A single column of three zones, used in landscape whenever layout flags are set.
     */
    private static final TouchZone[] landscapeVerticalOrder = new TouchZone[] {
      TouchZone.LANDSCAPE_TOP,
      TouchZone.LANDSCAPE_MIDDLE,
      TouchZone.LANDSCAPE_BOTTOM
    };
    
    
    private boolean landscape = false; 
    private WritingMode direction = null; 
    private int width;
    private int height;
    private int layoutMode;
    /**
     * Always one of the static arrays, which lets updateOrder compare orders by reference.
     */
    private TouchZone[] currentOrder = null;
    /**
     * -1 means no zone is selected yet; hasNext is then true and next selects index 0.
     */
    private int index = -1;
    /**
     * Stays null until a zone is selected; getCurrentBounds needs it set.
     */
    private TouchZone currentCorner = null; 
    private static ScreenRotation instance = null;
    
    private void init(boolean landscape, WritingMode direction,int width, int height,int layoutMode) {
        this.landscape = landscape; 
        this.direction = direction; 
        this.width = width;
        this.height = height;
        this.layoutMode = layoutMode;
        updateOrder();
    }
    
    private void updateOrder() {
        TouchZone[] order = computeOrder();
        // A change such as portrait to landscape clears the selection, while a change of width or
        // height alone keeps it.
        if (order != currentOrder) {
            index = -1;
            currentCorner = null;
        }
        currentOrder = order;
    }
    
    /**
     * Each call re-initialises the shared instance and recomputes the order; index and
     * currentCorner are kept from earlier use while the order stays the same.
     */
    public static ScreenRotation getInstance(boolean landscape, WritingMode direction,int width, int height,int layoutMode) {
        if(instance == null)
            instance = new ScreenRotation();
        instance.init(landscape,direction,width,height,layoutMode);
        return instance;
    }
    
    private TouchZone[] computeOrder() {
        TouchZone[] arrangedOrder = null;
        // In landscape, layout flags override the writing mode; direction is read in every other
        // branch and must then be non-null.
        if(landscape) {
            if(PageFlags.hasLayoutFlags(layoutMode)) {
                arrangedOrder = landscapeVerticalOrder; 
            } else {
                if (direction.getRightToLeft()) {
                    arrangedOrder = landscapeMirrorOrder;
                } else {
                    arrangedOrder = landscapeOrder;
                }
            }
        } else {
            if (direction.getRightToLeft()) {
                if (direction.getVertical()) {
                    arrangedOrder = portraitMirrorColumnOrder;
                } else {
                    arrangedOrder = portraitMirrorOrder;
                }
            } else {
                if (direction.getVertical()) {
                    arrangedOrder = portraitColumnOrder;
                } else {
                    arrangedOrder = portraitOrder;
                }
            }
        }
        return arrangedOrder;
    }
    
    /*
     * selects the zone that contains the given point
     */
    public void selectCornerAt(int x, int y) {
        TouchZone zone = null;
        // x and y are in pixels. 
        // But target is always computed in [0,100]%
        int modX = (int) (((float) (x) / (float) width * 100) + 0.5f);
        int modY = (int) (((float) (y) / (float) height * 100) + 0.5f);
        // If no zone contains the point, index and currentCorner stay as they were.
        for (int i = 0; i < currentOrder.length; i++) {
            zone = currentOrder[i];
            if (zone.getTarget().contains(modX, modY)) {
                this.currentCorner = zone;
                index = i;
                break;
            }
        }
    }
    
    public Rectangle getCurrentBounds() {
        
        Rectangle region = currentCorner.getRegion();
        // Percent is scaled back to pixels with truncation; for example, a region y of 33 on a
        // height of 1024 gives 337.92, stored as 337.
        float modX = width/100f;
        float modY = height/100f;
        
        Rectangle r = new Rectangle();
        r.x = (int)(region.x*modX);
        r.y = (int)(region.y*modY);
        r.width = (int)(region.width*modX);
        r.height = (int)(region.height*modY);
        return r;
    }
    
    public boolean hasNext() {
        // False once index reaches the last zone; true at -1 for any non-empty order.
        if (index+1 >= currentOrder.length)
            return false;
        return true;
    }
    
    public boolean hasPrevious() {
        // False both at index 0 and before any selection (-1).
        if (index > 0)
            return true;
        return false;
    }
    public void next() {
        // From -1 this moves to the first zone.
        index++;
        currentCorner = currentOrder[index];
    }
    
    public void previous() {
        index--;
        currentCorner = currentOrder[index];
    }
    
    public void moveToFirst() {
        index = 0;
        currentCorner = currentOrder[index];
    }
    
    public void moveToLast() {
        index = currentOrder.length -1;
        currentCorner = currentOrder[index];
    }
    
    /**
     * Index and current zone are reset when the order changes, since the new order may have only
     * three zones where the old one had six.
     */
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
        updateOrder();
    }
    
    // true while the index is 0, 1 or 2
    public boolean isInFirstThree() {
       // In the three-zone landscape vertical order this holds for every selected zone.
       if(index >= 0 && index <= 2 )
           return true;
        return false;
    }
}
