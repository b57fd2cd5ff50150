/*
 * Manufacturer record tagged with the Manufacture type code; toString returns Name, so string
 * conversion shows the name.
 */
package com.solrevik.carz.data;

public class ManufactureObject extends DataObject {
	public String Description;
	public int ImageId;
	public boolean Active;
	
	public ManufactureObject() {
		super(DataObject.Manufacture);
	}
	
	@Override
	public String toString() {
		return Name;
	}
}
