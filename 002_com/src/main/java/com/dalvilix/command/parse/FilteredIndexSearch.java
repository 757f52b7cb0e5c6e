/*
 * Index search plus filter and sort strings; the query becomes the parent's key and the field
 * becomes the parent's value.
 */
package com.dalvilix.command.parse;

public class FilteredIndexSearch extends IndexSearch {

	private String filter = null;
	private String sort = null;

	FilteredIndexSearch(String query, String filter, String field, String sort) {
		super(query, field);
		this.filter = filter;
		this.sort = sort;
	}

	@Override
	String getType() {
		return "filtered_index_search";
	}

	public String getFilter() {
		return filter;
	}

	public String getSort() {
		return sort;
	}
}
