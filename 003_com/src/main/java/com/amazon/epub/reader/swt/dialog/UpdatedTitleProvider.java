package com.amazon.epub.reader.swt.dialog;

import com.amazon.dalvilix.common.reader.BookInfo;
import com.dalvilix.format.mobi.header.exth.record.Record;

/**
 * Provides the updated title retrieved from the records in the mobi book.
 */

public class UpdatedTitleProvider {
	/**
	 * Set once by the constructor and never null afterwards, so the null check in getUpdatedTitle
	 * never fires for instances built here.
	 */
	private BookInfo book = null;

	/**
	 * @param b
	 *            the BookInfo for which updated title is required.
	 */
	public UpdatedTitleProvider(final BookInfo b) {
		// A null book is rejected up front so that later lookups can dereference it without
		// checks.
		if (b == null) {
			throw new RuntimeException(
			"Mobibook.constructor: argument cannot be null!");
		}

		book = b;
	}

	/**
	 * Searches the records from the mobi book and find out
	 * the record with the passed id and returns the value of the record.
	 * @param id
	 *            record to be searched.
	 * @return the value of the record searched
	 */
	private String findRecordValue(final int id) {
		Record[] records = book.getChapters();
		// A book with no records gives null, which the caller treats like a missing record and
		// answers with the description.
		if (null == records) {
			return null;
		}

		for (int i = 0; i < records.length; i++) {
			Record record = records[i];

			// Only the first record with a matching id counts; later duplicates are ignored.
			if (record.getId() == id) {
				return record.getValue();
			}
		}

		return null;
	}

	/**
	 * @return the updatedTitle found in the unique records else return the
	 *         fullname from exth records.
	 */
	public String getUpdatedTitle() {
		if (book == null) {
			return "";
		}

		// 503 is the id of the updated title record
		String updatedTitle = findRecordValue(503);

		if (updatedTitle != null) {
			// An empty value is kept apart from a missing record: it yields a fixed marker text
			// instead of falling back to the description.
			if ("".equals(updatedTitle)) {
				updatedTitle = "Server inserted empty string as updatedTitle";
			}

			return updatedTitle;
		} else {
			// Reached both when no record has id 503 and when the book has no records at all.
			return book.getDescription();
		}
	}

}
