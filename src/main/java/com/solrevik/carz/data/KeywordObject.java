/*
 * Keyword record tagged with the Keyword type code, adding Possition.
 */
package com.solrevik.carz.data;

public class KeywordObject extends DataObject {
	public int Possition;
	
	public KeywordObject() {
		super(DataObject.Keyword);
	}
}
