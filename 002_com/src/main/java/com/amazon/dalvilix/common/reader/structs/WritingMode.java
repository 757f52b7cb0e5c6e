/*
 * Maps CSS writing-mode strings to four shared instances that describe vertical flow and
 * right-to-left direction.
 */
package com.amazon.dalvilix.common.reader.structs;

public class WritingMode {
    private static WritingMode horizontalLr = new WritingMode("horizontal-lr", false, false);
    private static WritingMode horizontalRl = new WritingMode("horizontal-rl", false, true);
    private static WritingMode verticalLr = new WritingMode("vertical-lr", true, false);
    private static WritingMode verticalRl = new WritingMode("vertical-rl", true, true);

    private final String cssValue;
    private final boolean vertical;
    private final boolean rightToLeft;

    @Override
    public String toString() {
        return cssValue;
    }

    public boolean getVertical(){
        return vertical;
    }

    public boolean getRightToLeft(){
        return  rightToLeft;
    }

    /**
     * Matching ignores case and falls back to horizontal-lr for null or unknown input, so
     * "VERTICAL-RL" returns the vertical right-to-left instance and "sideways" returns
     * horizontal-lr; results are always the shared instances, so identity comparison works.
     */
    public static WritingMode fromCss(String css) {
        if(css == null){
            return horizontalLr;
        }
        if(horizontalRl.toString().equalsIgnoreCase(css)) {
            return horizontalRl;
        } else if(verticalLr.toString().equalsIgnoreCase(css)) {
            return verticalLr;
        } else if(verticalRl.toString().equalsIgnoreCase(css)) {
            return verticalRl;
        } else {
            return horizontalLr;
        }
    }

    WritingMode(String cssValue, boolean isVertical, boolean isRightToLeft){
        this.cssValue = cssValue;
        this.vertical = isVertical;
        this.rightToLeft = isRightToLeft;
    }

}
