/*
 * Shows a model's trims as a list popup, with a name row and eleven spec rows per trim. The
 * constructor looks up the model of the first trim for an analytics event, then builds a ListView
 * with padding spacers at the top and bottom and sets itself as its adapter. For each position,
 * getView builds or reuses one of three row layouts, and setText then fills it from the trim whose
 * index is the position's section. The basket button on each name row adds the trim to the
 * comparison basket or removes it. It updates the trim, the database and the UIManager count, then
 * shows a dialog.
 */
package com.solrevik.carz.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ModelObject;
import com.solrevik.carz.data.TrimObject;
import com.solrevik.carz.ui.IndexPath;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;

/**
 * Adapter for its own ListView: one block of 12 rows per trim, with the header row first. It keeps
 * no observers, so dataSource is treated as fixed once set.
 */
public class ModelTrims extends PopupView implements ListAdapter
{
	private ModelObject model;
	private ListView table;
	private ArrayList<TrimObject> dataSource;
	
	/**
	 * Row indices within one trim's block of 12. Row 0 is the name row, and these constants name
	 * rows 1 to 11 in setText and getView.
	 */
	private static final int Engine = 1;
	private static final int Transmissions = 2;
	private static final int Doors = 3;
	private static final int Seats = 4;
	private static final int Driveline = 5;
	private static final int Horsepower = 6;
	private static final int Torque = 7;
	private static final int ZeroToSixty = 8;
	private static final int TopSpeed = 9;
	private static final int Fuel = 10;
	private static final int MSRP = 11;
	
	/**
	 * Child ids within one row, used by setText to find a row's views again. Every row reuses the
	 * same ids, which works because findViewById searches only inside the given row.
	 */
	private static final int MainTextId = 1;
	private static final int DetailedTextId = 2;
	private static final int BasketButtonId = 3;
	
	public ModelTrims(Context context, ArrayList<TrimObject> trims)
	{
		super(context);
		setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		dataSource = trims;
		
		// For example, one trim gives "1 Trim" and three give "3 Trims".
		setTitleText(dataSource.size() +" Trim" + ((dataSource.size() > 1) ? "s" : ""));
		
		// This white is the popup's own background. The list itself gets the grey below.
		setBackgroundColor(Color.WHITE);
		
		// With no trims, model stays null and no analytics event is sent.
		if(trims.size() > 0)
		{
			// The event is attributed to the model of the first trim only.
			model = DatabaseManager.getInstance().getModel(trims.get(0).ModelId);
			
    		GoogleAnalyticsTracker.getInstance().trackEvent("Trims Screen", model.ManufactureName + " " + model.Name, null, -1);
		}
		
		table = new ListView(context);
		table.setBackgroundColor(Color.argb(255, 186, 192, 194));
		table.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		table.setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
		table.setDividerHeight(1);
		
		// Spacer of FrameUtils.Padding height above the first row, in the divider grey. Header
		// dividers are turned off, so no line separates it from the first row.
		View emptyHeader = new View(context);
		emptyHeader.setLayoutParams(new AbsListView.LayoutParams(
			LayoutParams.MATCH_PARENT, 
			FrameUtils.Padding));
		emptyHeader.setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		table.addHeaderView(emptyHeader);
		table.setHeaderDividersEnabled(false);
		
		View tmpFooter = new View(context);
		tmpFooter.setLayoutParams(new AbsListView.LayoutParams(
			LayoutParams.MATCH_PARENT, 
			FrameUtils.Padding));			
		tmpFooter.setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		table.addFooterView(tmpFooter);
		table.setFooterDividersEnabled(false);
		
		// The header and footer are added before the adapter is set, because older Android
		// versions reject addHeaderView after setAdapter.
		table.setAdapter(this);
		
		addView(table);
	}
	
	@Override
	public boolean areAllItemsEnabled() 
	{
		// No row can be selected or clicked as a whole. The basket button on a name row still
		// takes its own clicks.
		return false;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		return false;
	}

	@Override
	public int getCount() 
	{
		// Each trim has a header row followed by rows 1 to 11. Zero trims give zero rows.
		return dataSource.size() * 12;
	}

	@Override
	public Object getItem(int position) 
	{
		// No item objects are exposed. setText reads the trim from dataSource by section instead.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, which is why hasStableIds returns false.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		// Type 0 is the header row with the basket button, type 1 is the MSRP row (row 11), and
		// type 2 is every other detail row. A recycled view only comes back for the same type, and
		// getView builds children only for new views. This mapping must therefore match the switch
		// in getView and getViewTypeCount.
		IndexPath path = getPath(position);
		
		switch (path.row) 
		{
			case 0:
			{
				return 0;
			}
			case MSRP:
			{
				return 1;
			}
		}
		return 2;
	}
	
