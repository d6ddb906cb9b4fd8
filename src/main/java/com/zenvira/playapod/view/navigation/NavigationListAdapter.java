/*
 * Adapts a flat list of NavigationItem objects for a list view, exposing only items whose hidden
 * flag is false. notifyDataSetChanged rebuilds the visible list, and every mutator here calls it,
 * so getCount, getItem and getView read the same filtered list. Each row uses one layout holding
 * two text views. A header shows the header text on a transparent background. A menu item shows
 * the item text with the theme's selectable background. A selected item's icon is tinted with the
 * accent color.
 */
package com.zenvira.playapod.view.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.utils.ThemeUtils;

import java.util.ArrayList;

public class NavigationListAdapter extends BaseAdapter {
    public static final String TAG = "NavigationListAdapter";

    /**
     * All added items in order. _visibleItems is the non-hidden subset, and adapter positions
     * index into it.
     */
    private final ArrayList<NavigationItem> _items;
    private final ArrayList<NavigationItem> _visibleItems;
    /**
     * Built once from the theme's accent color. SRC_ATOP paints that color over the icon's opaque
     * pixels, so the icon keeps its shape.
     */
    private final ColorFilter _selectedColorFilter;
    private final Context _context;

    private void refreshVisibleItems() {
        _visibleItems.clear();
        for (int i = 0; i < _items.size(); i++) {
            NavigationItem item = _items.get(i);
            if (item.hidden == false) {
                _visibleItems.add(item);
            }
        }
    }

    /**
     * Resolves selectableItemBackground through the view's own theme to give menu rows press
     * feedback. Header rows get a transparent background instead.
     */
    private void setSelectableBackground(View view) {
        if (view != null && view.getContext() != null) {
            Resources.Theme theme = view.getContext().getTheme();
            if (theme != null) {
                TypedValue value = new TypedValue();
                theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                view.setBackgroundResource(value.resourceId);
            }
        }
    }

    public NavigationListAdapter(Context context) {
        _context = context;
        _items = new ArrayList<>();
        _visibleItems = new ArrayList<>();

        int accentColor = ThemeUtils.getColorAttribute(context, R.attr.colorAccent);
        _selectedColorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void addNavigationItem(NavigationItem item) {
        if (item != null) {
            _items.add(item);
            notifyDataSetChanged();
        }
    }

    public void addNavigationItem(int id, int iconId, int titleId, int flags) {
        addNavigationItem(new NavigationItem(id, iconId, titleId, flags));
    }

    public void addNavigationItem(int id, int iconId, int titleId) {
        addNavigationItem(new NavigationItem(id, iconId, titleId));
    }

    /**
     * Walks adapter positions, so it clears only visible items; a hidden item keeps its selected
     * flag.
     */
    public void clearSelected() {
        NavigationItem item;
        for (int i = 0; i < this.getCount(); i++) {
            item = getItem(i);
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _visibleItems.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        NavigationItem item = null;
        if (position >= 0 && position < _visibleItems.size()) {
            item = _visibleItems.get(position);
        }
        return item;
    }

    /**
     * Uses the item's identity hash, which NavigationItem does not override, so an item keeps its
     * id as other items are hidden. A position out of range gives 0.
     */
    @Override
    public long getItemId(int position) {
        NavigationItem item = getItem(position);
        if (item != null) {
            return item.hashCode();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.navigation_layout_item, parent, false);
        }
        // Left safe-area padding is applied on every bind, whether the view is new or reused.
        EdgeUtils.setSafePadding(view, EdgeUtils.Sides.LEFT);

        NavigationItem item = getItem(position);
        if (item == null) {
            return null;
        }

        // NavigationItem caches a mutated drawable, so the filter set below stays on that item's
        // icon until a later bind sets it to null.
        Drawable icon = item.getIcon(_context);
        String title = item.getTitle(_context);

        if (icon != null) {
            icon.setColorFilter(item.selected ? _selectedColorFilter : null);
        }
        TextView itemText = view.findViewById(R.id.navMenuItemText);
        TextView headerText = view.findViewById(R.id.navMenuHeaderText);
        if (item.viewType == NavigationItem.VIEW_TYPE_HEADER) {
            itemText.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);

            headerText.setText(title);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(headerText, icon, null, null, null);
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            headerText.setVisibility(View.GONE);
            itemText.setVisibility(View.VISIBLE);

            itemText.setText(title);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemText, icon, null, null, null);
            setSelectableBackground(view);
        }

        return view;
    }

    /**
     * Rebuilds the visible list before observers are told, so every add, hide and select reaches
     * the view through this one path.
     */
    @Override
    public void notifyDataSetChanged() {
        refreshVisibleItems();
        super.notifyDataSetChanged();
    }

    /**
     * Notifies only when a flag really changes, so repeated calls with the same value cause no
     * redraw.
     */
    public void setHidden(int itemId, boolean isHidden) {
        NavigationItem item;
        for (int i = 0; i < _items.size(); i++) {
            item = _items.get(i);
            if (item.itemId == itemId && item.hidden != isHidden) {
                item.hidden = isHidden;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Stops at the first item with the id whether or not anything changed. Selecting one item does
     * not clear the others.
     */
    public void setSelected(int itemId, boolean isSelected) {
        NavigationItem item;
        for (int i = 0; i < _items.size(); i++) {
            item = _items.get(i);
            if (item.itemId == itemId) {
                if (item.selected != isSelected) {
                    item.selected = isSelected;
                    notifyDataSetChanged();
                    return;
                }
                // Otherwise we don't have to do anything since it's already set.
                return;
            }
        }
    }

}
