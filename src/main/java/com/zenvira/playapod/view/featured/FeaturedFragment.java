/*
 * Shows featured podcast results as a grid or list and opens a show's episodes or a nested
 * category page when an item is tapped. Arguments set the type, subtype and name, and setupFeedUrl
 * takes the feed URL template from remote config. refreshFeed runs one request at a time, guarded
 * by _busy and _initializing, and refreshView builds the message, title and layout from those
 * flags and the adapter's contents. The view holder exists only between onCreateView and
 * onDestroyView, so each method that touches views, including the request callbacks, returns early
 * when it is null.
 */
package com.zenvira.playapod.view.featured;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.lib.webclient.CacheManager;
import com.zenvira.playapod.lib.webclient.WebClient;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.ArrayList;
import java.util.List;

public class FeaturedFragment extends PodcastFragment implements BaseRecyclerAdapter.OnItemClickListener {

    public static final String TAG = "FeaturedFragment";

    /** Constants used to create fragment with arguments */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_SUBTYPE = "subtype";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_NODE = "node";
    /**
     * Read by FeaturedTabFragment: EXTRA_TABS holds a JSON array string of objects with name, type
     * and subtype keys, and EXTRA_TABS_START holds the index of the tab selected first.
     */
    public static final String EXTRA_TABS = "tabs";
    public static final String EXTRA_TABS_START = "tabs_start";

    /** Stores references to views */
    private class ViewHolder {
        View root;
        ViewGroup content;
        TextView emptyView;
        LoadingView loadingView;
        SwipeRefreshLayout swipeRefresh;
        RecyclerView recyclerView;
        /**
         * Stays null until refreshView installs a grid or linear manager, so the adapter has no
         * layout until then.
         */
        RecyclerView.LayoutManager layoutManager;
        FeaturedAdapter adapter;
        /**
         * Attached to the list only while in list mode; refreshView adds it when leaving grid mode
         * and removes it when entering grid mode.
         */
        DividerItemDecoration itemDecoration;

        ViewHolder(final View root) {
            this.root = root;
            content = root.findViewById(R.id.content);
            swipeRefresh = root.findViewById(R.id.swipe_refresh);
            recyclerView = root.findViewById(R.id.recycler);
            emptyView = root.findViewById(android.R.id.empty);
            loadingView = root.findViewById(R.id.loading);
            adapter = new FeaturedAdapter(root.getContext());
            adapter.setHasStableIds(true);
            // Taps on items are routed to onItemClick below.
            adapter.setOnItemClickListener(FeaturedFragment.this);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            itemDecoration = new DividerItemDecoration(root.getContext(), DividerItemDecoration.VERTICAL);
        }
    }

    /** Fragment arguments and configuration */
    private ViewHolder _viewHolder;
    private String _type = "featured";
    private String _subType = "";
    private String _name = "";
    private String _feedUrl = "";
    /**
     * True while a request is in flight; it is cleared in both the success and the error callback,
     * so a failed request does not block later calls to refreshFeed.
     */
    private boolean _busy = false;
    /**
     * True while remote config is unavailable and no feed URL is known yet; refreshView shows the
     * loading message and refreshFeed does nothing until setupFeedUrl clears it.
     */
    private boolean _initializing = false;

