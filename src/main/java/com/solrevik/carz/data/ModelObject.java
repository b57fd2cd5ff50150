/*
 * Car model record tagged with the Model type code, with its manufacturer, images and flags.
 */
package com.solrevik.carz.data;

public class ModelObject extends DataObject {
	public String Description;
	public long Date;
	public int Year;
	public int SmallImage;
	public String MainImages;
	public String AllImages;
	public int ClassId;
	public boolean Active;
	public boolean Upcoming;
	public int ManufactureId;
	public boolean EstimatedPrice;
	public String ManufactureName;
	private int _price;
	
	public ModelObject() {
		super(DataObject.Model);
	}
	
	public void setPrice(int price)
	{
		_price = price;
	}
	
	/**
	 * Plain decimal text with no currency or grouping, e.g. 25000 gives "25000"; an unset price
	 * gives "0".
	 */
	public String getPrice()
    {
		return String.valueOf(_price);
    }
}
