/*
 * Feeds the search screen's list with search results first and trend strings after them, both held
 * in one adapter. Positions are mapped across both lists by getItem, and getItemCount adds their
 * sizes. Binding picks the row style from the item's type: a trend shows only its label, while a
 * result shows the content area with image, title and owner, and hides the button and progress
 * bar. The clear methods skip the redraw when their list is already empty, while the setters
 * always redraw.
 */
package com.zenvira.playapod.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseRecyclerAdapter {
    /**
     * One row layout serves both kinds of item; onBindViewHolder toggles the label and content
     * area so only one is visible.
     */
    private class ViewHolder extends BaseViewHolder {
        TextView trendLabel;
        ViewGroup content;
        SimpleDraweeView showIcon;
        TextView titleLabel;
        TextView subtitleLabel;
        Button subButton;
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            trendLabel = itemView.findViewById(R.id.label);
            content = itemView.findViewById(R.id.content);
            showIcon = itemView.findViewById(R.id.podcast_image);
            titleLabel = itemView.findViewById(R.id.podcast_title);
            subtitleLabel = itemView.findViewById(R.id.podcast_subtitle);
            subButton = itemView.findViewById(R.id.podcast_edit_button);
            progressBar = itemView.findViewById(R.id.prog_bar);
        }
    }

    private ArrayList<String> _trends;
    private ArrayList<SearchFragment.SearchResult> _searchResults;

    public SearchAdapter(Context context) {
        super(context);

        _searchResults = new ArrayList<>();
        _trends = new ArrayList<>();
    }

    /**
     * Returns early when there is nothing to remove, so no needless redraw is triggered.
     */
    public void clearResults() {
        if (_searchResults.size() == 0) return;
        _searchResults.clear();
        notifyDataSetChanged();
    }

    /**
     * Like clearResults, this only redraws when a trend was actually removed.
     */
    public void clearTrends() {
        if (_trends.size() == 0) return;
        _trends.clear();
        notifyDataSetChanged();
    }

    /**
     * Search results take the first positions and trends follow. With 3 results and 2 trends,
     * position 4 becomes 4 - 3 = 1, the second trend, and position 5 falls outside both lists and
     * returns null.
     */
    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < _searchResults.size()) return _searchResults.get(position);
        position -= _searchResults.size();
        if (position >= 0 && position < _trends.size()) return _trends.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return getSearchCount() + getTrendCount();
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hash code as its id and falls back to the position when no item exists
        // there.
        Object item = getItem(position);
        return (item == null) ? position : item.hashCode();
    }

    public int getSearchCount() {
        return _searchResults.size();
    }

    public int getTrendCount() {
        return _trends.size();
    }

    /**
     * Copies the given results into the adapter's own list; null leaves it empty, and the list is
     * redrawn in either case.
     */
    public void setSearchResults(List<SearchFragment.SearchResult> results) {
        _searchResults.clear();
        if (results != null) {
            _searchResults.addAll(results);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the trend entries the same way, so passing null clears them.
     */
    public void setTrends(List<String> results) {
        _trends.clear();
        if (results != null) {
            _trends.addAll(results);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The cast holds because onCreateViewHolder only creates this ViewHolder type.
        ViewHolder vh = (ViewHolder)holder;
        Object obj = getItem(position);
        if (obj instanceof String) {
            String trend = (String)obj;
            vh.trendLabel.setText(trend);
            // Both visibilities are set on every bind because a recycled row may last have shown a
            // search result.
            vh.trendLabel.setVisibility(View.VISIBLE);
            vh.content.setVisibility(View.GONE);
        } else if (obj instanceof SearchFragment.SearchResult) {
            SearchFragment.SearchResult searchResult = (SearchFragment.SearchResult) obj;
            vh.content.setVisibility(View.VISIBLE);
            vh.trendLabel.setVisibility(View.GONE);

            vh.titleLabel.setText(searchResult.name);
            vh.subtitleLabel.setText(searchResult.owner);
            ImageUtils.loadImageUrl(searchResult.image, vh.showIcon);
            // Result rows here never show the subscribe button or progress bar, so both are hidden
            // in case the layout shows them by default.
            vh.subButton.setVisibility(View.GONE);
            vh.progressBar.setVisibility(View.GONE);
        } else { // Safety in case of problems
            // The empty image resource clears any image left from a recycled row.
            vh.showIcon.setImageResource(0);
            vh.trendLabel.setText("");
            vh.titleLabel.setText("");
            vh.subtitleLabel.setText("");
            vh.subButton.setVisibility(View.GONE);
            vh.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_search_item, parent, false);
        return new ViewHolder(view);
    }
}
