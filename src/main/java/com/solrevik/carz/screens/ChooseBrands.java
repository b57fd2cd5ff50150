/*
 * Shows every manufacturer in a popup list with a checkbox and saves the checked ones as favourite
 * brands. Favourites are stored in user data under Favorites_Brands as a comma-separated list of
 * ids. The constructor reads that list to set each ManufactureObject's Active flag, row clicks
 * flip the flag, and onPopupClose writes the flags back. The class is its own ListAdapter over
 * dataSource, so those flags are the only selection state. Closing then reloads the current
 * screen, which must be a ReviewsContainer.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;

public class ChooseBrands extends PopupView implements ListAdapter, PopupView.OnPopupCloseListener
{
	/**
	 * Fixed ids let getView and the click handler find the label and checkbox inside a recycled
	 * row.
	 */
	private static final int TextViewId = 111;
	private static final int CheckboxId = 222;
	private ArrayList<ManufactureObject> dataSource;
	
	public ChooseBrands(Context context)
	{
		super(context);
		
		setOnPopupCloseListener(this);
		
		setTitleText("Choose Brands");
		dataSource = DatabaseManager.getInstance().getAllManufactures();
		// Saved ids are compared as strings against String.valueOf(obj.Id).
		ArrayList<String> fav = Utils.split(DatabaseManager.getInstance().getUserData("Favorites_Brands"), ",");
		
		for (ManufactureObject obj : dataSource)
		{
			if (fav.contains(String.valueOf(obj.Id)))
			{
				obj.Active = true;
			}
		}
		
		ListView listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		View emptyHeader = new View(getContext());
		emptyHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
		emptyHeader.setBackgroundColor(Color.argb(255, 186, 192, 194));
		// Non-selectable header and footer strips give padding at both ends; the header shifts
		// every list position by one.
		listView.addHeaderView(emptyHeader, null, false);
		View emptyFooter = new View(getContext());
		emptyFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
		emptyFooter.setBackgroundColor(Color.argb(255, 186, 192, 194));
		
		listView.addFooterView(emptyFooter, null, false);
		listView.setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
		listView.setDividerHeight(1);
		
		
		listView.setBackgroundColor(Color.argb(255, 186, 192, 194));
		listView.setCacheColorHint(Color.argb(255, 186, 192, 194));
		
		listView.setAdapter(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CheckBox box = (CheckBox)view.findViewById(CheckboxId);
				
				// position is shifted by the header view
				ManufactureObject obj = dataSource.get(position - 1);
				// Model and checkbox are flipped together so the row shows the new state without
				// rebinding; the model flag is what onPopupClose saves.
				obj.Active = !obj.Active;
				
				box.setChecked(!box.isChecked());
			}
		});
		
		
		addView(listView);
	}

	
	
	/**
	 * Observers are not kept and the list is never notified, so rows change only through the click
	 * handler and the rebinding in getView.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public int getCount()
	{
		return dataSource.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null; the click handler reads dataSource directly instead.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * Reuses convertView when given, since getViewTypeCount reports a single row layout. Fresh
	 * rows are built 33dp tall, with the label filling the row and the checkbox pinned to the
	 * right and centred vertically.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout view;
		
		if (convertView!=null)
		{
			view = (RelativeLayout)convertView;
		}
		else
		{
			view = new RelativeLayout(getContext());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.transaleDipToPixels(33));
			view.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
			view.setLayoutParams(lp);
			view.setBackgroundColor(Color.argb(255, 186, 192, 194));
			
			TextView textView = new TextView(getContext());
			textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			textView.setPadding(FrameUtils.Padding, 0, 0, 0);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setId(TextViewId);
			textView.setBackgroundDrawable(Utils.getListViewCellBackground());
			
			
			view.addView(textView);
			
			CheckBox checkBox = new CheckBox(getContext());
			// Neither focusable nor clickable, so touches reach the ListView and fire onItemClick
			// instead of toggling only the box.
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
			
			RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
			checkBox.setLayoutParams(checkBoxParams);
			checkBox.setId(CheckboxId);
			view.addView(checkBox);
		}
		
		// Binding runs for both new and recycled rows, so the label and check state always come
		// from dataSource.
		ManufactureObject obj = dataSource.get(position);
		
		TextView textView = (TextView)view.findViewById(TextViewId);
		textView.setText(obj.Name);
		
		CheckBox box = (CheckBox)view.findViewById(CheckboxId);
		box.setChecked(obj.Active);
		
		return view;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		// Always false, even when dataSource has no entries.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	/**
	 * Joins the ids of active brands with commas and trims the trailing comma; for example, ids 3
	 * and 7 build "3,7," and then "3,7". With nothing active, the empty string is stored.
	 */
	@Override
	public void onPopupClose(PopupView view)
	{
		String fav = "";
		
		for (ManufactureObject obj : dataSource)
		{
			if (obj.Active)
			{
				fav += obj.Id + ",";
			}
		}
		
		if (fav.length() > 0)
		{
			fav = fav.substring(0, fav.length() - 1);
		}
		
		DatabaseManager.getInstance().setUserData("Favorites_Brands", fav);
		// Throws ClassCastException unless the popup was opened over a ReviewsContainer.
		ReviewsContainer m = (ReviewsContainer)UIManager.getInstance().getCurrentScreen();
		m.reload();
	}




}
