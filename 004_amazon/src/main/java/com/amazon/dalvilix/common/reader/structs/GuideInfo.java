/*
 * Records which guide entries a book carries, taken from either a MOBI 7 annotation array or a
 * MOBI 8 list of GuideItem objects. Each setGuide overload stores its input, sets the format to
 * match, and scans the entries to raise the toc and start-or-text flags that the getters report.
 * The scans only ever set the flags to true, so later calls keep any flag an earlier call raised.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.dalvilix.layout.Annotation;

import java.util.ArrayList;

public class GuideInfo {
    private BookFormat format;
    private boolean hasToc;
    private boolean hasStartOrText;
    private Annotation[] guideArray;
    private ArrayList guideList;
    private final String startType = "start";
    private final String textType = "text";

    public GuideInfo() {
        this.format = null;
        this.hasToc = false;
        this.guideArray = null;
        this.guideList = null;
    }

    public void setGuide(Annotation[] guideArray) {
        this.format = BookFormat.MOBI_7;
        this.guideArray = guideArray;

        for (int i = 0; i < guideArray.length; i++) {
            // Each annotation's getText() must be non-null, because equals is called on it; a type
            // of start or text sets hasStartOrText.
            String type = guideArray[i].getText();
            if (type.equals("toc"))
                this.hasToc = true;

            if (type.equals(startType) || type.equals(textType))
                this.hasStartOrText = true;
        }
    }

    public void setGuide(ArrayList guideList) {
        this.format = BookFormat.MOBI_8;
        this.guideList = guideList;

        for (int i = 0; i < guideList.size(); i++) {
            // Every element must be a GuideItem or the cast throws ClassCastException; putting the
            // constant first lets a null type simply not match.
            GuideItem iabItem = (GuideItem) guideList.get(i);
            if ("toc".equals(iabItem.getType()))
                this.hasToc = true;

            if (startType.equals(iabItem.getType()) || textType.equals(iabItem.getType()))
                this.hasStartOrText = true;
        }
    }

    public BookFormat getFormat() {
        return this.format;
    }

    public Annotation[] getGuideArray() {
        return this.guideArray;
    }

    public ArrayList getGuideList() {
        return this.guideList;
    }

    public boolean hasToc() {
        return this.hasToc;
    }

    public boolean hasStartOrText() {
        return this.hasStartOrText;
    }
}
