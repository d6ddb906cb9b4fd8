/*
 * Backs the recommendation screen's list, holding two separate lists (the user's shows and the
 * recommendation results) and showing only one of them depending on the view mode. getItem,
 * getItemCount and onBindViewHolder all switch on the same mode, so changing the mode changes what
 * every position means. The setters replace a list's contents but only trigger a redraw when that
 * list is the one on screen, while setViewMode always redraws. Every row is inflated from one
 * layout and bound either as a show, as a recommendation, or cleared when the position has no
 * item.
 */
package com.zenvira.playapod.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendAdapter extends BaseRecyclerAdapter {
    public static final String TAG = "RecommendAdapter";

    private class ShowViewHolder extends BaseViewHolder {
        SimpleDraweeView showIcon;
        TextView titleLabel;
        TextView subtitleLabel;

        ShowViewHolder(View itemView) {
            super(itemView);
            showIcon = itemView.findViewById(R.id.podcast_image);
            titleLabel = itemView.findViewById(R.id.podcast_title);
            subtitleLabel = itemView.findViewById(R.id.podcast_subtitle);
        }
    }

    /**
     * Mode 0 shows _showList; any other value shows _resultList, because every check compares only
     * against 0.
     */
    private int _viewMode = 0;
    private List<PodcastShow> _showList = new ArrayList<>();
    private List<RecommendFragment.RecommendResult> _resultList = new ArrayList<>();

    public RecommendAdapter(Context context) {
        super(context);
    }

    @Override
    public Object getItem(int position) {
        if (_viewMode == 0) {
            // An out-of-range position yields null, which onBindViewHolder renders as a blank row
            // and getItemId replaces with the position.
            if (position < 0 || position >= _showList.size()) return null;
            return _showList.get(position);
        } else {
            if (position < 0 || position >= _resultList.size()) return null;
            return _resultList.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return (_viewMode == 0) ? _showList.size() : _resultList.size();
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // The item's hash code serves as the row id because the fragment turns on stable ids for
        // this adapter; a null item falls back to its position.
        return (item == null) ? position : item.hashCode();
    }

    /**
     * Copies the entries into the adapter's own list, so a null argument leaves the list empty
     * rather than failing.
     */
    public void setResultList(List<RecommendFragment.RecommendResult> list) {
        _resultList.clear();
        if (list != null) _resultList.addAll(list);
        // The results are hidden in mode 0, so no redraw is needed; the next setViewMode(1)
        // redraws with the new list.
        if (_viewMode == 1) notifyDataSetChanged();
    }

    public void setShowList(List<PodcastShow> list) {
        _showList.clear();
        if (list != null) _showList.addAll(list);
        if (_viewMode == 0) notifyDataSetChanged();
    }

    public void setViewMode(int viewMode) {
        _viewMode = viewMode;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The cast holds because onCreateViewHolder only ever creates ShowViewHolder instances.
        ShowViewHolder vh = (ShowViewHolder)holder;
        Object item = getItem(position);
        if (item instanceof PodcastShow) {
            PodcastShow show = (PodcastShow)item;
            vh.titleLabel.setText(show.getDisplayTitle());
            vh.subtitleLabel.setText(Utils.convertMinutesToDescription(show.totalMinutes, true));
            ImageUtils.loadImageUrl(show.imageUrl, vh.showIcon);
        } else if (item instanceof RecommendFragment.RecommendResult) {
            RecommendFragment.RecommendResult result = (RecommendFragment.RecommendResult)item;
            vh.titleLabel.setText(result.label);
            vh.subtitleLabel.setText(result.artist);
            ImageUtils.loadImageUrl(result.imageUrl, vh.showIcon);
        } else {
            // Clears a recycled row so it does not keep showing the image and text of whatever
            // item it held before.
            vh.showIcon.setImageResource(0);
            vh.titleLabel.setText("");
            vh.subtitleLabel.setText("");
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_base_show_item, parent, false);
        return new ShowViewHolder(view);
    }
}
