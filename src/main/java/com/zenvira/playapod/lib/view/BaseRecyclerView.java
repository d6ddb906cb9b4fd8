/*
 * RecyclerView that gives long-pressed items a context menu carrying the item's adapter position
 * and id. showContextMenuForChild records these in a stored info object before the framework
 * builds the menu, and getContextMenuInfo hands that same object to the menu callbacks.
 */
package com.zenvira.playapod.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that supports ContextMenus on longHold
 */
public class BaseRecyclerView extends RecyclerView {

    /**
     * Context menu info for recyclerview items.
     */
    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public RecyclerViewContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
        final public int position;
        final public long id;
    }

    /**
     * Null until the first long press at a valid position; it is replaced only on such a press.
     */
    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        final long longPressId = getAdapter().getItemId(longPressPosition);

        // A negative position, as for a view not bound to an adapter item, shows no menu and
        // leaves the stored info as it was.
        if (longPressPosition >= 0) {
            mContextMenuInfo = new RecyclerViewContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }
}
