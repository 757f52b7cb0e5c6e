/*
 * Loads guide entries for either format and records whether any entry is "toc" and whether any is
 * "start" or "text". The flags only ever turn true, so loading twice accumulates them, while
 * format shows the last call.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.dalvilix.layout.Annotation;

import java.util.ArrayList;

public class GuideData
{
    private BookFormat format;
    private boolean toc;
    private boolean startOrText;
    private Annotation[] references;
    private ArrayList guideItems;
    private final String startType = "start";
    private final String textType = "text";

    public GuideData() {
        this.format = null;
        this.toc = false;
        this.references = null;
        this.guideItems = null;
    }

    /**
     * refs, each element and each getText() result must be non-null, because the loop calls equals
     * on them; matching is case-sensitive, so "TOC" does not set the flag.
     */
    public void loadMobi7Guide(Annotation[] refs) {
        this.format = BookFormat.MOBI_7;
        this.references = refs;
        for (int i = 0; i < refs.length; ++i) {
            if (refs[i].getText().equals("toc")) {
                this.toc = true;
            }
            if (refs[i].getText().equals(startType) || refs[i].getText().equals(textType)) {
                this.startOrText = true;
            }
        }
    }

    /**
     * Each element is cast to GuideItem, so an element of any other type throws
     * ClassCastException; because the constant comes first in each equals call, a null type simply
     * fails to match.
     */
    public void loadMobi8Guide(final ArrayList guideItems) {
        this.format = BookFormat.MOBI_8;
        this.guideItems = guideItems;
        for (int i = 0; i < guideItems.size(); ++i) {
            final GuideItem item = (GuideItem)guideItems.get(i);
            if ("toc".equals(item.getType())) {
                this.toc = true;
            }
            if (startType.equals(item.getType()) || textType.equals(item.getType())) {
                this.startOrText = true;
            }
        }
    }

    public BookFormat getFormat() {
        return this.format;
    }

    public Annotation[] getReferences() {
        return this.references;
    }

    public ArrayList getGuideItems() {
        return this.guideItems;
    }

    public boolean isToc() {
        return this.toc;
    }

    public boolean isStartOrText() {
        return this.startOrText;
    }
}
