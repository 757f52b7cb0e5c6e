package com.amazon.dalvilix.common.reader.structs;

import com.amazon.dalvilix.common.book.html.Mobi8Book;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.dalvilix.ebook.mobi.reader.pdb.Mobi7Book;

/**
 * Wrapper class which contains the following details
 * file format MOBI8/MOBI7/TOPAZ
 * MOBI7 book object which holds the Metadata 
 * MOBI8 book object which holds the Metadata
 */
public class BookSource {
	/**
	 * Format follows whichever setter ran last. The other book field keeps any earlier value, so
	 * read the book that matches getFormat().
	 */
	private BookFormat format;
	private Mobi7Book mobi7Book;
	private Mobi8Book mobi8Book;

	/**
	 * Until a setter is called, getFormat() returns null.
	 */
	public BookSource() {
		this.format = null;
		this.mobi7Book = null;
		this.mobi8Book = null;
	}

	public void setMobi7Book(Mobi7Book book) {
		this.format = BookFormat.MOBI_7;
		this.mobi7Book = book;
	}

	public void setMobi8Book(Mobi8Book book) {
		this.format = BookFormat.MOBI_8;
		this.mobi8Book = book;
	}

	public BookFormat getFormat() {
		return this.format;
	}

	public Mobi7Book getMobi7Book() {
		return this.mobi7Book;
	}

	public Mobi8Book getMobi8Book() {
		return this.mobi8Book;
	}
}
