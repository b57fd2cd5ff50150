/*
 * A section and row pair; the two-argument constructor takes the section first, and equality
 * compares both fields.
 */
package com.solrevik.carz.ui;

public class IndexPath {
	public int row;
	public int section;
	
	public IndexPath() {
		row = 0;
		section = 0;
	}
	
	public IndexPath(int section, int row) {
		this.row = row;
		this.section = section;
	}
	
	/**
	 * Returns a separate instance, since the fields are public and mutable.
	 */
	public IndexPath copy() {
		return new IndexPath(section, row);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof IndexPath) {
			IndexPath ip = (IndexPath)o;
			return ip.row == row && ip.section == section;
		} else
			return false;
	}
}
