/*
 * Defines the parser contract: start or resume at a position, pull entities one by one, read the
 * last entity's type, text, tag and style node, and save the parse state as bytes.
 */
package com.dalvilix.search;

import com.dalvilix.reader.content.search.style.StyleStack;
import com.dalvilix.reader.content.search.style.StyleState;

import java.io.IOException;

public abstract class Parser {
   /**
    * Scanner shared with subclasses; HtmlEbookParser creates it in its constructor.
    */
   protected TokenScanner engine;

   public abstract boolean startParse(int start, boolean forceOpenStack, StyleState topNode);

   public abstract void resumeParse(int start, int flattenLimit, StyleState topNode, ShortStack tags, StyleStack states);

   public abstract int getPosition();

   public abstract com.dalvilix.search.StyleStack getAttributes();

   public abstract int getNextEntity();

   public abstract int getEntityType();

   public abstract TextBuffer getEntityText();

   public abstract short getTag(boolean[] isClosing, boolean[] isNeutral);

   public abstract StyleState getCurrentNode();

   public abstract byte[] serialize(TagAndAttributeStack stack, int position) throws IOException;

   public abstract void loadData(byte[] data) throws IOException;

   public abstract void setTableForced(boolean forced);
}