	// Each trim occupies 12 list rows: a header row followed by its detail rows.
	private IndexPath getPath(int pos) 
	{
		// For example, pos 28 gives section 2 (28/12 = 2.33, floored) and row 28 - 24 = 4, which
		// is the Seats row of the third trim.
		int section = (int)Math.floor(pos/(12.0f));
		return new IndexPath(section, pos - section * 12);
	}

	@Override
	public int getViewTypeCount() 
	{
		// Must equal the number of distinct values returned by getItemViewType.
		return 3;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		RelativeLayout resultView;
		IndexPath path = getPath(position);
		
		// A recycled view comes from this method with the same view type, so the cast holds and
		// its children already exist. Only the texts and button state are refreshed below.
		if(convertView != null)
		{
			resultView = (RelativeLayout)convertView;
		}
		else
		{
			resultView = new RelativeLayout(getContext());
			// Each row is 33dp high, converted to pixels.
			resultView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				FrameUtils.transaleDipToPixels(33)));
			resultView.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
			resultView.setBackgroundColor(Color.argb(255, 186, 192, 194));
			
			// The label fills the whole row. The detail text is added after it and aligned right,
			// so it draws over the label's right end.
			TextView label = new TextView(getContext());
			label.setSingleLine();
			label.setBackgroundColor(Color.WHITE);
			label.setPadding(FrameUtils.Padding,0,0,0);
			label.setLayoutParams(new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(17);
			label.setId(MainTextId);
			
			resultView.addView(label);
			
			// The detail text is created for every row but attached only to MSRP and detail rows.
			// Name rows never hold it, and setText does not look it up for row 0.
			TextView text = new TextView(getContext());
			text.setPadding(0,0,FrameUtils.Padding,0);
			text.setLayoutParams(new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.MATCH_PARENT));
			((RelativeLayout.LayoutParams)text.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextSize(17);	
			text.setId(DetailedTextId);
		
			// This choice of layout must match getItemViewType, since a recycled view keeps the
			// children built here.
			switch(path.row)
			{
				case MSRP:
				
					label.setTextColor(Color.BLACK);
					label.setBackgroundColor(Color.argb(255, 238, 238, 238));
					
					resultView.addView(text);
					text.setTextColor(0xff5a84a7);
					
					text.getPaint().setFakeBoldText(true);
					
					break;
					
				case 0:
					
					label.setTextColor(Color.WHITE);
					label.setBackgroundResource(R.drawable.tab_quick);
					label.getPaint().setFakeBoldText(true);
					
					// The basket button sits at the right edge, vertically centred over the label.
					MaskedButton button = new MaskedButton(getContext());
					button.setLayoutParams(new RelativeLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT));
					((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
					button.setId(BasketButtonId);
					
					button.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{	
							// The trim is read from the tag that setText refreshes on every bind.
							// This keeps a recycled button acting on the trim it currently shows,
							// not the one it was created for.
							TrimObject trim = (TrimObject) v.getTag();
							String message; 
							
							// Each click flips the state. It updates the in-memory flag, the
							// stored basket and the icon, and changes the global count by 1 or -1,
							// before the dialog reports the change.
							if(trim.isInBasket())
							{
								trim.setTrimInBasket(false);
								DatabaseManager.getInstance().removeTrimFromBasket(trim.Id);
								v.setBackgroundResource(R.drawable.compare_add);
								UIManager.getInstance().addToTrimsCount(-1);
								message = "Trim removed from comparison";
							}
							else
							{
								trim.setTrimInBasket(true);
								DatabaseManager.getInstance().addTrimToBasket(trim.Id);
								v.setBackgroundResource(R.drawable.compare_remove);
								UIManager.getInstance().addToTrimsCount(1);
								message = "Trim added to comparison";
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(message)
				    			   .setTitle("CarBuzz")
				    			   .setPositiveButton("OK", null)
				    			   .show();	
						}
					});
					
					resultView.addView(button);
				
					break;
				
				// Rows 1 to 10 get black text on white.
				default:
					
					label.setTextColor(Color.BLACK);
					text.setTextColor(Color.BLACK);
					resultView.addView(text);
			}
		}

		// Runs for both new and recycled views, so every bind rewrites all visible content.
		setText(resultView, path);
		
