/*
 * Shows the trims held in the comparison basket as a popup list, with each trim taking a block of
 * rows: a name header with a basket button, a preview of its model, and spec rows. The constructor
 * builds each model preview once and stores it by trim id. It then gives the list an adapter that
 * maps flat list positions to a trim and a row through getPath. getView returns the stored preview
 * for the model row, and for the other rows it builds or recycles RelativeLayout rows that setText
 * fills from the trim. The basket button removes a trim from the shared dataSource list, the
 * stored basket and the trims count, then refreshes the list.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import java.util.Hashtable;

public class TrimsBasket extends PopupView
{	
	private static final int Engine = 0;
	private static final int Transmissions = 1;
	private static final int Doors = 2;
	private static final int Seats = 3;
	private static final int Driveline = 4;
	private static final int Horsepower = 5;
	private static final int Torque = 6;
	private static final int ZeroToSixty = 7;
	private static final int TopSpeed = 8;
	private static final int Fuel = 9;
	private static final int MSRP = 10;

	/**
	 * Same list object the caller passed in, not a copy, so removals made by the basket button
	 * also shrink the caller's list; the adapter reads its size and sections from it.
	 */
	private ArrayList<TrimObject> dataSource;
	/**
	 * Model previews keyed by trim Id, built once so getView can return the same view for a trim's
	 * model row instead of rebuilding it; a repeated Id keeps only the later container.
	 */
	private Hashtable<Integer, FrameLayout> models;
	private ListView table;

	public TrimsBasket(final Context context, final ArrayList<TrimObject> trims)
	{
		super(context);

		dataSource = trims;
		
		// One trim gives "1 Trim" and three give "3 Trims"; only a size above 1 adds the s.
		setTitleText(dataSource.size() + " Trim" + (dataSource.size() > 1 ? "s" : ""));
		
		setBackgroundColor(Color.WHITE);
		GoogleAnalyticsTracker.getInstance().trackEvent("Trims Basket", "Trims Basket", null, -1);
		
		models = new Hashtable<Integer, FrameLayout>();
		
		for(final TrimObject trim : trims)
		{
			FrameLayout container = new FrameLayout(context);
			// Fixed 100 dip height for the preview row, separate from the 33 dip spec rows built
			// in getView.
			container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(100)));
			container.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
			container.setBackgroundColor(Color.argb(255, 186, 192, 194));
			
			// The preview shows the trim's parent model, found by ModelId, and tapping it opens
			// that model.
			final ModelObject model = DatabaseManager.getInstance().getModel(trim.ModelId);
			
			final ModelListObject listObject = new ModelListObject(context, model, 9);
			listObject.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			listObject.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) {

						UIManager.getInstance().switchToModelView(model, false);
					}
				}
			);
			
			container.addView(listObject);
			
			models.put(trim.Id, container);
		}
		
		table = new ListView(context);
		table.setBackgroundColor(Color.argb(255, 186, 192, 194));
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		table.setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
		table.setDividerHeight(1);
		
		// Spacer rows of Padding height sit above and below the trims, with their dividers turned
		// off, so the grey margin at the top and bottom matches the side padding.
		View emptyHeader = new View(context);
		emptyHeader.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, FrameUtils.Padding));
		emptyHeader.setBackgroundColor(Color.argb(255, 186, 192, 194));
		table.addHeaderView(emptyHeader);
		table.setHeaderDividersEnabled(false);

		View emptyFooter = new View(context);
		emptyFooter.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, FrameUtils.Padding));
		emptyFooter.setBackgroundColor(Color.argb(255, 186, 192, 194));
		table.addFooterView(emptyFooter);
		table.setFooterDividersEnabled(false);
		
		table.setAdapter(new MyListAdapter());

		addView(table);
	}
	
	private class MyListAdapter extends BaseAdapter
	{
	    /**
	     * Every row reports disabled, so the list never selects or highlights a row, while the
	     * basket button and model preview still take clicks through their own listeners.
	     */
	    public boolean areAllItemsEnabled()
	    {
	    	return false;
	    }
	    
	    public boolean isEnabled(int position)
	    {
	    	return false;
	    }

	    public int getCount()
	    {
			// Twelve positions per trim, which must match the divisor in getPath; two trims give
			// 24 positions.
			return (dataSource.size() * 12);
	    }

	    public Object getItem(int position)
	    {
			return null;
	    }

	    public long getItemId(int position)
	    {
	    	return(0);
	    }

	    public boolean hasStableIds()
	    {
	        return true;
	    }
	    
	    public int getItemViewType(int position)
	    {
			// Row 0 (name) is type 0, row 1 (preview) type 3, row 11 (MSRP) type 1 and rows 2 to
			// 10 type 2, so ListView only hands a recycled view back to a row built the same way;
			// position 23 is section 1, row 11, type 1.
			IndexPath indexPath = getPath(position);
			
			switch(indexPath.row)
			{
				case 0:
					return(0);

				case 1:
					return(3);

				case 11:
					return(1);

				default:
					return(2);
			}
	    }
	    
	    public int getViewTypeCount()
	    {
	    	// Must cover the four distinct values returned by getItemViewType.
	    	return(4);
	    }

	    public boolean isEmpty()
	    {
	    	return(false);
	    }

	    /**
	     * Ids given to the child views so setText can find them with findViewById on both new and
	     * recycled rows.
	     */
	    private static final int DetailedTextId = 2;
		private static final int MainTextId = 1;
		private static final int BasketButtonId = 3;

		public View getView(int position, View convertView, ViewGroup parent)
	    {
			IndexPath indexPath = getPath(position);

			if(indexPath.row == 1)
			{
				// The preview container is returned as is and never reaches the RelativeLayout
				// cast below; because it has its own view type, it is never passed back as
				// convertView for the other rows.
				FrameLayout container = models.get(dataSource.get(indexPath.section).Id);
				
				return(container);
			}
			else if(indexPath.row > 1)
			{
				// Skip the model row so spec rows start right after the name row
				indexPath.row--;
			}
			
			RelativeLayout rowView;
			
			if(convertView != null)
			{
				// A recycled row already has the children its view type needs, so only the text is
				// refreshed through setText.
				rowView = (RelativeLayout)convertView;
			}
			else
			{
				rowView = new RelativeLayout(getContext());
				rowView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(33)));
				rowView.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
				rowView.setBackgroundColor(Color.argb(255, 186, 192, 194));
				
				TextView text = new TextView(getContext());
				{
					text.setSingleLine();
					text.setBackgroundColor(Color.WHITE);
					text.setPadding(FrameUtils.Padding, 0, 0, 0);
					text.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
					text.setGravity(Gravity.CENTER_VERTICAL);
					text.setTextSize(17);
					text.setId(MainTextId);
					
					rowView.addView(text);
				}
				
				TextView details = new TextView(getContext());
				{
					details.setPadding(0, 0, FrameUtils.Padding, 0);
					details.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT));
					((RelativeLayout.LayoutParams)details.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					details.setGravity(Gravity.CENTER_VERTICAL);
					details.setTextSize(17);
					details.setId(DetailedTextId);
					
				}

				// After the shift above, row 0 is the name row and rows 1 to 10 are spec rows; row
				// 10, MSRP, gets a light grey label and a bold coloured value.
				switch(indexPath.row)
				{
					case 0:
					{
						text.setTextColor(Color.WHITE);
						text.setBackgroundResource(R.drawable.tab_quick);
						text.getPaint().setFakeBoldText(true);

						MaskedButton basket = new MaskedButton(getContext());
						basket.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						((RelativeLayout.LayoutParams)basket.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						((RelativeLayout.LayoutParams)basket.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
						basket.setId(BasketButtonId);
						basket.setOnClickListener(
							new View.OnClickListener()
							{
								public void onClick(View v)
								{
									// The tag is the trim that setText last bound to this button,
									// so a recycled row removes the trim it currently shows.
									TrimObject obj = (TrimObject)v.getTag();

									dataSource.remove(obj);
									DatabaseManager.getInstance().removeTrimFromBasket(obj.Id);
									UIManager.getInstance().addToTrimsCount(-1);

									// The count drops by 12, so later trims move up one block,
									// while the removed trim's preview stays in models.
									notifyDataSetChanged();
									table.invalidateViews();
								}
							}
						);
						
						rowView.addView(basket);
						
						break;
					}
					
					case 10:
					{
						text.setTextColor(Color.BLACK);
						text.setBackgroundColor(Color.argb(255, 238, 238, 238));
						
						rowView.addView(details);
						
						details.setTextColor(Color.argb(255, 90, 132, 167));
						details.getPaint().setFakeBoldText(true);
						
						break;
					}
					
					default:
					{
						text.setTextColor(Color.BLACK);

						details.setTextColor(Color.BLACK);
						
						rowView.addView(details);
					}
				}
			}

			// Runs for new and recycled rows alike, so every row shows current data for its
			// position.
			setText(rowView, indexPath);
			
			return(rowView);
	    }
	    
	    private void setText(View view, IndexPath indexPath)
	    {
	    	// The section picks the trim and the shifted row picks which field is shown.
	    	TrimObject obj = dataSource.get(indexPath.section);

			TextView label = (TextView)view.findViewById(MainTextId);

			if(indexPath.row != 0)
			{
				TextView text = (TextView)view.findViewById(DetailedTextId);

				switch(indexPath.row)
				{
					case 0:
					{
						label.setText("Engine");
						text.setText(obj.Engine + " " + obj.EngineType.toString());
						
						break;
					}
					
					case 1:
					{
						label.setText("Transmissions");
						
						switch(obj.Transmission)
						{
							case Unknown:
							{
								text.setText("N/A");
								
								break;
							}
								
							case Manual:
							{
								// The (int) cast drops any fraction from the speed count, and CVT
								// shows no count at all.
								text.setText("Manual (" + (int)obj.TransmissionsCount + "-speed)");
								
								break;
							}
								
							case Automatic:
							{
								text.setText("Automatic (" + (int)obj.TransmissionsCount + "-speed)");
								
								break;
							}
								
							case DualClutch:
							{
								text.setText("Dual-Clutch (" + (int)obj.TransmissionsCount + "-speed)");
								
								break;
							}
								
							case CVT:
							{
								text.setText("CVT");
								
								break;
							}
						}
						
						break;
					}
					
					case 2:
					{
						label.setText("Doors");
						// A value of zero or less counts as missing and shows N/A, as in the rows
						// that follow.
						text.setText(obj.Doors > 0 ? String.valueOf(obj.Doors) : "N/A");
						
						break;
					}
					
					case 3:
					{
						label.setText("Seats");
						text.setText(obj.Seats > 0 ? String.valueOf(obj.Seats) : "N/A");
						
						break;
					}
					
					case 4:
					{
						label.setText("Driveline");
						
						switch(obj.Driveline)
						{
							case Unknwon:
							{
								text.setText("N/A");
								
								break;
							}
								
							case FWD:
							{
								text.setText("FWD");
								
								break;
							}
								
							case AWD:
							{
								text.setText("AWD");
								
								break;
							}
								
							case RWD:
							{
								text.setText("RWD");
								
								break;
							}
								
							case FourAW:
							{
								text.setText("4AW");
								
								break;
							}
						}
						
						break;
					}
					
					case 5:
					{
						label.setText("Horsepower");
						// Power and torque show the peak figure and its rpm, so 300 at 6000 shows
						// "300/6000 rpm".
						text.setText(obj.HorsePower > 0 ? (obj.HorsePower + "/" + obj.HorsePowerRPM + " rpm") : "N/A");
						
						break;
					}
					
					case 6:
					{
						label.setText("Torque");
						text.setText(obj.Torque > 0 ? (obj.Torque + "/" + obj.TorqueRPM + " rpm") : "N/A");
						
						break;
					}
					
					case 7:
					{
						label.setText("0-60");
						text.setText(obj.To60 > 0 ? (obj.To60 + " sec") : "N/A");
						
						break;
					}
					
					case 8:
					{
						label.setText("Top Speed");
						text.setText(obj.TopSpeed > 0 ? (obj.TopSpeed + " mph") : "N/A");
						
						break;
					}
					
					case 9:
					{
						// A positive Range takes over this row, so Range 250 shows "250 Miles";
						// otherwise City/Hwy mpg shows, or N/A when FuelCity is not positive.
						if(obj.Range > 0)
						{
							label.setText("Range");
							text.setText(obj.Range + " Miles");
						}
						else
						{
							label.setText("Fuel Economy City/Hwy");
							text.setText(obj.FuelCity > 0 ? (obj.FuelCity + "/" + obj.FuelHwy + " mpg") : "N/A");
						}
						
						break;
					}
					
					case 10:
					{
						label.setText("MSRP");
						text.setText(obj.getPrice());
						
						break;
					}
				}
			}
			else
			{
				label.setText(obj.Name);
				
				Button basket = (Button)view.findViewById(BasketButtonId);
				
				// The button image shows remove or add, depending on whether the trim is still in
				// the basket.
				if(obj.isInBasket())
				{
					basket.setBackgroundResource(R.drawable.compare_remove);
				}
				else
				{
					basket.setBackgroundResource(R.drawable.compare_add);
				}
				
				basket.setTag(obj);
			}
	    }
	}
	
	// Each trim takes 12 rows: name, model preview and ten spec rows
	private IndexPath getPath(int pos)
	{
		// For non-negative positions, flooring pos divided by 12 equals integer division; position
		// 26 gives section 2, row 2, which getView shifts to spec row 1, Transmissions, of the
		// third trim.
		int section = (int)Math.floor(pos / (float)12);
		int row = pos - (section * 12);
		
		return(new IndexPath(section, row));
	}
}
