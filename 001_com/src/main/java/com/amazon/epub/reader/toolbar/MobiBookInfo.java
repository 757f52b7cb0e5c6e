/*
 * Wraps a non-null BookModel and reads its metadata records to give an updated title, falling back
 * to the model's own title.
 */
package com.amazon.epub.reader.toolbar;

import com.ebook.reader.core.layout.BookModel;
import com.ebook.reader.core.layout.Metadata.MetadataRecord;

public class MobiBookInfo {

	protected BookModel book = null;

	public MobiBookInfo(BookModel book) {
		if (book == null) {
			throw new RuntimeException("Mobibook.constructor: argument cannot be null!");
		}
		this.book = book;
	}
	
	/**
	 * Linear scan that returns the value of the first record with the given id, or null when there
	 * are no records or none match.
	 */
	private String findStringRecord(int searchId) {
		MetadataRecord[] records = book.getRecords();
	
		if (records == null) {
			return null;
		}
		
		for (int i = 0; i < records.length; i++) {
			MetadataRecord rec = records[i];
			if (rec.getId() == searchId) {
					return rec.getValue();
			}
		}
		return null;
	}
	
	/**
	 * This method returns the updated title, if it exists, for a book.
	 */
	public String getUpdatedTitle()
	{
		String updatedTitle = findStringRecord(503);  // record 503 carries the updated title
	
		if (updatedTitle != null)
		{
			// An empty record value still takes precedence over the book title, shown as fixed
			// placeholder text.
			if ("".equals(updatedTitle))
			{
				updatedTitle = "Server inserted empty string as updatedTitle";
			}
			return updatedTitle;
		}
	
		return book.getTitle();
	}	
}
