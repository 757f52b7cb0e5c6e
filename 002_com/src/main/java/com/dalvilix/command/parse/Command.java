package com.dalvilix.command.parse;

/* 
 * Base type of the commands recognized by CommandParser.
 * The concrete kind is told by the string returned from getType().
 */

public abstract class Command {

	/**
	 * It must return one of the fixed names checked below; the is... tests depend on exact string
	 * equality.
	 */
	abstract String getType();

	
	public boolean isIndexSearch() {
		return getType().equals("index_search");
	}

	public boolean isFilteredIndexSearch() {
		return getType().equals("filtered_index_search");		
	}

	public boolean isCondIndexSearch() {
		return getType().equals("cond_index_search");		
	}

	public boolean isDial() {
		return getType().equals("dial");		
	}

	public boolean isHistoryBack() {
		return getType().equals("history.back");		
	}
	
	
}
