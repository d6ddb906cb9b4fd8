/*
 * Places every row of a ListAdapter as a direct child of a vertical LinearLayout, with no
 * scrolling or view recycling. A DataSetObserver on the current adapter calls refreshList on each
 * change and drops the adapter when it is invalidated. refreshList binds row i into existing child
 * i, adds views for new positions, and removes trailing children when the adapter shrinks. Clicks
 * on a row are forwarded to the OnItemClickListener with the adapter, the position and the row
 * view.
 */
package com.zenvira.playapod.view.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class NavigationStaticListView extends LinearLayout {

    private ListAdapter _listAdapter;
    private ListObserver _listObserver;
    private OnItemClickListener _clickListener;

    public interface OnItemClickListener {
        void onItemClick(ListAdapter adapter, int position, View view);
    }

    private class ListObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            refreshList();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            setAdapter(null);
        }
    }

    /**
     * Registers at most one observer, and only when an adapter is set. unregisterObserver clears
     * the field so the next adapter gets a fresh observer.
     */
    private void registerObserver() {
        if (_listObserver == null && _listAdapter != null) {
            _listObserver = new ListObserver();
            _listAdapter.registerDataSetObserver(_listObserver);
        }
    }

    private void setup(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
    }

    private void unregisterObserver() {
        if (_listObserver != null && _listAdapter != null) {
            _listAdapter.unregisterDataSetObserver(_listObserver);
            _listObserver = null;
        }
    }

    public NavigationStaticListView(Context context) {
        super(context);
        setup(context, null);
    }

    /**
     * Passes child i as convertView so the adapter rebinds it in place. For example, growing from
     * 3 to 5 items rebinds children 0 to 2 and appends two new views; shrinking back to 3 removes
     * the last two.
     */
    public void refreshList() {
        if (_listAdapter == null) {
            removeAllViews();
            return;
        }
        for (int i = 0; i < _listAdapter.getCount(); i++) {
            View current = getChildAt(i);
            View v = _listAdapter.getView(i, current, this);
            if (current == null && v != null) {
                final int position = i;
                // The listener is attached only when a view is first added, and it captures that
                // position and view. Reused children keep the listener from when they were added.
                v.setOnClickListener(clicked -> {
                    if (_clickListener != null) {
                        _clickListener.onItemClick(_listAdapter, position, v);
                    }
                });
                addView(v);
            }
        }
        // Trims from the end until the child count matches the adapter count.
        while (getChildCount() > _listAdapter.getCount()) {
            View current = getChildAt(getChildCount() - 1);
            if (current != null) {
                removeView(current);
            }
        }
    }

    public NavigationStaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public NavigationStaticListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavigationStaticListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    /**
     * Detaches the observer from the old adapter before the swap, so that adapter no longer
     * triggers refreshes. Passing null removes all rows.
     */
    public void setAdapter(ListAdapter adapter) {
        unregisterObserver();

        _listAdapter = adapter;

        registerObserver();
        refreshList();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        _clickListener = listener;
    }
}