    /**
     * Calculates the grid icon size based on the screen dimensions, reducing the number of
     * columns when a cell would be physically too small for the screen's dpi.
     */
    private void calculateGridIconSize() {

        if (getActivity() == null || _viewHolder == null) {
            return;
        }

        int maxColumns = 5, minColumns = 2;
        int minItems = 24;

        RecyclerView.LayoutManager layout = _viewHolder.layoutManager;
        // In list mode this does nothing, because only a grid needs a span count and cell width.
        if (layout instanceof GridLayoutManager) {

            GridLayoutManager gridLayout = (GridLayoutManager)layout;

            // Estimate a square cell size from the screen area divided by the number of
            // items, capped at 24 items.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Example: 1080x1920 pixels with 30 results gives 24 items, 2073600 / 24 = 86400, sqrt
            // = 293, 1080 / 293 = 3 columns, so cells are 360 pixels wide.
            float surfaceArea = width * height;
            int items = _viewHolder.adapter.getItemCount();
            // An empty adapter counts as one item, which keeps the division valid; the cell is
            // then clamped to the full width, giving 1 column, which is raised to minColumns.
            if (items < 1) {
                items = 1;
            }
            items = Math.min(minItems, items);
            float cellEstSize = surfaceArea / items;
            double root = Math.sqrt(cellEstSize);

            // Now clamp result between a minimum and maximum size based on actual screen width
            int cellSize = (int)root;
            if (cellSize < 100) {
                cellSize = 100;
            } else if (cellSize > width) {
                cellSize = width;
            }

            // Calculate number of columns
            int columns = width / cellSize;
            if (columns < minColumns) {
                columns = minColumns;
            } else if (columns > maxColumns) {
                columns = maxColumns;
            }

            // If a cell is narrower than 0.75 inches then reduce the number of
            // columns and try it again.
            cellSize = width / columns;
            float density = metrics.xdpi;
            // If xdpi is 0 or less the physical-size check is skipped and the pixel-based column
            // count stands.
            if (density > 0f) {
                float cellSizeInches = (float) cellSize / density;
                // Continuing the example, 360 px at 420 dpi is about 0.86 in and 3 columns stay;
                // at 500 dpi it is 0.72 in, so 2 columns of 540 px are used. The loop stops at
                // minColumns even if cells remain under 0.75 in.
                while (cellSizeInches < 0.75 && columns > minColumns) {
                    columns -= 1;
                    cellSize = width / columns;
                    cellSizeInches = (float) cellSize / density;
                }
            }

            gridLayout.setSpanCount(columns);
            // The width passed here is the width after the column count has been reduced, so items
            // fill each row.
            _viewHolder.adapter.setGridItemWidth(cellSize);
        }
    }

    /** Hides the message and loading spinner and shows the content */
    private void hideMessage() {
        if (_viewHolder == null) {
            return;
        }
        _viewHolder.content.setVisibility(View.VISIBLE);
        _viewHolder.emptyView.setVisibility(View.GONE);
        _viewHolder.loadingView.setText("");
        _viewHolder.loadingView.hide();
    }

    /** Parses the response json into a result list */
    private List<FeaturedAdapter.ResultItem> parseResponse(JsonObject json) {
        List<FeaturedAdapter.ResultItem> items = new ArrayList<>();
        // A response with no results array gives an empty list, and refreshView then shows the
        // empty message.
        JsonArray results = JsonHelper.getJsonArrayForKey(json, "results");
        if (results != null) {
            for (int i = 0, e = results.size(); i < e; ++i) {
                JsonObject item = JsonHelper.getJsonObjectFromArray(results, i);
                FeaturedAdapter.ResultItem resultItem = new FeaturedAdapter.ResultItem(item);
                // Entries the result item rejects are dropped, so the list may be shorter than the
                // results array.
                if (resultItem.valid()) {
                    items.add(resultItem);
                }
            }
        }
        return items;
    }

    /** Calls the server to get results */
    private void refreshFeed() {
        if (_viewHolder == null) {
            return;
        }

        // Prevents overlapping requests and requests made before remote config has supplied a URL.
        if (_initializing || _busy) {
            return;
        }

        if (_feedUrl == null || _feedUrl.length() == 0) {
            return;
        }

        // Expand config specifiers
        String url = _feedUrl.replace("{{type}}", _type).replace("{{subtype}}", _subType);
        url = PodcastManager.fillUrlTemplate(url);
        _busy = true;
        showMessage(getString(R.string.feeds_loading), true);
        WebClient.shared().getUrlResults(url, CacheManager.CACHE_MODE_HALFDAY, new WebClient.GetListener() {
            @Override
            public void onGetError(WebClient.Error error) {
                // Existing adapter results are kept, so refreshView shows them again, or the empty
                // message if there were none.
                Log.e(TAG, "Failed to get featured shows from server: " + error.getMessage());
                _busy = false;
                refreshView();
            }

            @Override
            public void onGetJson(JsonObject json) {
                // The view may have been destroyed while the request was in flight; the results
                // are then discarded, but _busy is still cleared below.
                if (_viewHolder != null) {
                    List<FeaturedAdapter.ResultItem> items = parseResponse(json);
                    _viewHolder.adapter.setResults(items);
                }
                // _busy must be cleared before refreshView, otherwise refreshView would keep
                // showing the loading message.
                _busy = false;
                refreshView();
            }
        });
    }

