/*
 * Builds a car research screen with two tabs: a filter list and a results view. The filter list is
 * an expandable list of nine sections, where row 0 of each section means "any" and the other rows
 * are specific options. Each checkbox tap edits selectedPaths, then createQueryString rebuilds an
 * SQL query from those selections, counts the matches through DatabaseManager and writes the count
 * onto the Results tab. Switching to the Results tab sorts the selections, joins their labels and
 * hands the labels, the query and a start index to ResearchResultsView, but only when the query
 * has changed. serializeView saves the selections, the active tab and the scroll positions into a
 * static dictionary, and the constructor reads that dictionary back when it is non-null.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;
import com.solrevik.carz.UIManager;
import com.solrevik.carz.ui.IndexPath;
import com.solrevik.carz.ui.SerializableView;
import com.solrevik.carz.ui.masked.MaskedButton;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Each filter choice is stored as an IndexPath of (section, row), and row 0 of a section stands
 * for no restriction on that section.
 */
public class ResearchView extends RelativeLayout implements PagingScreenInterface, SerializableView {
	
	static private final int SelectedTabColor = Color.WHITE;
	static private final int TabColor = Color.rgb(255, 230, 152);
	/**
	 * Ids given to child views: the two tab buttons are told apart by id in tabButtonPressed, and
	 * the text view and checkbox are looked up by id inside child rows, including recycled ones.
	 */
	private static final int SearchParamsButtonId = 1;
	private static final int SearchResultsButtonId = 2;
	private static final int TextViewId = 3;
	private static final int CheckboxId = 4;
	
	/**
	 * Section indexes in display order. They index numberOfRowsInSection, match IndexPath.section
	 * and key the per-section condition table in createQueryString; TotalCount is the number of
	 * sections.
	 */
	private static final int BodyStyle = 0;
	private static final int Price = 1;
	private static final int Engine = 2;
	private static final int Transmissions = 3;
	private static final int HorsePower = 4;
	private static final int Driveline = 5;
	private static final int FuelEconomy = 6;
	private static final int Seatings = 7;
	private static final int Brands = 8;
	private static final int TotalCount = 9;
	private static final int EmptyViewId = 3;
	/**
	 * Ids set on group and child row views, so the adapter can tell whether a recycled convertView
	 * has the layout it expects before reusing it.
	 */
	private static final int HeaderField = 1;
	private static final int ChildField = 2;
	

	
	/**
	 * Created lazily the first time the Results tab is opened, then kept and reused.
	 */
	private ResearchResultsView searchResults;
	/**
	 * Static, so it outlives any single instance; when it is non-null, a newly built ResearchView
	 * restores its state from it instead of starting fresh.
	 */
	private static Hashtable<String, Object> screenDic;
	
