/*
 * Builds and shows the app's expandable side menu: a static tree of ListData rows is loaded once
 * from a JSON string in the database's dynamic content, with manufacturer rows added for US and UK
 * model entries, and a private adapter renders its groups and children as ManufactureListCell
 * views. Group and child clicks both go through clicked, which reads the row's type code and asks
 * UIManager to open the matching screen. Because the tree and the US group index are static, every
 * instance and the static UsBrandsList accessor read the same data, and that accessor works only
 * after a constructor has loaded a non-empty tree.
 */
package com.solrevik.carz.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.solrevik.carz.UIManager;
import com.solrevik.carz.data.KeywordObject;
import com.solrevik.carz.data.ManufactureObject;
import com.solrevik.carz.utils.DatabaseManager;
import com.solrevik.carz.utils.FrameUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManufacturesList extends ExpandableListView {
	/**
	 * Type codes parsed from each JSON row's "Type" string; clicked maps each code to a UIManager
	 * screen, and UsModels and UkModels rows also receive manufacturer rows from addBrands.
	 */
	public static final int Popular = 1;
	public static final int FirstLook = 2;
	public static final int BuzzScore = 3;
	public static final int Bookmarks = 4;
	public static final int FavoritesBrands = 5;
	public static final int Settings = 6;
	public static final int About = 7;
	public static final int UsModels = 8;
	public static final int UkModels = 9;
	public static final int Keywords = 10;
	public static final int NewModels = 11;
	public static final int BrowseAll = 12;
	public static final int ResearchTool = 13;
	public static final int TrimsBasket = 14;

	// data source
	private static ArrayList<ListData> dataSource;
	/**
	 * Index of the group that the constructor expands and that UsBrandsList returns.
	 */
	private static int usBrandsGroupId = 0;
	/**
	 * Titles that get the new label in child rows; fetched once per instance.
	 */
	private ArrayList<String> brandsForNewLabel;

	public ManufacturesList(Context ctx) {
		super(ctx);

		brandsForNewLabel = DatabaseManager.getInstance()
				.getManufacturesNameForNewLable();

		setChoiceMode(CHOICE_MODE_MULTIPLE);
		// Zero height with weight 1 makes the list fill whatever height its LinearLayout parent
		// has left.
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0));
		((LinearLayout.LayoutParams) getLayoutParams()).weight = 1;
		setBackgroundColor(Color.argb(255, 186, 192, 194));

		// Header and footer spacers are FrameUtils.Padding tall and match the background, leaving
		// a gap above the first row and below the last.
		View hv = new View(getContext());
		hv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				FrameUtils.Padding));
		hv.setBackgroundColor(Color.argb(255, 186, 192, 194));
		this.addHeaderView(hv);

		View fv = new View(getContext());
		fv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				FrameUtils.Padding));
		fv.setBackgroundColor(Color.argb(255, 186, 192, 194));
		this.addFooterView(fv);

		// The divider matches the background, so rows are parted by a 1-pixel gap; children share
		// it.
		setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
		setChildDivider(getDivider());
		setDividerHeight(1);
		// Removes the expand arrow drawn beside each group.
		setGroupIndicator(null);

		setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// The cast holds because getGroupView always returns a ManufactureListCell.
				ManufactureListCell cell = (ManufactureListCell) v;
				if (cell.getData().getType() == ManufacturesList.UsModels) {
					// cancel click on root group item for models
					return true;
				} else {
					// If models items don't have subitems
					if (!cell.getData().hasChilds()) {
						// A row of -1 tells clicked to act on the group itself; returning false
						// still lets the list do its default expand or collapse.
						clicked(groupPosition, -1);
					}
				}
				return false;
			}
		});

		setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				clicked(groupPosition, childPosition);
				return false;
			}
		});

		// dataSource and usBrandsGroupId are static, so every instance shares the tree built by
		// the first one that loaded it.
		if (dataSource == null || dataSource.isEmpty()) {
			loadDataSource();
		}

		setAdapter(new MyExpandableListAdapter());
		// If no US row exists, usBrandsGroupId stays 0 and the first group, if any, is expanded.
		if (usBrandsGroupId < dataSource.size())
			expandGroup(usBrandsGroupId);
	}

	/**
	 * section is the group index and row the child index, or -1 for the group row.
	 */
	private void clicked(int section, int row) {
		ListData data = dataSource.get(section);
		if (row >= 0) {
			data = data.getChildAt(row);
		}

		// Types with no case, such as the 100 given to JSON group headers, make a click do
		// nothing.
		switch (data.getType()) {
		case ManufacturesList.Popular:
			UIManager.getInstance().switchToPopularView(data.getTitle());
			break;
		case ManufacturesList.FirstLook:
			UIManager.getInstance().switchToFirstLookScreen(data.getTitle());
			break;
		case ManufacturesList.BuzzScore:
			UIManager.getInstance().switchToBuzzScoreView(data.getTitle());
			break;
		case ManufacturesList.Bookmarks:
			UIManager.getInstance().switchToBookmarksView(data.getTitle());
			break;
		case ManufacturesList.FavoritesBrands:
			UIManager.getInstance().switchToFavoritesBrands(data.getTitle());
			break;
		case ManufacturesList.Settings:
			UIManager.getInstance().switchToSettingsView();
			break;
		case ManufacturesList.About:
			UIManager.getInstance().switchToAboutView();
			break;
		case ManufacturesList.Keywords:
			String title = data.getTitle();
			// The keyword screen needs both name and id, so the id is looked up by the row title.
			int id = DatabaseManager.getInstance().getKeywordId(title);
			KeywordObject keyword = new KeywordObject();
			keyword.Name = title;
			keyword.Id = id;
			UIManager.getInstance().switchToKeywordView(keyword);
			break;
		case ManufacturesList.NewModels:
			UIManager.getInstance().switchToNewModels();
			break;
		case ManufacturesList.BrowseAll:
			UIManager.getInstance().switchToBrowseAll();
			break;
		case ManufacturesList.UsModels:
		case ManufacturesList.UkModels:
			// US and UK brand rows both open the manufacturer whose name is the row title.
			ManufactureObject obj = DatabaseManager.getInstance().getManufacture(
					data.getTitle());
			UIManager.getInstance().switchToManufactureView(obj);
			break;
		case ManufacturesList.ResearchTool:
			UIManager.getInstance().switchToResearchView();
			break;
		case ManufacturesList.TrimsBasket:
			UIManager.getInstance().switchToTrimsBasketView();
			break;
		}
	}

	private void loadDataSource() {
		dataSource = new ArrayList<ListData>();

		try {
			// get all titles from db
			JSONArray ja = new JSONArray((String) DatabaseManager.getInstance()
					.getDynamicContent().get("Table_Titles_New_2"));

			// Expected shape: an array of sections, each with a "Values" array whose items are
			// either a row with "Type" and "Name", or an object whose keys are group titles
			// mapping to arrays of such rows.
			for (int i = 0; i < ja.length(); i++) {
				// get section
				JSONObject jobj = ja.getJSONObject(i);

				JSONArray values = jobj.getJSONArray("Values");

				// get row
				for (int y = 0; y < values.length(); y++) {
					JSONObject item = values.getJSONObject(y);

					// row or section
					if (item.isNull("Type")) {
						// Each key becomes a group appended before its children are built.
						Iterator<?> keys = item.keys();

						while (keys.hasNext()) {
							String key = (String) keys.next();
							ListData data = new ListData(100, key);
							dataSource.add(data);

							// get childs
							JSONArray jas = item.getJSONArray(data.getTitle());

							// create all child for rows
							for (int j = 0; j < jas.length(); j++) {
								JSONObject jobjInner = jas.getJSONObject(j);

								// Type is stored as a string; a non-numeric value throws and the
								// catch below empties the whole tree.
								int type = Integer.parseInt(jobjInner
										.getString("Type"));
								ListData dataInner = new ListData(type,
										jobjInner.getString("Name"));
								data.addChild(dataInner);

								// generate sub rows
								if (type == UsModels || type == UkModels) {
									addBrands(type, dataInner);
								}
							}
						}

					} else {
						// create row
						int type = Integer.parseInt(item.getString("Type"));
						ListData data = new ListData(type,
								item.getString("Name"));

						// generate sub rows
						if (type == UsModels || type == UkModels) {
							addBrands(type, data);
						}
						dataSource.add(data);
					}
				}
			}
		} catch (Exception e) {
			e.toString();
			// A tree that failed to load is dropped, so the next menu loads it again.
			dataSource.clear();
			usBrandsGroupId = 0;
		}
	}

	/**
	 * For US, all manufacturers become children of data. For UK, e.g. data "UK" under group "G"
	 * with manufacturers A, B, C: G is retitled "UK", data becomes A, then B and C are added to G,
	 * giving G three UK children A, B, C.
	 */
	private void addBrands(int type, ListData data) {
		boolean firstBrand = false;
		ArrayList<ManufactureObject> mans = null;

		if (type == UsModels) {
			mans = DatabaseManager.getInstance().getUsManufactures();

			// save brands menu position
			usBrandsGroupId = dataSource.size();
		} else if (type == UkModels) {
			mans = DatabaseManager.getInstance().getUkManufactures();

			// use title of current list item like first menu item
			data.getParent().setTitle(data.getTitle());
			// Only set for UK, so the loop renames data to the first brand and then appends the
			// rest to its parent.
			firstBrand = true;
		}

		// If mans is null this throws. The catch in loadDataSource then drops the rows already
		// added.
		for (ManufactureObject manufacture : mans) {
			// set title to first item of uk list
			if (firstBrand) {
				data.setTitle(manufacture.Name);
				// go to parent group
				data = data.getParent();
				// set flag to false
				firstBrand = false;
				continue;
			}

			ListData sub = new ListData(type, manufacture.Name);
			data.addChild(sub);
		}
	}

	/**
	 * One node of the two-level menu tree; type picks the action in clicked and title is both the
	 * label and the lookup key.
	 */
	public class ListData {
		private String title;
		private int type;
		private ArrayList<ListData> childrens;

		private ListData parent;

		public ListData(int type, String title) {
			this.title = title;
			this.type = type;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void addChild(ListData item) {
			// The list is created lazily, so hasChilds is true only once a child has been added.
			if (childrens == null) {
				childrens = new ArrayList<ManufacturesList.ListData>();
			}

			// The parent link lets addBrands climb from a UK row to its group.
			item.setParent(this);
			childrens.add(item);
		}

		public boolean hasChilds() {
			return childrens != null;
		}

		public int getChildsCount() {
			return hasChilds() ? childrens.size() : 0;
		}

		public ListData getChildAt(int index) {
			// Throws on a node with no children, since the list is still null.
			return childrens.get(index);
		}

		@Override
		public String toString() {
			return title;
		}

		public int getType() {
			return type;
		}

		public ListData getParent() {
			return parent;
		}

		public boolean hasParent() {
			return parent != null;
		}

		protected void setParent(ListData parent) {
			this.parent = parent;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Builds views straight from dataSource; getChild and getGroup return null, so callers must
	 * not rely on them.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are the positions themselves, reported as stable because the static tree does
			// not change after loading.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ListData data = dataSource.get(groupPosition).getChildAt(
					childPosition);

			ManufactureListCell view = null;

			if (convertView != null) {
				view = (ManufactureListCell) convertView;
			} else {
				view = new ManufactureListCell(getContext());
			}
			
			// Cells are recycled, so the new-label flag is set on every bind, both on and off.
			view.setShowNewLabel(brandsForNewLabel.contains(data.getTitle()));
			view.setListData(data);

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return dataSource.get(groupPosition).getChildsCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return dataSource.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			ListData data = dataSource.get(groupPosition);

			ManufactureListCell view = null;
			if (convertView != null) {
				view = (ManufactureListCell) convertView;
			} else {
				view = new ManufactureListCell(getContext());
			}

			view.setListData(data);

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Returns the group at usBrandsGroupId; throws if no menu has loaded a non-empty tree.
	 */
	public static ListData UsBrandsList() {
		return dataSource.get(usBrandsGroupId);
	}
}