		return resultView;
	}
	
	private void setText(View view, IndexPath indexPath)
	{
		// The section from getPath selects the trim. For example, position 30 maps to
		// dataSource.get(2), row 6.
		TrimObject trim = dataSource.get(indexPath.section);
		
		TextView label = (TextView)view.findViewById(MainTextId);
		
		// Row 0 is the name row, which has the basket button and no detail text.
		if(indexPath.row != 0)
		{
			TextView text = (TextView)view.findViewById(DetailedTextId);
			
			switch(indexPath.row)
			{
				case Engine:
				
					label.setText("Engine");
					text.setText(trim.Engine + " " + trim.EngineType.toString());
					break;
				
				case Transmissions:
					
					label.setText("Transmissions");
					switch (trim.Transmission) 
					{
						case Unknown:
						{
							text.setText("N/A");
							break;
						}
						case Manual:
						{
							// The count is cast to int for display. For example, a count of 6
							// gives "Manual (6-speed)".
							text.setText("Manual (" +(int)trim.TransmissionsCount+ "-speed)");
							break;
						}
						case Automatic:
						{
							text.setText("Automatic (" +(int)trim.TransmissionsCount+ "-speed)");
							break;
						}
						case DualClutch:
						{
							text.setText("Dual-Clutch (" +(int)trim.TransmissionsCount+ "-speed)");
							break;
						}
						case CVT: 
						{
							text.setText("CVT");
							break;
						}
					}
					
					break;
				
				case Doors:
					
					label.setText("Doors");
					// Zero or a negative count shows "N/A", and the Seats row does the same.
					text.setText(trim.Doors > 0 ? String.valueOf(trim.Doors) : "N/A"); 

					break;
				
				case Seats:
					
					label.setText("Seats");
					text.setText(trim.Seats > 0 ? String.valueOf(trim.Seats) : "N/A");
					
					break;
					
				case Driveline:
				
					label.setText("Driveline");
					switch(trim.Driveline)
					{
						case Unknwon:
							
							text.setText("N/A");
							break;
						
						case FWD:
						
							text.setText("FWD");
							break;
							
						case AWD:
						
							text.setText("AWD");
							break;
							
						case RWD:
						
							text.setText("RWD");
							break;
							
						case FourAW:
						
							text.setText("4AW");
							break;
					}
					
					break;
					
				case Horsepower:
				
					label.setText("Horsepower");
					// For example, 300 hp at 6000 rpm gives "300/6000 rpm". A value of zero or
					// less shows "N/A".
					text.setText((trim.HorsePower > 0) ? (trim.HorsePower+"/"+ trim.HorsePowerRPM + " rpm") : "N/A");
					break;
					
				case Torque:
				
					label.setText("Torque");
					text.setText((trim.Torque > 0) ? (trim.Torque+"/"+ trim.TorqueRPM + " rpm") : "N/A");
					break;
					
				case ZeroToSixty:
				
					label.setText("0-60");
					text.setText((trim.To60 > 0) ? (trim.To60 + " sec") : "N/A");
					break;
					
				case TopSpeed:
					
					label.setText("Top Speed");
					text.setText(trim.TopSpeed > 0 ? (trim.TopSpeed + " mph") : "N/A");
					break;
					
				case Fuel:
					
					// A positive Range turns this row into a range row in miles. Otherwise it
					// shows city and highway mpg, for example 20 and 28 giving "20/28 mpg". Only
					// FuelCity decides between that and "N/A".
					if(trim.Range > 0)
					{
						label.setText("Range");
						text.setText(trim.Range + " Miles");
					}
					else
					{
						label.setText("Fuel Economy City/Hwy");
						text.setText((trim.FuelCity > 0) ? (trim.FuelCity+"/"+ trim.FuelHwy + " mpg") : "N/A");
					}
					break;
					
				case MSRP:
					
					label.setText("MSRP");
					text.setText(trim.getPrice());
					break;
			}
		}
		else
		{
			label.setText(trim.Name);
			
			// The button's icon follows the trim's basket state, so a recycled row shows the right
			// state.
			Button basket = (Button)view.findViewById(BasketButtonId);
			
			if(trim.isInBasket())
			{
				basket.setBackgroundResource(R.drawable.compare_remove);
			}
			else
			{
				basket.setBackgroundResource(R.drawable.compare_add);
			}
			
			// The click listener reads this tag to know which trim to toggle.
			basket.setTag(trim);
		}
	}

	@Override
	public boolean isEmpty() 
	{
		// Returns false even when there are no trims.
		return false;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
	}
}
