/*
 * Trim record tagged with the Trim type code, holding specifications and a price. It also caches
 * whether the trim is in the comparison basket. The first isInBasket call asks DatabaseManager and
 * stores the answer. Later calls return the cached state, which setTrimInBasket can overwrite
 * without touching the database.
 */
package com.solrevik.carz.data;

import com.solrevik.carz.utils.DatabaseManager;

public class TrimObject extends DataObject {
	/**
	 * Three-state cache values: NotSet means the database has not been asked yet.
	 */
	public static final int NotSet = 1;
	public static final int NotSelected = 2;
	public static final int Selected = 3;
	
	public enum TransmissionType
	{
		Unknown,
		Manual,
		Automatic,
		DualClutch,
		CVT,				
	}

	public enum EngineTypes 
	{
		Unknown,
		Gasoline,
		Diesel,
		Hybrid,
		Electric,
		NG,
		Hydrogen,
	}
	
	public enum DrivelineTypes
	{
		Unknwon,
		FWD,
		AWD,
		RWD,
		FourAW,
	}
	
	public int _price;
	
    public int ModelId;
    
    public byte TransmissionsCount;
    
    public TransmissionType Transmission;
    public byte BodyStyle;
    public byte Doors;
    public byte Seats;    
    public byte FuelHwy;
    public byte FuelCity;
    public EngineTypes EngineType;
    public String Engine;
    public DrivelineTypes Driveline;
    
    public int HorsePower;	
	public int HorsePowerRPM;	
	public int Torque;
	public int TorqueRPM;
	public int Range;
	public int TopSpeed;
	public float To60;

	private int _comparisionState = NotSet;
   	
	public TrimObject() {
		super(DataObject.Trim);
	}
	
	public String getPrice()
    {
    	// Formats with default-locale grouping, e.g. 25000 gives "$25,000"; zero or negative gives
    	// "N/A".
    	return _price > 0 ? "$"+String.format("%,d", _price) : "N/A";
    }
	
	public boolean isInBasket()
	{
		// Only the first call hits the database; after that the cached Selected or NotSelected is
		// reused.
		if (_comparisionState == NotSet)
		{
			if (DatabaseManager.getInstance().isTrimInBasket(Id))
			{
				_comparisionState = Selected;
			}
			else
			{
				_comparisionState = NotSelected;
			}
		}
		
		return _comparisionState == Selected;
	}
	
	public void setTrimInBasket(boolean inBasket)
	{
		// Updates only the cached state, so the database must be changed separately to stay in
		// step.
		if (inBasket)
			_comparisionState = Selected;
		else
			_comparisionState = NotSelected;
	}
}
