/*
 * Base record for all data classes, holding Id, Name and a Type code. Each subclass shown passes
 * its own code from the six constants to the constructor.
 */
package com.solrevik.carz.data;

public class DataObject {
	public static final int Manufacture = 1;
	public static final int Model = 2;
	public static final int Article = 3;
	public static final int Keyword = 4;
	public static final int Comment = 5;
	public static final int Trim = 6;
	public int Id;
	public String Name;
	public int Type;
	
	public DataObject(int type) {
		Type = type;
	}
}
