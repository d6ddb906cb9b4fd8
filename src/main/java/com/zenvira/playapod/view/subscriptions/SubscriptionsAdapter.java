/*
 * A RecyclerView adapter that shows one flat list of section headers and podcast rows. The rows
 * are built either from PodcastShow objects or from raw key/value maps. addShows and addData
 * append a header when one is given, then one row per element, each stamped with a caller-chosen
 * tag; setItems replaces the list and clear empties it. onCreateViewHolder picks one of two
 * layouts by view type. onBindViewHolder fills rows tagged 1 from the map and all other podcast
 * rows from the show through PodcastManager, and applies the insets last passed to updateInsets.
 */
package com.zenvira.playapod.view.subscriptions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionsAdapter extends BaseRecyclerAdapter {
    public static final String TAG = "SubscriptionsAdapter";
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PODCAST = 1;

    /**
     * Null until updateInsets is first called; passed to EdgeUtils.applyInsets on every bind.
     */
    private Insets _sysInsets;

    /**
     * One list row. type selects the layout, and headers use only title. Podcast rows use show or
     * data depending on which constructor built them, and the other field keeps its empty default.
     */
    public static class PodcastListItem {
        public int type = 0;
        public String title = "";
        public PodcastShow show = new PodcastShow();

        public int tag = 0;
        public Map<String, Object> data = new HashMap<>();

        PodcastListItem(int t, String s) {
            type = t;
            title = s;
        }

        PodcastListItem(int t, int tg, String s, Map<String, Object> d) {
            type = t;
            tag = tg;
            title = s;
            if (d != null) {
                data = d;
            }
        }

        PodcastListItem(int t, int tg, String s, PodcastShow o) {
            type = t;
            tag = tg;
            title = s;
            if (o != null) {
                show = o;
            }
        }

        /**
         * Feeds getItemId. A podcast row returns the hash of the first non-empty value among the
         * show's uid, feedUrl, title and imageUrl, then the map's "uid", "name" and "rss". Because
         * show is never left null by the constructors, a non-empty show field wins over the map.
         * The same show listed in two sections gives equal values. equals is not overridden, so
         * the value matters only as an id.
         */
        @Override
        public int hashCode() {
            if (type == VIEW_TYPE_PODCAST) {
                if (show != null) {
                    if (show.uid.length() > 0) {
                        return show.uid.hashCode();
                    } else if (show.feedUrl.length() > 0) {
                        return show.feedUrl.hashCode();
                    } else if (show.title.length() > 0) {
                        return show.title.hashCode();
                    } else if (show.imageUrl.length() > 0) {
                        return show.imageUrl.hashCode();
                    }
                }
                if (data != null) {
                    String id = FirebaseHelper.getStringFromMap(data, "uid", "");
                    if (id.length() > 0) {
                        return id.hashCode();
                    }
                    String name = FirebaseHelper.getStringFromMap(data, "name", "");
                    if (name.length() > 0) {
                        return name.hashCode();
                    }
                    String feed = FirebaseHelper.getStringFromMap(data, "rss", "");
                    if (feed.length() > 0) {
                        return feed.hashCode();
                    }
                }
            } else {
                if (title.length() > 0) {
                    return title.hashCode();
                }
            }
            return super.hashCode();
        }
    }
    /**
     * Backing list in display order; every method that changes it calls notifyDataSetChanged
     * afterwards.
     */
    private final ArrayList<PodcastListItem> _items = new ArrayList<>();

    private final PodcastManager _manager;

    /**
     * Holds different views per viewType: a header holder finds only titleLabel, so its
     * podcast-only fields stay null.
     */
    private class ViewHolder extends BaseViewHolder {
        int viewType;

        TextView titleLabel;

        TextView subtitleLabel;
        TextView statsLabel;
        SimpleDraweeView showIcon;
        TextView badgeLabel;
        ProgressBar refreshProgress;

        ViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;
            if (viewType == VIEW_TYPE_HEADER) {
                titleLabel = itemView.findViewById(R.id.text_podcast_title);
                boolean dark = ThemeUtils.isNightModeEnabled(mContext);
                itemView.setBackgroundColor(ThemeUtils.getColor(mContext, dark ? R.color.blue_lighter : R.color.grey_200));
            } else if (type == VIEW_TYPE_PODCAST) {

                titleLabel = itemView.findViewById(R.id.text_podcast_title);
                subtitleLabel = itemView.findViewById(R.id.text_podcast_subtitle);
                statsLabel = itemView.findViewById(R.id.text_podcast_stats);
                showIcon = itemView.findViewById(R.id.image_podcast_logo);
                badgeLabel = itemView.findViewById(R.id.badge_listen_count);
                refreshProgress = itemView.findViewById(R.id.progress_loading);

                // Badge background and progress-bar styling are applied once when the holder is
                // created, not on each bind.
                badgeLabel.setBackground(ThemeUtils.getBadgeDrawable(mContext));
                ThemeUtils.setupBadgeProgressBar(refreshProgress);
            }
        }
    }

    public SubscriptionsAdapter(Context c) {
        super(c);
        // Used during bind to build the styled title, subtitle and summary text and to check
        // whether a show is pending.
        _manager = PodcastManager.getInstance(c);
    }

    /**
     * Appends without clearing and skips a null or empty header. For example, addShows(0,
     * "Subscribed", a list of three shows) adds four items: one header and three rows tagged 0.
     */
    public void addShows(int tag, String header, List<PodcastShow> list) {
        if (header != null && header.length() > 0) {
            PodcastListItem item = new PodcastListItem(VIEW_TYPE_HEADER, header);
            _items.add(item);
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PodcastShow show = list.get(i);
                PodcastListItem item = new PodcastListItem(VIEW_TYPE_PODCAST, tag, "", show);
                _items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    public void clear() {
        _items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Same as addShows but the rows carry maps. Only rows with tag 1 are bound from the map; any
     * other tag is rendered from the default PodcastShow.
     */
    public void addData(int tag, String header, List<Map<String, Object>> list) {
        if (header != null && header.length() > 0) {
            PodcastListItem item = new PodcastListItem(VIEW_TYPE_HEADER, header);
            _items.add(item);
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> data = list.get(i);
                PodcastListItem item = new PodcastListItem(VIEW_TYPE_PODCAST, tag, "", data);
                _items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public long getItemId(int pos) {
        PodcastListItem o = getItem(pos);
        if (o == null) {
            return pos;
        }

        return o.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position reports the header type, so onCreateViewHolder still gets a
        // known layout.
        PodcastListItem o = getItem(position);
        if (o == null) {
            return VIEW_TYPE_HEADER;
        }

        return o.type;
    }

    public void setItems(List<PodcastListItem> items) {
        _items.clear();
        if (items != null) {
            _items.addAll(items);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Compares references, so a new Insets object with equal values still rebinds every row.
     */
    public void updateInsets(Insets sysInsets) {
        if (_sysInsets != sysInsets) {
            _sysInsets = sysInsets;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public PodcastListItem getItem(int position) {
        if (position >= 0 && position < _items.size()) {
            return _items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        PodcastListItem item = getItem(position);

        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder)holder;

            // Runs on every bind so that rows pick up the insets stored by updateInsets after its
            // full refresh.
            EdgeUtils.applyInsets(viewHolder.mRootView, 5, _sysInsets);

            if (viewHolder.viewType == VIEW_TYPE_HEADER) {
                viewHolder.titleLabel.setText(item.title);
            } else if (viewHolder.viewType == VIEW_TYPE_PODCAST) {
                // Holders are recycled between map rows and show rows, so each branch sets the
                // text, visibility and icon styling it relies on.
                if (item.tag == 1) {
                    String name = FirebaseHelper.getStringFromMap(item.data, "name", "");
                    String image = FirebaseHelper.getStringFromMap(item.data, "image", "");

                    viewHolder.titleLabel.setText(name);
                    viewHolder.subtitleLabel.setText(R.string.trending_is_short);
                    viewHolder.subtitleLabel.setVisibility(View.VISIBLE);
                    // Unlike the show branch, this branch leaves statsLabel visibility unchanged
                    // and only clears the text.
                    viewHolder.statsLabel.setText("");

                    viewHolder.badgeLabel.setVisibility(View.GONE);
                    viewHolder.refreshProgress.setVisibility(View.GONE);

                    ImageUtils.loadImageUrl(image, viewHolder.showIcon);

                    // Clearing the background and tint undoes the coloring a custom-show row may
                    // have left on this recycled holder.
                    viewHolder.showIcon.setBackgroundColor(Color.TRANSPARENT);
                    viewHolder.showIcon.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
                } else {
                    SpannableString titleString = _manager.buildShowTitle(item.show, 16, true);
                    viewHolder.titleLabel.setText(titleString);

                    SpannableString subtitleString = _manager.buildShowSubtitle(item.show, 15, true);
                    viewHolder.subtitleLabel.setText(subtitleString);
                    // An empty subtitle is hidden with GONE so the remaining lines close up.
                    viewHolder.subtitleLabel.setVisibility(subtitleString.length() == 0 ? View.GONE : View.VISIBLE);

                    SpannableString summaryString = _manager.buildShowSummary(item.show, 14, true);
                    viewHolder.statsLabel.setText(summaryString);
                    viewHolder.statsLabel.setVisibility(summaryString.length() == 0 ? View.GONE : View.VISIBLE);

                    boolean isPending = _manager.isShowPending(item.show);

                    // INVISIBLE rather than GONE keeps the indicator's space in the layout, so the
                    // row does not shift when pending state changes.
                    viewHolder.refreshProgress.setVisibility(isPending ? View.VISIBLE : View.INVISIBLE);

                    String badgeString = Utils.numberAsStringWithUnitsOfMeasure(item.show.totalNew);

                    // The badge shows only when there are new episodes and no refresh is pending,
                    // so the badge and the progress indicator never appear at the same time. For
                    // example, totalNew 3 with pending false shows the badge, and totalNew 0 hides
                    // it.
                    viewHolder.badgeLabel.setVisibility(item.show.totalNew > 0 && !isPending ? View.VISIBLE : View.INVISIBLE);
                    viewHolder.badgeLabel.setText(badgeString);

                    ImageUtils.loadImageUrl(item.show.imageUrl, viewHolder.showIcon);

                    // Custom shows get a background color chosen from the row position plus a
                    // white tint. Other shows get both reset to transparent.
                    if (item.show.custom) {
                        int drawableColor = ImageUtils.getDefaultBackgroundColor(position);
                        viewHolder.showIcon.setBackgroundColor(drawableColor);
                        viewHolder.showIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        viewHolder.showIcon.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.showIcon.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Any view type other than the header, including unexpected values, inflates the podcast
        // row layout.
        if (viewType == VIEW_TYPE_HEADER) {
            itemView = inflater.inflate(R.layout.view_adapter_podcast_header, parent, false);
            return new ViewHolder(itemView, viewType);
        } else {
            itemView = inflater.inflate(R.layout.view_adapter_podcast_list, parent, false);
            return new ViewHolder(itemView, viewType);
        }
    }
}
