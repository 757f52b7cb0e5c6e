/*
 * Scans a book's guide entries once at load time and records whether any entry is a table of
 * contents or a start or text entry. The raw entries and the format are kept alongside. Either
 * loader sets the format and stores the list, and the has methods then report the flags. The flags
 * are only ever set to true, so loading a second guide adds to them.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.dalvilix.layout.Annotation;

import java.util.ArrayList;

public class GuideInfo {
    private ContentFormat format;
    private boolean tocPresent;
    private boolean startOrTextPresent;
    private Annotation[] mobi7Items;
    private ArrayList mobi8Items;

    private final String START_TYPE = "start";
    private final String TEXT_TYPE = "text";

    public GuideInfo() {
        this.format = null;
        this.tocPresent = false;
        this.mobi7Items = null;
        this.mobi8Items = null;
    }

    public void loadMobi7Guide(Annotation[] mobi7Items) {
        this.format = ContentFormat.MOBI_7;
        this.mobi7Items = mobi7Items;

        // MOBI_7 entries match on Annotation text, case-sensitively; a null array, or a null text,
        // throws NullPointerException because equals is called on getText().
        for (int i = 0; i < mobi7Items.length; i++) {
            if (mobi7Items[i].getText().equals("toc")) {
                tocPresent = true;
            }

            if (mobi7Items[i].getText().equals(START_TYPE)
                    || mobi7Items[i].getText().equals(TEXT_TYPE)) {
                startOrTextPresent = true;
            }
        }
    }

    public void loadMobi8Guide(ArrayList mobi8Items) {
        this.format = ContentFormat.MOBI_8;
        this.mobi8Items = mobi8Items;

        for (int i = 0; i < mobi8Items.size(); i++) {
            GuideItem item = (GuideItem) mobi8Items.get(i);

            // Here the literal is the receiver, so a null type simply fails to match.
            if ("toc".equals(item.getType())) {
                tocPresent = true;
            }

            if (START_TYPE.equals(item.getType())
                    || TEXT_TYPE.equals(item.getType())) {
                startOrTextPresent = true;
            }
        }
    }

    public ContentFormat getFormat() {
        return format;
    }

    public Annotation[] getMobi7Items() {
        return this.mobi7Items;
    }

    public ArrayList getMobi8Items() {
        return this.mobi8Items;
    }

    public boolean hasToc() {
        return this.tocPresent;
    }

    public boolean hasStartOrText() {
        return this.startOrTextPresent;
    }
}
