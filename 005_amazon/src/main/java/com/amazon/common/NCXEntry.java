/*
 * Value holder returned in IReader.getNCXEntries lists: a label, the integer position it points to
 * and its nesting level, all set only in the constructor.
 */
package com.amazon.common;

/*
 * NCXEntry class
 */
public class NCXEntry {

	private String label;

	private int position;

	private int level;

	public NCXEntry(int position, String label, int level) {
		this.position = position;
		this.label = label;
		this.level = level;
	}

	public int getPosition() {
		return position;
	}

	public String getLabel() {
		return label;
	}

	public int getLevel() {
		return level;
	}
}
