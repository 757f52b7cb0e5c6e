/*
 * Command holding a key and a value string, taken from the call's first two arguments; subclasses
 * reuse both.
 */
package com.dalvilix.command.parse;

public class IndexSearch extends Command {

	private String key = null;
	private String value = null;

	
	IndexSearch(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	String getType() {
		return "index_search";
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}


}
