/*
 * Mutable row/column pair that starts at row 1, column 0; reset returns it to that start, and copy
 * gives a separate instance.
 */
package com.dalvilix.dictionary.index;

public class Position {
	public int	row		= 1;
	public int	column	= 0;

	public final void reset() {
		this.row= 1;
		this.column= 0;
	}

	public Position copy() {
		Position p= new Position();
		p.row= this.row;
		p.column= this.column;
		return p;
	}
	
	public final void set(int r, int c) {
		row = r;
		column = c;
	}
	
	public final void assign( Position p ){
        row = p.row ;
        column = p.column ;		
	}

	
	/**
	 * Compares field values, whereas == would only match the same instance.
	 */
	public boolean equalTo( Position p ){
		return column == p.column && row ==p.row;
	}
}
