/*
 * Holds its own copy of a Position, so later caller changes don't alter it, plus an offset.
 */
package com.dalvilix.dictionary.index;

public class Anchor {
	public Position			position;
	public int				offset;
	public Anchor(Position pos, int off) {
		this.position = pos.copy();
		offset = off;
	}
}
