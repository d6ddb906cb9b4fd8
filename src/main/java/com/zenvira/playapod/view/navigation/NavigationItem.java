/*
 * Models one navigation menu entry with an integer id, a view type that chooses row or header
 * layout, and public selected and hidden flags. Children are kept in insertion order, and a second
 * list caches the non-hidden ones. The cache is rebuilt after each add or visibility change made
 * through the item, so index access and counts see only visible children, while lookup by id
 * searches all of them. The icon and title load lazily from resource ids and are then cached.
 */
package com.zenvira.playapod.view.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class NavigationItem {

    public static final int VIEW_TYPE_MENU = 0;
    public static final int VIEW_TYPE_HEADER = 1;

    /**
     * Setting a child's public hidden field directly skips the rebuild of _visibleChildren, so
     * changes go through setChildHidden.
     */
    private ArrayList<NavigationItem> _children;
    private ArrayList<NavigationItem> _visibleChildren;
    private Drawable _icon;
    private String _title;
    private int _iconId;
    private int _titleId;

    public int itemId;
    public int viewType;
    public boolean selected = false;
    public boolean hidden = false;

    public NavigationItem(int id, int iconId, int titleId) {
        itemId = id;
        viewType = VIEW_TYPE_MENU;
        _iconId = iconId;
        _titleId = titleId;
        _children = new ArrayList<>();
        _visibleChildren = new ArrayList<>();
    }

    public NavigationItem(int id, int iconId, int titleId, int dataView) {
        itemId = id;
        viewType = dataView;
        _iconId = iconId;
        _titleId = titleId;
        _children = new ArrayList<>();
        _visibleChildren = new ArrayList<>();
    }

    private void refreshVisibleChildren() {
        _visibleChildren.clear();
        for (int i = 0; i < _children.size(); i++) {
            NavigationItem child = _children.get(i);
            if (child.hidden == false) {
                _visibleChildren.add(child);
            }
        }
    }

    public void addChild(NavigationItem child) {
        if (child != null) {
            _children.add(child);
            refreshVisibleChildren();
        }
    }

    /**
     * The index counts visible children only; an index out of range throws from ArrayList.get.
     */
    public NavigationItem getChild(int index) {
        return _visibleChildren.get(index);
    }
    /**
     * Also finds hidden children, and returns the first match or null.
     */
    public NavigationItem getChildById(int id) {
        for (int i = 0; i < _children.size(); i++) {
            NavigationItem item = _children.get(i);
            if (item.itemId == id) {
                return item;
            }
        }
        return null;
    }

    public int getChildCount() {
        return _visibleChildren.size();
    }

    /**
     * Loads the drawable once and mutates it, so color filters set on it do not change other
     * drawables from the same resource. An icon id of 0 gives null.
     */
    public Drawable getIcon(Context context) {
        if (_icon == null && _iconId != 0) {
            Drawable d = ContextCompat.getDrawable(context, _iconId);
            if (d != null) {
                _icon = d.mutate();
            }
        }
        return _icon;
    }

    /**
     * A title id of 0 gives null. Once loaded, the string stays cached and later contexts are
     * ignored.
     */
    public String getTitle(Context context) {
        if (_title == null && _titleId != 0) {
            _title = context.getString(_titleId);
        }
        return _title;
    }

    /**
     * Returns true only when a child with that id exists and its flag actually changed, which also
     * rebuilds the visible list.
     */
    public boolean setChildHidden(int id, boolean isHidden) {
        NavigationItem child = getChildById(id);
        if (child != null) {
            if (child.hidden != isHidden) {
                child.hidden = isHidden;
                refreshVisibleChildren();
                return true;
            }
        }
        return false;
    }

    public void addChild(int id, int iconId, int titleId) {
        addChild(new NavigationItem(id, iconId, titleId));
    }
}