    /** Ensures the view shows the results of the page */
    private void refreshView() {
        if (_viewHolder == null) {
            return;
        }

        // Update message
        if (_busy || _initializing) {
            showMessage(getString(R.string.feeds_loading), true);
        } else if (_feedUrl == null || _feedUrl.length() == 0) {
            showMessage(getString(R.string.feeds_not_configured), false);
        } else if (_viewHolder.adapter.getItemCount() == 0) {
            showMessage(getString(R.string.feeds_empty), false);
        } else {
            hideMessage();
        }

        // Update action bar with the title
        if (_name != null && _name.length() > 0) {
            setActionBarTitle(Utils.capitalizeString(_name));
        } else if (_subType != null && _subType.length() > 0 && !_subType.equalsIgnoreCase("all")) {
            setActionBarTitle(Utils.capitalizeString(_subType));
        } else if (_type != null && _type.length() > 0) {
            setActionBarTitle(Utils.capitalizeString(_type));
        }

        int viewMode = _viewHolder.adapter.getViewMode();
        if (viewMode == 0) {

            // Configure grid layout
            if (!(_viewHolder.layoutManager instanceof GridLayoutManager)) {
                // The initial span count of 3 is replaced right away by calculateGridIconSize.
                _viewHolder.layoutManager = new GridLayoutManager(getContext(), 3);
                _viewHolder.recyclerView.removeItemDecoration(_viewHolder.itemDecoration);
                _viewHolder.recyclerView.setLayoutManager(_viewHolder.layoutManager);

                // Setup default background based on night mode
                boolean nightMode = ThemeUtils.isNightModeEnabled(getContext());
                int colorResId = nightMode ? R.color.md_grey_900 : R.color.md_grey_200;
                int bkgColor = ThemeUtils.getColor(getContext(), colorResId);
                _viewHolder.root.setBackgroundColor(bkgColor);
            }

            // Runs on every refresh because the item count, and with it the cell size, may have
            // changed.
            calculateGridIconSize();

            // We don't need extra padding in grid mode
            _viewHolder.recyclerView.setPadding(0, 0, 0, 0);
        } else {

            // Configure list layout
            if (_viewHolder.layoutManager instanceof GridLayoutManager) {
                _viewHolder.layoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false);
                _viewHolder.recyclerView.addItemDecoration(_viewHolder.itemDecoration);
                _viewHolder.recyclerView.setLayoutManager(_viewHolder.layoutManager);

                // Setup default background to transparent
                _viewHolder.root.setBackgroundColor(Color.TRANSPARENT);
            }

            // Extra bottom padding in list mode
            int padding = (int) Utils.getPixelSize(PodcastApp.getAppContext(), 80.0f);
            _viewHolder.recyclerView.setPadding(0, 0, 0, padding);
        }
    }

    /** Called to re-fetch the feed url from remote config */
    private void setupFeedUrl() {

        // Remote config is consulted only while no URL is known; once a URL is set it is kept for
        // the life of the fragment.
        if (_feedUrl == null || _feedUrl.length() == 0) {

            RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(getActivity());

            // With config unavailable, the fragment waits in the initializing state until
            // onAppConfigRefreshed calls this again.
            if (!helper.isRemoteConfigAvailable()) {
                _initializing = true;
            } else {
                // If the key is missing, the URL stays empty and _initializing keeps its value;
                // when it is false, refreshView shows the not-configured message.
                String feedsUrl = helper.stringForKey("feeds_url", "");
                _feedUrl = feedsUrl;
            }
        }

        if (_feedUrl != null && _feedUrl.length() > 0) {
            _initializing = false;
        }
    }

    /** Displays a message and/or loading spinner on the screen */
    private void showMessage(String message, boolean loading) {
        if (_viewHolder == null) {
            return;
        }
        // The content is hidden while a message is shown, so stale results are not visible behind
        // the loading text.
        _viewHolder.content.setVisibility(View.GONE);
        _viewHolder.emptyView.setVisibility(View.GONE);
        _viewHolder.loadingView.setText(message);
        _viewHolder.loadingView.show(0, loading);
    }

    @Override
    protected String getAnalyticsName() {
        String name = getActionBarTitle();
        // The name is appended to the action bar title, even when refreshView built that title
        // from the same name.
        if (_name != null && _name.length() > 0) {
            name = name + " " + _name;
        }
        return name;
    }

    @Override
    protected void onAppConfigRefreshed() {
        super.onAppConfigRefreshed();
        // Retries once config arrives; refreshFeed returns without fetching if a request is
        // already running or the URL is still empty.
        setupFeedUrl();
        refreshFeed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the screen width, so the columns and cell width are recalculated; in
        // list mode this does nothing.
        calculateGridIconSize();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        // Without arguments, the field defaults stay: type "featured" and empty subtype and name.
        if (args != null) {
            _type = args.getString(EXTRA_TYPE, "featured");
            _subType = args.getString(EXTRA_SUBTYPE, "");
            _name = args.getString(EXTRA_NAME, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_feeds, container, false);
        _viewHolder = new ViewHolder(root);

        ThemeUtils.setupLoadingView(_viewHolder.loadingView);
        ThemeUtils.setupRefreshLayout(_viewHolder.swipeRefresh);
        // Pull-to-refresh is themed but disabled; results are reloaded only through the lifecycle
        // and config hooks.
        _viewHolder.swipeRefresh.setEnabled(false);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that request callbacks and other methods arriving later see null
        // and skip all view work.
        _viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View v, int position) {
        if (_viewHolder == null) {
            return;
        }

        FeaturedAdapter.ResultItem item = _viewHolder.adapter.getItem(position);
        // A position with no item is logged and ignored rather than navigated.
        if (item == null) {
            Log.e(TAG, "Ignoring invalid item selected at position: " + position);
            return;
        }

        if (item.isShow()) {

            // Find NavController
            NavController navController = NavHelper.findNavController(v);
            if (navController != null) {
                String showUid = item.id;

                // Build bundle containing extras
                Bundle bundle = new Bundle();
                bundle.putString("name", item.name);
                bundle.putString("showUid", showUid);
                bundle.putString("showLink", item.rss);
                // The lock flag is true only when this page's type is "news".
                bundle.putBoolean("metaLock", _type.equals("news"));
                bundle.putString("imageLink", item.image);
                bundle.putString("category", item.category);

                NavHelper.navigateTo(navController, R.id.action_episodes, bundle, null);
            }

        } else if (item.isCategory()) {

            // Find NavController
            NavController navController = NavHelper.findNavController(v);
            if (navController != null) {

                // Build bundle containing extras
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_TYPE, _type);
                // The tapped category's id becomes the subtype of a new page with the same type,
                // passed under the same keys that onCreate reads.
                bundle.putString(EXTRA_SUBTYPE, item.id);
                bundle.putString(EXTRA_NAME, item.name);

                NavHelper.navigateTo(navController, R.id.action_featured, bundle, null);
            }

        } else {
            Log.e(TAG, "Unknown result tapped: " + item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupFeedUrl();
        // A fetch runs only when nothing is loaded yet, for example when the user returns after a
        // failed request; a page that already has results is not refetched on every start.
        if (_feedUrl != null && _feedUrl.length() > 0 && _viewHolder != null && _viewHolder.adapter.getItemCount() == 0) {
            refreshFeed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        setupFeedUrl();
        // refreshView runs first so the loading or not-configured message appears before any
        // request starts.
        refreshView();
        refreshFeed();
    }
}
