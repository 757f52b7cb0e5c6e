package com.amazon.epub.reader.navigation;

import java.util.LinkedList;
import java.util.List;

/**
 * Models the navigation history of a book.
 *
 */
public class History {

	final int capacity;
	final List<Locatable> entries;
	
	/**
	 * Constructor with default history capacity.
	 */
	public History() {
		this(20);
	}
	
	/**
	 * Constructor with specified history capacity.
	 * @param capacity The capacity of the history to maintain.
	 */
	public History(int capacity) {
		this.capacity = capacity;
		entries = new LinkedList<Locatable>();
	}
	
	/**
	 * Removes the most recent locatable and returns it.
	 * @return The most recent locatable, or null if the history is empty.
	 */
	public Locatable pop() {
		if (entries.isEmpty()) {
			return null;
		}
		// The newest entry is kept at the tail, so removing the last index gives last-in,
		// first-out order.
		return entries.remove(entries.size() - 1);
	}
	
	/**
	 * Push a locatable onto this History.
	 * @param position A locatable to push in the history
	 * @return true iff the history was actually modified as the result of
	 * this operation (the same position twice in a row won't modify the history).
	 */
	public boolean push(Locatable position) {
		// An empty history takes any position, including null, without the duplicate check.
		if (entries.isEmpty()) {
			entries.add(position);
			return true;
		}
		
		// Only the top entry is checked, so a position may still appear twice if another entry
		// lies between.
		Locatable top = entries.get(entries.size() - 1);
		if (top.equals(position)) {
			return false; /* Ignore push if the position equals the last entry */
		}
		
		// When full, the oldest entry at the head is dropped; with a capacity of 20, the 21st
		// distinct push evicts the first.
		if (entries.size() == capacity) {
			entries.remove(0);
		}
		entries.add(position);
		return true;
	}
	
	/**
	 * Returns true iff this history has at least one entry.
	 * @return True if this history has at least one entry.
	 */
	public boolean hasEntries() {
		return !entries.isEmpty();
	}
}
