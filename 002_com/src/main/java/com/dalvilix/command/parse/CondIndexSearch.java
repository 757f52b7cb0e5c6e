/*
 * Filtered search that carries a condition, with sort always "". Its own type string makes
 * isFilteredIndexSearch false despite the subclassing.
 */
package com.dalvilix.command.parse;

public class CondIndexSearch extends FilteredIndexSearch {

	private String condition = null;

	CondIndexSearch(String query, String filter, String cond, String field) {
		super(query, filter, field, "");
		condition = cond;
	}

	@Override
	String getType() {
		return "cond_index_search";
	}

	public String getCondition() {
		return condition;
	}
}
