/*
 * Shows featured results either as a grid of image tiles or as a list topped by one header row
 * holding a shared image. setResults copies the items and picks the mode: list when every
 * non-empty image URL is the same, grid as soon as two differ or when there are no results. The
 * mode drives getItemCount, getItem's index offset and getItemViewType, and so which layout
 * onCreateViewHolder inflates, so all rows of one pass share one holder type. Grid tiles take
 * their width from setGridItemWidth, and ResultItem parses each entry from JSON.
 */
package com.zenvira.playapod.view.featured;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FeaturedAdapter extends BaseRecyclerAdapter {

    public static final String TAG = "FeaturedAdapter";

    /**
     * 0 is grid and 1 is list with a header row; it doubles as the only view type.
     */
    private int _viewMode;

    private int _gridItemWidth;
    /**
     * Template built by setGridItemWidth; it stays null until a width is set, and until then grid
     * tiles keep their inflated layout params.
     */
    private RecyclerView.LayoutParams _gridItemLayoutParams;

    private List<ResultItem> _results;

    public FeaturedAdapter(Context context) {
        super(context);

        _viewMode = 0;
        _gridItemWidth = 0;

        _results = new ArrayList<>();
    }

    /**
     * Image for the header row: the first non-empty image among the results, or an empty string
     * when none has one.
     */
    private String getFirstImageUrl() {
        ResultItem item;
        for (int i = 0; i < _results.size(); ++i) {
            item = _results.get(i);
            if (item.image != null && item.image.length() > 0) {
                return item.image;
            }
        }
        return "";
    }

    /**
     * Resets to grid mode so the header row goes away with the data; on an empty list nothing
     * happens, not even a notify.
     */
    public void clearResults() {
        if (_results.size() != 0) {
            _results.clear();
            _viewMode = 0;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (_viewMode == 1) {
           // List mode adds one row for the header at position 0, so 3 results give 4 rows.
           return _results.size() + 1;
        }
        return _results.size();
    }

    @Override
    public long getItemId(int index) {
        // The header row and out-of-range positions all get id 0.
        ResultItem item = getItem(index);
        if (item == null) {
            return 0;
        }
        return item.id.hashCode();
    }

    public int getViewMode() {
        return _viewMode;
    }

    public void setGridItemWidth(int width) {
        // An unchanged width returns early to skip a full rebind; a new width rebuilds the
        // template with WRAP_CONTENT height.
        if (width == _gridItemWidth) {
            return;
        }
        _gridItemWidth = width;
        _gridItemLayoutParams = new RecyclerView.LayoutParams(_gridItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        notifyDataSetChanged();
    }

    public void setResults(List<ResultItem> results) {
        _results.clear();
        if (results != null) {
            _results.addAll(results);
        }

        // List layout with a header when all results share one image, grid layout otherwise
        String lastImageUrl = "";
        int viewMode = _results.size() > 0 ? 1 : 0;
        ResultItem item;
        // Example: images a, empty, a keep mode 1, since an empty image is skipped once a
        // reference exists; a then b drop to 0 and stop the loop. If the first image is empty, the
        // next one becomes the reference, and if all are empty the mode stays 1.
        for (int i = 0; i < _results.size(); ++i) {
            item = _results.get(i);
            if (lastImageUrl.length() == 0) {
                lastImageUrl = item.image;
            }
            else if (item.image.length() > 0 && !lastImageUrl.equals(item.image)) {
                viewMode = 0;
                break;
            }
        }

        _viewMode = viewMode;
        notifyDataSetChanged();
    }

    @Override
    public ResultItem getItem(int index) {
        // Shifts past the header in list mode: position 1 reads result 0, and position 0 yields
        // null.
        int modIndex = index + (_viewMode == 1 ? -1 : 0);
        if (modIndex < 0 || modIndex >= _results.size()) {
            return null;
        }
        return _results.get(modIndex);
    }

    private class ListViewHolder extends BaseViewHolder {
        ViewGroup header;
        SimpleDraweeView image;
        ViewGroup content;
        TextView titleLabel;
        TextView subtitleLabel;
        ImageView accessoryIcon;

        ListViewHolder(View itemView) {
            super(itemView);
            header = mRootView.findViewById(R.id.header);
            image = mRootView.findViewById(R.id.showIcon);
            content = mRootView.findViewById(R.id.content);
            titleLabel = mRootView.findViewById(R.id.nameLabel);
            subtitleLabel = mRootView.findViewById(R.id.subtitleLabel);
            accessoryIcon = mRootView.findViewById(R.id.accessoryIcon);
        }
    }

    private class GridViewHolder extends BaseViewHolder {
        ViewGroup detailsGroup;
        TextView titleLabel;
        SimpleDraweeView featureImageView;

        GridViewHolder(View itemView) {
            super(itemView);
            detailsGroup= (ViewGroup) mRootView.findViewById(R.id.detailsGroup);
            titleLabel = mRootView.findViewById(R.id.titleLabel);
            featureImageView = mRootView.findViewById(R.id.featureImageView);
        }
    }

    @Override
    public int getItemViewType(int index) {
        // Every row reports the current mode, so a mode change followed by notifyDataSetChanged
        // makes the RecyclerView create holders of the new kind.
        return _viewMode;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewMode) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewMode == 0) {
            View itemView = inflater.inflate(R.layout.list_item_featured_grid, parent, false);
            return new GridViewHolder(itemView);
        }
        else {
            View itemView = inflater.inflate(R.layout.list_item_featured_list, parent, false);
            return new ListViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder_, int index) {

        // In list mode position 0 is the header: the text content and accessory are hidden and the
        // row is disabled, leaving only the shared image.
        if (holder_ instanceof ListViewHolder && index==0) {
            ListViewHolder vh = (ListViewHolder) holder_;
            vh.content.setVisibility(View.GONE);
            vh.header.setVisibility(View.VISIBLE);
            vh.accessoryIcon.setVisibility(View.GONE);
            vh.mRootView.setEnabled(false);
            ImageUtils.loadImageUrl(getFirstImageUrl(), vh.image);
            return;
        }

        ResultItem item = getItem(index);
        if (item == null) {
            return;
        }

        if (holder_ instanceof GridViewHolder) {
            GridViewHolder vh = (GridViewHolder) holder_;

            if (_gridItemLayoutParams != null) {
                // Each tile gets its own copy of the template rather than sharing one params
                // object across views.
                vh.mRootView.setLayoutParams(new RecyclerView.LayoutParams(_gridItemLayoutParams));
            }
            vh.detailsGroup.setVisibility(View.VISIBLE);
            vh.titleLabel.setText(item.name);

            ImageUtils.loadImageUrl(item.image, vh.featureImageView);
        }
        else {
            ListViewHolder vh = (ListViewHolder) holder_;
            // A recycled list holder may have served as the header, so visibility and enabled
            // state are restored on every item row.
            vh.content.setVisibility(View.VISIBLE);
            vh.header.setVisibility(View.GONE);
            vh.accessoryIcon.setVisibility(View.VISIBLE);
            vh.mRootView.setEnabled(true);

            String title = item.name;
            String subtitle = "";

            // A name like "Foo - Bar" splits into Foo and Bar, and the swap below shows Bar as the
            // title over Foo; text after a second dash is dropped, and a name with no dash is
            // shown whole with no subtitle.
            String[] titleSplit = title.split("-");
            if (titleSplit.length > 1) {
                title = titleSplit[0].trim();
                subtitle = titleSplit[1].trim();
            }

            if (subtitle.length() > 0) {
                String temp = subtitle;
                subtitle = title;
                title = temp;
            }

            vh.titleLabel.setText(title);
            vh.subtitleLabel.setText(subtitle);
            vh.accessoryIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * One featured entry read from JSON, with empty strings and 0 passed as defaults for missing
     * keys; the "mediatype" key fills mediaType.
     */
    public static class ResultItem {
        public String id;
        public String name;
        public String rss;
        public String api;
        public String image;
        public String website;
        public String category;
        public String mediaType;
        public String owner;
        public long ranking;
        public long total;

        public ResultItem(JsonObject json) {
            this.id = JsonHelper.getStringForKey(json, "id", "");
            this.name = JsonHelper.getStringForKey(json, "name", "");
            this.rss = JsonHelper.getStringForKey(json, "rss", "");
            this.api = JsonHelper.getStringForKey(json, "api", "");
            this.image = JsonHelper.getStringForKey(json, "image", "");
            this.website = JsonHelper.getStringForKey(json, "website", "");
            this.category = JsonHelper.getStringForKey(json, "category", "");
            this.mediaType = JsonHelper.getStringForKey(json, "mediatype", "");
            this.owner = JsonHelper.getStringForKey(json, "owner", "");
            this.ranking = JsonHelper.getLongForKey(json, "ranking", 0);
            this.total = JsonHelper.getLongForKey(json, "total", 0);
        }

        /**
         * An entry without an rss URL counts as a category, and any entry with one as a show.
         */
        public boolean isCategory() {
            return (this.rss == null || this.rss.length() == 0);
        }

        public boolean isShow() {
            return !isCategory();
        }

        /**
         * Requires a non-empty id and name; other fields may be empty.
         */
        public boolean valid() {
            return (this.id != null && this.id.length() > 0) && (this.name != null && this.name.length() > 0);
        }
    }
}