	/**
	 * Row count for each section, indexed by section and read by the adapter's getChildrenCount
	 * and getGroupCount.
	 */
	private ArrayList<Integer> numberOfRowsInSection;
	/**
	 * The click handler keeps each section in one of two states: only its row 0 is selected, or
	 * one or more of its non-zero rows are selected, never both and never neither.
	 */
	private ArrayList<IndexPath> selectedPaths;
	private int currentSelectedTab = SearchParamsButtonId;
	/**
	 * Non-zero only while a saved Results tab is being restored; otherwise the results always
	 * start at 0.
	 */
	private int resultsStartIndex = 0;
	private LinearLayout buttons;
	private ExpandableListView table;
	private Button searchParamsButton, searchResultsButton;
	/**
	 * The last SQL text built; createQueryString compares each new query against it to decide
	 * whether the count and the results view need updating.
	 */
	private String queryString;
	/**
	 * Set when a different query has been built and cleared once that query has been passed to
	 * searchResults, so an unchanged query does not reload the results.
	 */
	private boolean queryStringHasChanged;
	/**
	 * Static, so getResultsCount can read the latest count without holding an instance.
	 */
	private static int resultsCount;
	

	
	public ResearchView(Context context) {
				super(context);
				GoogleAnalyticsTracker.getInstance().trackEvent("Research View", "Research View", null, -1);
				// A height of 0 with a weight of 1 makes the view fill whatever space is left over
				// inside its parent LinearLayout.
				setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
				((LinearLayout.LayoutParams)getLayoutParams()).weight = 1;
				setBackgroundColor(Color.argb(255, 186, 192, 194));
				
				this.setId(16);
				numberOfRowsInSection = new ArrayList<Integer>();
				boolean isFirst = true;
				
				// A saved state exists, so the earlier selections are reused and the default "all"
				// rows are not added again.
				if(screenDic != null){
					
					selectedPaths = (ArrayList<IndexPath>) screenDic.get("SelectedPaths");
					isFirst = false;
					
				}
				else{
					
					selectedPaths = new ArrayList<IndexPath>();
					
				}
				
				// Builds the per-section row counts, and each count includes row 0. For example,
				// Body Style has 10 rows: "All Body Styles" plus nine styles, which matches the
				// labels in textForRowAtIndexPath.
				for(int i=0;i<TotalCount;i++){
					
					switch (i) {
					case BodyStyle:
						numberOfRowsInSection.add(10);
						break;
					case Price:
						numberOfRowsInSection.add(10);
						break;
					case Engine:	
						numberOfRowsInSection.add(5);
						break;
					case Transmissions:
						numberOfRowsInSection.add(5);
						break;
					case HorsePower:
						numberOfRowsInSection.add(7);
						break;
					case Driveline:
						numberOfRowsInSection.add(5);
						break;
					case FuelEconomy:
						numberOfRowsInSection.add(6);
						break;
					case Seatings:
						numberOfRowsInSection.add(7);
						break;
					case Brands:
						// Brands have a variable row count taken from the brand list instead of a
						// fixed number: "All Brands" and then each brand.
						numberOfRowsInSection .add(ManufacturesList.UsBrandsList().getChildsCount() + 1);
						break;
					}
					
					//Start Setup for selectedPaths if this is the first time accessing the Research View
					if(isFirst)
						selectedPaths.add(new IndexPath(i, 0));
						
					
				}
				
				// A spacer at the top of the view. The table, the tab buttons and the results view
				// are all placed below it through the EmptyViewId rule.
				View empty = new View(getContext());
				empty.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
				empty.setBackgroundColor(Color.argb(255, 186, 192, 194));
				empty.setId(EmptyViewId);
				addView(empty);
				
		        table = new ExpandableListView(getContext());
				table.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
				table.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				((RelativeLayout.LayoutParams)table.getLayoutParams()).setMargins(FrameUtils.Padding, FrameUtils.transaleDipToPixels(33), FrameUtils.Padding, 0);
				((RelativeLayout.LayoutParams)table.getLayoutParams()).addRule(RelativeLayout.BELOW, EmptyViewId);
				
				
				//Adding an empty Header
				View h = new View(getContext());
				h.setLayoutParams(new ExpandableListView.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
				h.setBackgroundColor(Color.argb(255, 186, 192, 194));
				table.addHeaderView(h);
				
				//Adding an empty Footer
				View ft = new View(getContext());
				ft.setLayoutParams(new ExpandableListView.LayoutParams(LayoutParams.FILL_PARENT, FrameUtils.Padding));
				ft.setBackgroundColor(Color.argb(255, 186, 192, 194));
				table.addFooterView(ft);
				
				
				table.setAdapter(new MyExpandableListAdapter());
				table.setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
				table.setChildDivider(table.getDivider());
				table.setDividerHeight(1);
				// These three groups start expanded, and the group click listener then prevents
				// them from being collapsed.
				table.expandGroup(BodyStyle);
				table.expandGroup(Price);
				table.expandGroup(Engine);
				table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					
					// Returning true consumes the click, so the list skips its default expand or
					// collapse; the other groups return false and toggle as usual.
					public boolean onGroupClick(ExpandableListView parent, View v,
							int groupPosition, long id) {
						
						//The first three groups can't be collapsed
						if(groupPosition < 3)
							return true;
						else
							return false;
					}
				});
		        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		        	
					public boolean onChildClick(ExpandableListView parent, View view,
							int groupPosition, int childPosition, long id) {
						
						// The checkbox was created by getChildView with CheckboxId and is not
						// clickable on its own, so this handler is the only place its state
						// changes.
						CheckBox box = (CheckBox)view.findViewById(CheckboxId);
						IndexPath clickedRow = new IndexPath(groupPosition, childPosition);
						
						// Tapping the "All" row selects it and clears every other row in its
						// section. Tapping it while it is already checked does nothing, so a
						// section can never be left with nothing selected.
						if(clickedRow.row == 0){
							
							if(!box.isChecked()){
								
								box.setChecked(true);
								removeSelectionForSection(clickedRow.section);
								selectedPaths.add(clickedRow);
								
							}
							
						}
						else{
							
							// Toggles a specific row. Removing the last specific row in a section
							// falls back to row 0; for example, if only "$25,000 - $35,000" is
							// selected, unchecking it selects "All Prices". Adding a row drops row
							// 0 from that section.
							box.setChecked(!box.isChecked());
							
							if(selectedPaths.contains(clickedRow)){
								
								selectedPaths.remove(clickedRow);
								if(!sectionHasRowSelected(clickedRow.section))
									selectedPaths.add(new IndexPath(clickedRow.section, 0));
								
							}
							else{
								
								selectedPaths.add(clickedRow);
								IndexPath firstRow =new IndexPath(clickedRow.section, 0);
								if(selectedPaths.contains(firstRow))
									selectedPaths.remove(firstRow);
								
							}
							
						}
						
						// Rebuilds the query and the results count, then redraws every row,
						// because a tap can also change row 0's checkbox and that box is not the
						// one that was touched.
						createQueryString();
						
						((MyExpandableListAdapter)parent.getExpandableListAdapter()).notifyDataSetChanged();
						
						return false;
					}
				});
		        addView(table);
				
				// Holds the two tab buttons side by side. Each button has a weight of 0.5 against
				// a weight sum of 1, so each gets half the width.
				buttons = new LinearLayout(context);
				buttons.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)buttons.getLayoutParams()).setMargins(FrameUtils.Padding, 0, FrameUtils.Padding, 0);
				((RelativeLayout.LayoutParams)buttons.getLayoutParams()).addRule(RelativeLayout.BELOW, EmptyViewId);
				buttons.setWeightSum(1);
				addView(buttons);
				
				searchParamsButton = new MaskedButton(context);
				searchParamsButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, (float) 0.5));
				((LinearLayout.LayoutParams)searchParamsButton.getLayoutParams()).setMargins(0, 0, 1, 0);
				searchParamsButton.setBackgroundResource(R.drawable.tab_button_active);
				searchParamsButton.setText("Search");
				searchParamsButton.setId(SearchParamsButtonId);
				searchParamsButton.setPadding(0, -FrameUtils.transaleDipToPixels(10), 0, 0);
				searchParamsButton.setTextColor(SelectedTabColor);
				searchParamsButton.setTextSize(18);
		        searchParamsButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
					
						tabButtonPressed(v.getId());
						
					}
				});
				buttons.addView(searchParamsButton);
				
				searchResultsButton = new MaskedButton(context);
				searchResultsButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, (float) 0.5));
				searchResultsButton.setBackgroundResource(R.drawable.tab_button);
				searchResultsButton.setTextColor(TabColor);
				searchResultsButton.setPadding(0, -FrameUtils.transaleDipToPixels(10), 0, 0);
				searchResultsButton.setTextSize(18);
				searchResultsButton.setId(SearchResultsButtonId);
		        searchResultsButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						tabButtonPressed(v.getId());
						
					}
				});
				buttons.addView(searchResultsButton);
				
				// queryString starts out null, so this first build always counts the results,
				// labels the Results button and sets queryStringHasChanged.
				this.createQueryString();
				
				if(screenDic != null){
					
					//Restoring Scroll position for the Table
					table.post(new Runnable() {
						
						public void run() {
							
							table.scrollTo(0, (Integer)screenDic.get("TableScrollOffset"));
							
						}
					});
					
					
					
					// When the saved tab is Results, the saved index is put into resultsStartIndex
					// before tabButtonPressed so that setParams receives it, and is then reset to
					// 0 so later query changes start from the beginning.
					int tab = (Integer)screenDic.get("SelectedTab");
					if(tab == SearchResultsButtonId)
						resultsStartIndex = (Integer)screenDic.get("CurrentIndex");
					tabButtonPressed(tab);
					resultsStartIndex = 0;
					// searchResults is non-null here because tabButtonPressed has just created it
					// for the Results tab.
					if(tab == SearchResultsButtonId)
					searchResults.post(new Runnable() {
						
						public void run() {
							
							searchResults.scrollTo(0,(Integer)screenDic.get("ScrollOffset"));
							
						}
					});
					
				}
		
}
		
		/**
		 * Swaps which child is attached, the table or searchResults, and restyles the two buttons.
		 * The buttons are brought to the front after each swap so they draw over the newly added
		 * view. Pressing the tab that is already active returns early, and any other id only
		 * requests a layout.
		 */
		private void tabButtonPressed(int id){
			
			if(id == SearchParamsButtonId){
				
				if(currentSelectedTab == SearchParamsButtonId)
					return;
				
				removeView(this.searchResults);
				this.addView(table);
				this.bringChildToFront(this.buttons);
				currentSelectedTab = SearchParamsButtonId;
				searchParamsButton.setBackgroundResource(R.drawable.tab_button_active);
				searchResultsButton.setBackgroundResource(R.drawable.tab_button);	
				this.searchParamsButton.setTextColor(Color.WHITE);
				this.searchResultsButton.setTextColor(TabColor);
				
			}
			else if (id == SearchResultsButtonId){
				
				if(currentSelectedTab == SearchResultsButtonId)
					return;
				
				// The layout params are cast and changed in place, so this relies on the new view
				// already holding RelativeLayout.LayoutParams.
				if(searchResults == null){
					
					searchResults = new ResearchResultsView(getContext());
					((RelativeLayout.LayoutParams)searchResults.getLayoutParams()).addRule(RelativeLayout.BELOW, EmptyViewId);
					((RelativeLayout.LayoutParams)searchResults.getLayoutParams()).setMargins(FrameUtils.Padding, FrameUtils.transaleDipToPixels(33), FrameUtils.Padding, 0);
					
				}
				// The sort orders the paths by section and then by row, for example (1,3),(0,2)
				// becomes (0,2),(1,3). The list is sorted in place, so selectedPaths keeps this
				// order afterwards.
				if(queryStringHasChanged)
				{
					//Sorting the selectedPaths to display the params in the right order
					Collections.sort(selectedPaths, new Comparator<IndexPath>() {

						public int compare(IndexPath object1, IndexPath object2) {
							
							if(object1.section < object2.section)
								return -1;
							else if (object1.section > object2.section)
								return 1;
							else{
								if(object1.row < object2.row)
									return -1;
								else if (object1.row > object2.row)
									return 1;
								else
									return 0;
							}
							
						}
					});
					
					// Joins the labels of the selected rows with commas, for example "Coupe, All
					// Prices, All Engine Types, …".
					StringBuilder paramsText = new StringBuilder();
					for (IndexPath path : selectedPaths) {
							if(paramsText.length() > 0)
								paramsText.append(", ");
						
							paramsText.append(textForRowAtIndexPath(path));
						
					}
					searchResults.setParams(paramsText.toString(), queryString, resultsStartIndex);
					queryStringHasChanged = false;
				}
				removeView(this.table);
				this.addView(searchResults);
				this.bringChildToFront(this.buttons);
				currentSelectedTab = SearchResultsButtonId;
				searchParamsButton.setBackgroundResource(R.drawable.tab_button);
				searchResultsButton.setBackgroundResource(R.drawable.tab_button_active);
				this.searchParamsButton.setTextColor(TabColor);
				this.searchResultsButton.setTextColor(Color.WHITE);
				
			}
			this.requestLayout();
			
		}
		
		
		/**
		 * Returns the header text for a section index, or null for an index outside the nine
		 * sections.
		 */
		public String titleForHeader(int section){
			
			switch (section) {
			case BodyStyle:
				return "Body Style";
			case Price:
				return "Price";
			case Engine:
				return "Engine";
			case Transmissions:
				return "Transmissions";
			case HorsePower:
				return "Horsepower";
			case Driveline:
				return "Driveline";
			case FuelEconomy:
				return "Fuel Economy";
			case Seatings:
				return "Seatings";
			case Brands:
				return "Brands";
			default:
				return null;
			}
			
		}
		/**
		 * Row labels must stay in step with numberOfRowsInSection and with the row numbers that
		 * createQueryString turns into conditions. A row outside a section's cases returns null.
		 */
		private String textForRowAtIndexPath(IndexPath path){
			
			switch (path.section) {
			case BodyStyle:
				switch (path.row) {
				case 0:
					return "All Body Styles";
				case 1:
					return "Convertible";
				case 2:
					return "Coupe";
				case 3:
					return "Crossover";
				case 4:
					return "Hatchback";
				case 5:
					return "Van / Minivan";
				case 6:
					return "Sedan";
				case 7:
					return "SUV";
				case 8:
					return "Truck";
				case 9:
					return "Wagon";
				default:
					break;
				}
				break;
			case Price:
				
				switch (path.row) {
				case 0:
					return "All Prices";
				case 1:
					return "Up to $15,000";
				case 2:
					return "$15,000 - $25,000";
				case 3:
					return "$25,000 - $35,000";
				case 4:
					return "$35,000 - $45,000";
				case 5:
					return "$45,000 - $55,000";
				case 6:
					return "$55,000 - $85,000";
				case 7:
					return "$85,000 - $125,000";
				case 8:
					return "$125,000 - $300,000";
				case 9:
					return "Above $300,000";
				default:
					break;
				}
				break;
			case Engine:
				
				switch (path.row) {
				case 0:
					return "All Engine Types";
				case 1:
					return "Gasoline";
				case 2:
					return "Diesel";
				case 3:
					return "Hybrid";
				case 4:
					return "Electric";
				default:
					break;
				}
				break;
				
			case Transmissions:
				switch (path.row) {
				case 0:
					return "All Transmissions";
				case 1:
					return "Manual";
				case 2:
					return "Automatic";
				case 3:
					return "Dual-Clutch";
				case 4:
					return "CVT";
				default:
					break;
				}
				break;
				
				
				
			case HorsePower:
				
				switch (path.row) {
				case 0:
					return "All Horsepowers";
				case 1:
					return "Up to 100HP";
				case 2:
					return "100-200HP";
				case 3:
					return "200-300HP";
				case 4:
					return "300-400HP";
				case 5:
					return "400-500HP";
				case 6:
					return "More than 500HP";
				default:
					break;
				}
				break;
				
			case Driveline:
				
				switch (path.row) {
				case 0:
					return "All Drivelines";
				case 1:
					return "FWD";
				case 2:
					return "AWD";
				case 3:
					return "RWD";
				case 4:
					return "4WD";
				default:
					break;
				}
				break;
			
			case FuelEconomy:
				
				switch (path.row) {
				case 0:
					return "All Fuel Economies";
				case 1:
					return "Up to 15 mpg";
				case 2:
					return "15-25 mpg";
				case 3:
					return "25-35 mpg";
				case 4:
					return "35-45 mpg";
				case 5:
					return "More than 45 mpg";
				default:
					break;
				}
				break;
			case Seatings:
				
				switch (path.row) {
				case 0:
					return "All Seats";
				case 1:
					return "2 Seats";
				case 2:
					return "4 Seats";
				case 3:
					return "5 Seats";
				case 4:
					return "6 Seats";
				case 5:
					return "7 Seats";
				case 6:
					return "More than 7 Seats";
				default:
					break;
				}
				break;
				
			case Brands:
				
				if(path.row == 0)
					return "All Brands";
				
				// Brand rows are shifted by one because row 0 is "All Brands", so row n shows
				// brand n-1 of the brand list.
				return ManufacturesList.UsBrandsList().getChildAt(path.row-1).getTitle();
				
			default:
				break;
			}
			
			return null;
			
		}

		/**
		 * Collects the paths of all other sections into a new list and replaces the field with it,
		 * instead of removing entries from the list while iterating over it.
		 */
		private void removeSelectionForSection(int section) {
			
			ArrayList<IndexPath> array = new ArrayList<IndexPath>();
			for(IndexPath path: selectedPaths){
				
				if(path.section != section)
					array.add(path);
				
			}
			
			selectedPaths = array;
			
		}
		
		/**
		 * Returns true as soon as any path, including row 0, belongs to the given section.
		 */
		private boolean sectionHasRowSelected(int section){
			
			for(IndexPath path: selectedPaths){
				
				if(path.section == section)
					return true;
			}
			
			return false;
		}
		
		/**
		 * Reads numberOfRowsInSection and selectedPaths directly, so notifyDataSetChanged is all
		 * that is needed to refresh it. getChild and getGroup return null because every row is
		 * drawn from its indexes alone.
		 */
		private class MyExpandableListAdapter extends BaseExpandableListAdapter{
			
			public Object getChild(int groupPosition, int childPosition) {
			return null;
			}

			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				
				RelativeLayout view;
				
				// Reuses the recycled view only if it carries the child id; otherwise a new row is
				// built with a text view and a right-aligned checkbox.
				if(convertView != null && convertView.getId() == ChildField)
					view = (RelativeLayout)convertView;
				else{
					
					view = new RelativeLayout(getContext());
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,FrameUtils.transaleDipToPixels(33));
					view.setLayoutParams(lp);

					TextView tv = new TextView(getContext());
					tv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
					tv.setPadding(FrameUtils.Padding, 0, 0, 0);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setId(TextViewId);
					tv.setBackgroundDrawable(Utils.getListViewCellBackground());
					
					view.addView(tv);
					
					CheckBox box = new CheckBox(getContext());
					// The checkbox is neither focusable nor clickable, so taps go to the list row
					// and are handled by the OnChildClickListener.
					box.setFocusable(false);
					box.setClickable(false);
					
					RelativeLayout.LayoutParams boxLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					boxLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					boxLp.addRule(RelativeLayout.CENTER_VERTICAL);
					box.setLayoutParams(boxLp);
					box.setId(CheckboxId);
					
					view.addView(box);
					
				}
					
				((TextView)view.findViewById(TextViewId)).setText(textForRowAtIndexPath(new IndexPath(groupPosition, childPosition)));
				((CheckBox)view.findViewById(CheckboxId)).setChecked(selectedPaths.contains(new IndexPath(groupPosition, childPosition)));
				
				return view;
				
			}

			public int getChildrenCount(int groupPosition) {
				
				return numberOfRowsInSection.get(groupPosition);
				
			}

			public Object getGroup(int groupPosition) {
				return null;
			}

			public int getGroupCount() {
				return numberOfRowsInSection.size();
			}

			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				
				TextView view = null;
				
				if(convertView != null && convertView.getId() == HeaderField)
					view = (TextView)convertView; 
				else{
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,FrameUtils.transaleDipToPixels(50));
					view = new TextView(getContext());
					view.setBackgroundDrawable(Utils.getListViewCellBackground());
					view.setTextSize(25);
					view.setLayoutParams(lp);
					view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					view.setId(HeaderField);
					view.setPadding(FrameUtils.transaleDipToPixels(36), 0, 0, 0);
					view.setTextColor(Color.BLACK);
					view.getPaint().setFakeBoldText(true);
				}
						
				view.setText(titleForHeader(groupPosition));
				return view;
			}

			public boolean hasStableIds() {
				return false;
			}

			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
						
		}

		/**
		 * Works in two passes. First it groups one condition string per selected row under its
		 * section, skipping row 0, so an "All" section adds nothing. Then it joins the Brands
		 * conditions into a Manufacture_Id IN list, and it joins every other section as a
		 * bracketed OR group, with AND between groups, inside a subquery on Trims_2.
		 */
		private void createQueryString(){
			
			Hashtable<Integer, ArrayList<String> > queryStrings = new Hashtable<Integer, ArrayList<String>>();
			for(IndexPath path: selectedPaths){
				
				switch (path.section) {
				case BodyStyle:
					
					if(path.row == 0) // don't care
						continue;
					ArrayList<String> params = queryStrings.get(path.section);
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					// Body Style, Engine, Transmissions and Driveline use the row number itself as
					// the column value; for example, Coupe (row 2) becomes "Body_Style = 2".
					params.add("Body_Style = " + path.row);
					
					break;
					
				case Price:
					
					if(path.row == 0) // don't care
						continue;
					params = queryStrings.get(path.section);
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					// Price rows become range conditions; for example, row 3 becomes "(Price
					// BETWEEN 25000 AND 35000)".
					switch (path.row) {
					case 1:
						params.add("(Price < 15000 AND Price > 0)");
						break;
					case 2:
						params.add("(Price BETWEEN 15000 AND 25000)");
						break;
					case 3:
						params.add("(Price BETWEEN 25000 AND 35000)");
						break;
					case 4:
						params.add("(Price BETWEEN 35000 AND 45000)");
						break;
					case 5:
						params.add("(Price BETWEEN 45000 AND 55000)");
						break;
					case 6:
						params.add("(Price BETWEEN 55000 AND 85000)");
						break;
					case 7:
						params.add("(Price BETWEEN 85000 AND 125000)");
						break;
					case 8:
						params.add("(Price BETWEEN 125000 AND 300000)");
						break;
					case 9:
						params.add("Price > 300000");
						break;
					default:
						break;
					}
					
					break;
					
				case Engine:
					
					if(path.row == 0) // don't care
						continue;
					params = queryStrings.get(path.section);
					
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					params.add("Engine_Type = "+ path.row);
					
					break;
					
				case Transmissions:
					
					if(path.row == 0) // don't care
						continue;
					params = queryStrings.get(path.section);
					
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					params.add("Transmition = " + path.row);
					
					break;
					
				case HorsePower:
					
					if(path.row == 0) // don't care
						continue;
					
					params = queryStrings.get(path.section);
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					switch (path.row) {
					case 1:
						params.add("(Horse_Power < 100 AND Horse_Power > 0)");
						break;
					case 2:
						params.add("(Horse_Power BETWEEN 100 AND 200)");
						break;
					case 3:
						params.add("(Horse_Power BETWEEN 200 AND 300)");
						break;
					case 4:
						params.add("(Horse_Power BETWEEN 300 AND 400)");
						break;
					case 5:
						params.add("(Horse_Power BETWEEN 400 AND 500)");
						break;
					case 6:
						params.add("Horse_Power > 500");
						break;
					default:
						break;
					}
					
					break;
					
					
				case Driveline:
					
					if(path.row == 0) // don't care
						continue;
					params = queryStrings.get(path.section);
					
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					params.add("Driveline = "+path.row);
					
					break;
					
				case FuelEconomy:
					
					if(path.row == 0) // don't care
						continue;
					params = queryStrings.get(path.section);
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					switch (path.row) {
					case 1:
						params.add("(Fuel_City < 15 AND Fuel_City > 0)");
						break;
					case 2:
						params.add("(Fuel_City BETWEEN 15 AND 25)");
						break;
					case 3:
						params.add("(Fuel_City BETWEEN 25 AND 35)");
						break;
					case 4:
						params.add("(Fuel_City BETWEEN 35 AND 45)");
						break;
					case 5:
						params.add("Fuel_City > 45");
						break;
					default:
						break;
					}
					
					break;
					
				case Seatings:
					
					if(path.row == 0) // don't care
						continue;
					
					params = queryStrings.get(path.section);
					if(params == null){
						
						params = new ArrayList<String>();
						queryStrings.put(path.section, params);
						
					}
					
					switch (path.row) {
					case 1:
						params.add("Seats = 2");
						break;
					case 2:
						params.add("Seats = 4");
						break;
					case 3:
						params.add("Seats = 5");
						break;
					case 4:
						params.add("Seats = 6");
						break;
					case 5:
						params.add("Seats = 7");
						break;
					case 6:
						params.add("Seats > 7");
						break;
					default:
						break;
					}
					
					break;
					
				case Brands:
					
					if(path.row == 0) // don't care
						continue;
					
					params = queryStrings.get(path.section);
					if(params == null){
					
					params = new ArrayList<String>();
					queryStrings.put(path.section, params);
					
					}
					
					// A brand's condition is the database id of the manufacturer, found by the
					// brand's title, so these strings form the id list of the IN clause.
					params.add(String.valueOf(DatabaseManager.getInstance().getManufacture(ManufacturesList.UsBrandsList().getChildAt(path.row-1).getTitle()).Id));
					
					
					break;

				default:
					break;
				}
				
			}
			
			//  CREATE QUERY
			boolean shouldAddWhere = true;
			StringBuilder sqlStr = new StringBuilder(); 
			sqlStr.append("SELECT Model_Id, Manufacture_Id, Model_Name, Model_Main_Images, Model_All_Images, Model_Year, Model_Small_Image, Manufacture_Name, Price, Upcoming, Estimated_Price, Class, Active,Date, Model_Descritption FROM Models ");  
			sqlStr.append(" WHERE Active = 1 ");
			if(queryStrings.containsKey(Brands)){
				
				sqlStr.append("AND Manufacture_Id IN (");
				boolean isFirst = true;
				for(String str: queryStrings.get(Brands)){
					
					if(!isFirst)
						sqlStr.append(",");
					
					sqlStr.append(str);
							
					isFirst = false;
					
				}
				sqlStr.append(") ");
				
			}

			sqlStr.append("AND ");
			sqlStr.append("Model_Id IN (SELECT Model_Id FROM Trims_2 ");
			for (int iterator: queryStrings.keySet()){
				
				if (iterator == Brands)
					continue;
				
				if(shouldAddWhere){
					
					sqlStr.append("WHERE (");
					shouldAddWhere = false;
					
				}
				else{
					
					sqlStr.append(" AND (");
					
				}
				
				boolean isFirst = true;
				
				for(String str: queryStrings.get(iterator)){
					
					if(!isFirst)
						sqlStr.append(" OR ");
					
					sqlStr.append(str);
					
					isFirst = false;
					
				}
			
				sqlStr.append(")");
			}
			

			sqlStr.append(")");  //model_id in SELECT ...
			
			// The database count and the relabelling happen only when the SQL text differs from
			// the last query, so a tap that ends in the same selection triggers no new count.
			if(!sqlStr.toString().equals(queryString)){
				
				resultsCount = DatabaseManager.getInstance().countSearchResultsForQueryString(sqlStr.toString());
				searchResultsButton.setText("Results (" + resultsCount + ")");
				this.queryString = sqlStr.toString();
				
				queryStringHasChanged = true;
				
				searchResultsButton.invalidate();
				
			}
			
		}
		
		
		public static int getResultsCount() {
			return resultsCount;
		}
		
		/**
		 * Reuses and clears the single static dictionary. It stores the live selectedPaths list
		 * rather than a copy, and it stores the result scroll position and index only when a
		 * results view has been created.
		 */
		public Hashtable<String, Object> serializeView() {
			
			if(screenDic == null)
				screenDic = new Hashtable<String, Object>();
			else
				screenDic.clear();
			
			screenDic.put("ScreenTitle", "Car Research");
			screenDic.put("Tag", UIManager.ResearchView);
			screenDic.put("SelectedPaths", this.selectedPaths);
			screenDic.put("TableScrollOffset", table.getScrollY());
			screenDic.put("SelectedTab", this.currentSelectedTab);
			if(searchResults != null){
				screenDic.put("ScrollOffset", searchResults.getScrollY());
				// The constructor passes this value back to the results view as its start index
				// when it restores the Results tab.
				screenDic.put("CurrentIndex", searchResults.getCurrentIndex() - 18);
				
			}
			
			return screenDic;
	     }
		
		public boolean canShowPrevView() {
			return false;
		}

		/**
		 * Forwards the request to the results view when it exists; otherwise it does nothing.
		 */
		public void preventPrevView() {
				if(searchResults != null)
					searchResults.preventPrevView();
		}

}
