/*
 * Wraps an optional Section so callers can read its name, title, label, entries and whether it has
 * children without their own null checks. When no section is wrapped, the text getters return an
 * empty string, hasChildren returns false and getEntries returns null.
 */
package com.amazon.kindlepreview.common.reader;

import com.dalvilix.engine.core.format.book.Section;
import com.dalvilix.engine.core.format.book.entry.NodeEntry;

public class TocNodeWrapper {
    private Section node;

    public TocNodeWrapper() {
        node = null;
    }

    public TocNodeWrapper(Section node) {
        this.node = node;
    }

    public String getNodeName() {
        String name = "";
        if(node != null)
            name = node.getName();
        return name;
    }

    public NodeEntry[] getEntries() {
        NodeEntry[] entries = null;
        if(node != null)
            entries = node.getEntries();
        return entries;
    }

    public String getTitle() {
        String title = "";
        if(node != null)
            title = node.getTitle();
        return title;
    }

    public String getLabel() {
        String label = "";
        if(node != null)
            label = node.getLabel();
        return label;
    }
    
    public boolean hasChildren(){
        boolean hasChildren = false;
        if(node != null)
            hasChildren = node.hasChildren();
        return hasChildren;
    }

    /**
     * Package-private access to the wrapped section, which is null after the no-argument
     * constructor.
     */
    Section getWrappedNode() {
        return node;
    }
}
