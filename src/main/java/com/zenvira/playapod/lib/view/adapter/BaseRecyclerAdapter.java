/*
 * Base RecyclerView adapter that wires every holder's root view to the adapter's click and
 * long-click listeners, gives it the theme's selectable background, and supports an edit mode in
 * which items are reordered by dragging registered handles. The ItemTouchHelper is attached only
 * while editing is on and the adapter is attached to a RecyclerView, and setEditing and
 * onAttachedToRecyclerView each check the other condition. During a drag, onMove asks the
 * OnItemEditListener to reorder the data and notifies the move only when the listener reports a
 * change. Subclasses supply items, holders and binding.
 */
package com.zenvira.playapod.lib.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.BaseViewHolder> {
    /**
     * Inner (non-static) class, so its handlers read the adapter's mClickListener and
     * mLongClickListener at event time; listeners set after holders exist still apply.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;

        public BaseViewHolder(View v) {
            super(v);
            mRootView = v;
            mRootView.setOnClickListener(view -> {
                if (mClickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is
                    // being removed or before layout catches up; that value is passed to the
                    // listener unchanged.
                    int position = getAdapterPosition();
                    mClickListener.onItemClick(view, position);
                }
            });
            mRootView.setOnLongClickListener(view -> {
                if (mLongClickListener != null) {
                    int position = getAdapterPosition();
                    return mLongClickListener.onItemLongClick(view, position);
                }
                // Returning false leaves the long press unconsumed when no listener is set.
                return false;
            });
            // Uses the id resolved from the theme in the adapter constructor, which runs before
            // any holder can be created.
            mRootView.setBackgroundResource(_selectableBackgroundId);
        }

        /**
         * Called from the touch helper's clearView when a drag ends; restores the selectable
         * background in case the item's look was changed for the drag.
         */
        protected void onDragItemCleared() {
            mRootView.setBackgroundResource(_selectableBackgroundId);
        }

        /**
         * Hook run when a drag picks up this holder; it does nothing here, so a subclass can
         * override it to highlight the lifted item.
         */
        protected void onDragItemSelected() {

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Resource id of the theme's selectableItemBackground; stays zero if the theme does not
     * resolve the attribute.
     */
    private int _selectableBackgroundId = 0;

    private OnItemLongClickListener mLongClickListener;
    private OnItemClickListener mClickListener;

    protected Context mContext;

    // Edit mode items, if needed
    public interface OnItemEditListener {
        /**
         * Must apply the reorder to the backing data and return true if it did; only then is
         * notifyItemMoved sent.
         */
        boolean onItemMoved(int fromIndex, int toIndex);

        void onItemSwiped(int index, int direction);
    }

    private OnItemEditListener _editListener;
    private final ItemTouchHelper _editHandler;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; attachEditHelper needs it, so turning
     * editing on before attachment takes effect only once the adapter is attached.
     */
    private RecyclerView _attachedRecyclerView;

    private boolean _editMode = false;

    public BaseRecyclerAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot create adapter with null context.");
        }

        mContext = context;

        // Resolving with resolveRefs true follows theme references, so resourceId holds an id
        // usable with setBackgroundResource.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        _selectableBackgroundId = typedValue.resourceId;

        // Dragging is started only from registered drag handles; swiping is disabled
        _editHandler = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 4) {
            // Long-press drag is off, so a drag begins only through the startDrag call in
            // registerEditDragHandle.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // The helper calls this with a null holder when the drag ends; the instanceof
                // check skips that case.
                if (viewHolder instanceof BaseViewHolder) {
                    BaseViewHolder holder = (BaseViewHolder) viewHolder;

                    holder.onDragItemSelected();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Keep the dragged item inside the bounds of the list
                float top = viewHolder.itemView.getTop() + dY;
                float bottom = top + viewHolder.itemView.getHeight();

                // Example: list height 1000, item top 900, height 120, dY 50 gives bottom 1070, so
                // dY becomes 1000 - 120 - 900 = -20 and the item rests flush with the bottom. Item
                // top 100 with dY -150 gives top -50, so dY becomes -100 and the item stops at 0.
                if (top < 0) {
                    dY = -viewHolder.itemView.getTop();
                } else if (bottom > recyclerView.getHeight()) {
                    dY = recyclerView.getHeight() - viewHolder.itemView.getHeight() - viewHolder.itemView.getTop();
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                if (viewHolder instanceof BaseViewHolder) {
                    BaseViewHolder holder = (BaseViewHolder) viewHolder;

                    holder.onDragItemCleared();
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Positions are read before the listener changes the data, so the same pair goes
                // to notifyItemMoved. Outside edit mode or without a listener the move is refused
                // by returning false.
                int fromIndex = source.getAdapterPosition();
                int toIndex = target.getAdapterPosition();

                if (isEditing() && _editListener != null) {
                    boolean changed = _editListener.onItemMoved(fromIndex, toIndex);
                    if (changed) {
                        notifyItemMoved(fromIndex, toIndex);
                    }

                    // True tells ItemTouchHelper the holder now sits at the target position, so it
                    // keeps comparing the dragged item against its new neighbours.
                    return changed;
                }

                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (_editListener != null) {
                    _editListener.onItemSwiped(viewHolder.getAdapterPosition(), direction);
                }
            }
        });
    }

    /**
     * Returns null in the base class; a subclass that holds data overrides it.
     */
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        // Zero by default, so the base adapter shows no rows.
        return 0;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id, so an item's id changes whenever it moves.
        return i;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return null;
    }

    public boolean isEditing() {
        return _editMode;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it attaches or detaches the touch
     * helper, then notifyDataSetChanged rebinds every visible row so binding code can read the new
     * isEditing() value.
     */
    public void setEditing(boolean enabled) {
        if (_editMode != enabled) {
            _editMode = enabled;
            if (_editMode) {
                attachEditHelper();
            } else {
                detachEditHelper();
            }

            notifyDataSetChanged();
        }
    }

    public void setOnItemEditListener(OnItemEditListener listener) {
        _editListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    /**
     * No-op until the adapter is attached; onAttachedToRecyclerView calls it again when editing is
     * already on.
     */
    private void attachEditHelper() {
        if (_attachedRecyclerView != null && _editHandler != null) {
            _editHandler.attachToRecyclerView(_attachedRecyclerView);
        }
    }

    /**
     * attachToRecyclerView(null) removes the helper's touch and decoration hooks from whatever
     * list it was on.
     */
    private void detachEditHelper() {
        if (_editHandler != null) {
            _editHandler.attachToRecyclerView(null);
        }
    }

    /**
     * On ACTION_DOWN, and only while editing, the handle's touch listener starts a drag for this
     * holder and consumes the event. Other events, and all touches outside edit mode, return false
     * and flow on normally. Since long-press drag is disabled, this is the only way a drag starts.
     */
    public void registerEditDragHandle(BaseViewHolder holder, View editHandle) {
        if (holder == null || editHandle == null) {
            return;
        }

        editHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEditing() && _editHandler != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    _editHandler.startDrag(holder);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Clears whatever touch listener the handle has, not only the one set by
     * registerEditDragHandle; the holder argument is only null-checked.
     */
    public void unregisterDragHandle(BaseViewHolder holder, View editHandle) {
        if (holder == null || editHandle == null) {
            return;
        }

        editHandle.setOnTouchListener(null);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        _attachedRecyclerView = recyclerView;

        // If editing was enabled before attachment, its helper is attached here.
        if (isEditing()) {
            attachEditHelper();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // The editing state is kept, so reattaching to a list while still editing re-enables
        // dragging.
        detachEditHelper();

        _attachedRecyclerView = null;
    }


}
