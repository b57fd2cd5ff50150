/*
 * Shows a popup list of navigation history entries, newest first, and acts as its own ListAdapter.
 * The constructor takes a reversed snapshot of the caller's history stack, so the rows stay fixed
 * for the life of the view. Each row shows the entry's "ScreenTitle" value. A tap converts the row
 * position back to the entry's index in the original stack and asks UIManager to switch to that
 * history screen.
 */
package com.solrevik.carz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrevik.carbuzz.R;
import com.solrevik.carz.screens.PopupView;
import com.solrevik.carz.utils.FrameUtils;
import com.solrevik.carz.utils.Utils;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Stack;

public class HistoryView extends PopupView implements ListAdapter {

    /**
     * Private snapshot of the history in display order: index 0 is the most recent entry, which
     * was the top of the caller's stack.
     */
    private Stack<Hashtable<String, Object>> history;
    private static final int TextViewId = 999;

    public HistoryView(Context context, Stack<Hashtable<String, Object>> historyArray) {
        super(context);
        // Reversing a clone keeps the caller's stack order unchanged. Stack.clone is shallow, so
        // the entry tables themselves are still shared.
        history = (Stack<Hashtable<String, Object>>) historyArray.clone();
        Collections.reverse(history);

        this.setBackgroundColor(Color.argb(255, 186, 192, 194));

        ListView mListView = new ListView(context);
        mListView.setBackgroundColor(Color.argb(255, 186, 192, 194));
        mListView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mListView.setDivider(new ColorDrawable(Color.argb(255, 186, 192, 194)));
        mListView.setDividerHeight(1);

        View emptyHeader = new View(context);
        emptyHeader.setLayoutParams(new ListView.LayoutParams(
                LayoutParams.FILL_PARENT, FrameUtils.Padding));
        emptyHeader.setBackgroundColor(Color.argb(255, 186, 192, 194));
        // Passing null data and false keeps this spacer out of the adapter's items. It still
        // occupies position 0, so every entry row's position is one higher than its index in
        // history.
        mListView.addHeaderView(emptyHeader, null, false);
        // Header and footer are blank spacers of FrameUtils.Padding height, not selectable, so a
        // tap on them opens nothing. Their dividers are off so the spacing stays exactly that
        // height.
        mListView.setHeaderDividersEnabled(false);

        View emptyFooter = new View(context);
        emptyFooter.setLayoutParams(new ListView.LayoutParams(
                LayoutParams.FILL_PARENT, FrameUtils.Padding));
        emptyFooter.setBackgroundColor(Color.argb(255, 186, 192, 194));
        mListView.addFooterView(emptyFooter, null, false);
        mListView.setFooterDividersEnabled(false);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is shown in reverse order and offset by the header row
                int index = Math.abs(position - history.size());
                // The index is history.size() minus position. With three entries, the top row
                // (position 1) gives 2, the top of the original stack, and the bottom row
                // (position 3) gives 0. The footer is not selectable, so position never exceeds
                // size.
                UIManager.getInstance().switchToHistoryScreenInIndex(index);
            }
        });

        // This view supplies the list's count and rows, so getCount and getView below decide
        // everything the list shows.
        mListView.setAdapter(this);
        this.addView(mListView);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public int getCount() {
        return history.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Builds the row layout only when the list has no recycled row to reuse, then always refreshes
     * the title. Stale text on a reused row is therefore overwritten every time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view;

        if (convertView != null) {
            // The cast holds because getViewTypeCount reports one type, so every recycled row was
            // built by the branch below.
            view = (RelativeLayout) convertView;
        } else {
            view = new RelativeLayout(this.getContext());
            // Each row is a fixed 33 dip high, with side padding matching the header and footer
            // spacing.
            view.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.FILL_PARENT,
                    FrameUtils.transaleDipToPixels(33)));
            view.setPadding(FrameUtils.Padding, 0, FrameUtils.Padding, 0);

            TextView textView = new TextView(this.getContext());
            textView.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            textView.setTextSize(18);
            textView.setBackgroundDrawable(Utils.getListViewCellBackground());
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(Color.BLACK);
            // The fixed id lets findViewById recover this text view from a recycled row without
            // keeping another reference.
            textView.setId(TextViewId);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(FrameUtils.transaleDipToPixels(5), 0, FrameUtils.transaleDipToPixels(15), 0);
            view.addView(textView);

            ImageView arrow = new ImageView(this.getContext());
            arrow.setImageResource(R.drawable.arrow);
            arrow.setPadding(0, 0, FrameUtils.transaleDipToPixels(5), 0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the arrow to the right edge, vertically centred. The text view's larger right
            // padding keeps ellipsized text clear of it.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            arrow.setLayoutParams(params);
            view.addView(arrow);
        }

        TextView text = (TextView) view.findViewById(TextViewId);

        // Assumes each entry maps "ScreenTitle" to a String; any other type fails the cast.
        text.setText((String) history.get(position).get("ScreenTitle"));

        return view;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        // Ids are plain positions, so they do not follow an entry if the data ever moved.
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * No observers are kept, because the snapshot never changes after construction and so there is
     * nothing to notify.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

}
