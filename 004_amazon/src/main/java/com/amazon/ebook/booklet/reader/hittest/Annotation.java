/*
 * Marker type with no members; a PageElement holds one as its user-note entry.
 */
package com.amazon.ebook.booklet.reader.hittest;

public interface Annotation
{
}
