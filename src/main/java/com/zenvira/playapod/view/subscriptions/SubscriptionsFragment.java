/*
 * Shows the user's podcast subscriptions as a list built from three named lists in _showGroups:
 * "groups" (summary entries such as all shows, favorites, saved filters and external media), "fav"
 * and "shows". refreshShows reloads these lists in a BackgroundTask, with setupGroups adding the
 * summary entries, and on completion setupAdapter rebuilds the adapter sections from them plus any
 * import records. Podcast manager updates arrive through onPodcastUpdate, which throttles reloads
 * while tasks are pending and lets refreshView swap the add button for a progress indicator.
 * onCreate must run before any reload, because it creates the three lists that the other methods
 * index without null checks.
 */
package com.zenvira.playapod.view.subscriptions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.AppRater;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseHelper;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.BaseRecyclerView;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ShareUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.dialogs.InputDialog;
import com.zenvira.playapod.view.login.EmailLoginActivity;
import com.zenvira.playapod.view.settings.SettingsActivity;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscriptions fragment shows the list of podcast subscriptions and lists any filters.
 */

public class SubscriptionsFragment extends PodcastFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnItemLongClickListener {
    public static final String TAG = "SubscriptionsFragment";

    /**
     * Keyed by "groups", "fav" and "shows". These lists are filled inside the background task in
     * refreshShows and read on completion by setupAdapter and by the click handlers.
     */
    private Map<String, List<PodcastShow>> _showGroups;
    /**
     * A static cache of filter statistics, keyed by filter title and shared by every instance of
     * this fragment. setupGroups reads it from the background task and refreshShowsIfNeeded clears
     * it, so each access is wrapped in synchronized on the map itself.
     */
    private static final Map<String, PodcastShow> _groupStats = new HashMap<>();
    /**
     * Built once in onCreateView and reused while the view is recreated. It is dropped only in
     * onDestroy, so handlers that may run without a view check it for null.
     */
    private ViewHolder _viewHolder = null;
    /**
     * Prevents overlapping reloads. It is set before the background task starts and cleared only
     * in onTaskCompleted.
     */
    private boolean _busy = false;

    /**
     * Wall-clock time in milliseconds of the last throttled reload. Zero means the next throttled
     * check reloads immediately.
     */
    private long _lastUIRefresh = 0L;
    /**
     * Read once in onCreate from the "filter_listened" podcast setting. When set, it suppresses
     * the automatic "new media" group and adds " (New)" to the titles shown in the episode list.
     */
    private boolean _filterListened = false;

    @Override
    protected String getAnalyticsName() {
        return "My Subscriptions";
    }

    /**
     * Holds the fragment's views and the adapter. Its constructor also wires the refresh,
     * add-button and click listeners, so constructing it is all the setup the list needs.
     */
    private class ViewHolder {
        View root;
        ViewGroup content;
        SwipeRefreshLayout swipeRefresh;
        RecyclerView recyclerView;
        TextView emptyView;
        LoadingView loadingView;

        FloatingActionButton fab;
        ProgressBar fabProgress;

        SubscriptionsAdapter adapter;

        ViewHolder(View root) {
            this.root = root;
            this.content = root.findViewById(R.id.fragment_show_content);

            this.swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
            this.recyclerView = root.findViewById(R.id.subscriptions);
            this.emptyView = root.findViewById(android.R.id.empty);
            this.loadingView = root.findViewById(R.id.loading_view);

            this.fab = root.findViewById(R.id.fab_add);
            this.fabProgress = root.findViewById(R.id.fab_add_progress);

            this.adapter = new SubscriptionsAdapter(getContext());
            this.adapter.setHasStableIds(true);
            this.adapter.setOnItemClickListener(SubscriptionsFragment.this);
            this.adapter.setOnItemLongClickListener(SubscriptionsFragment.this);
            this.recyclerView.setAdapter(this.adapter);

            ThemeUtils.setupRefreshLayout(this.swipeRefresh);
            // The spinner is stopped at once rather than tied to the reload. Progress is shown
            // instead by the add-button progress bar that refreshView toggles.
            this.swipeRefresh.setOnRefreshListener(() -> {
                this.swipeRefresh.setRefreshing(false);
                PodcastManager managerInstance = PodcastManager.getInstance(getContext());
                // Swipes made while the manager still has pending tasks are ignored, so a full
                // refresh is never stacked on running work.
                if (!managerInstance.hasPendingTasks()) {
                    Log.d(TAG, "Refreshing all shows from swipe to refresh.");
                    this.swipeRefresh.setRefreshing(false);
                    managerInstance.refreshAllShows();
                }
            });

            ThemeUtils.setupLoadingView(this.loadingView);

            LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            this.recyclerView.setLayoutManager(layout);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(root.getContext(),
                    DividerItemDecoration.VERTICAL);
            this.recyclerView.addItemDecoration(dividerItemDecoration);

            ThemeUtils.setupFab(this.fab);
            ThemeUtils.setupBadgeProgressBar(this.fabProgress, true);
            // The add button opens a dialog that either subscribes to an address or searches the
            // catalog (see showInputDialog).
            this.fab.setOnClickListener(v -> {
                showInputDialog();
                FirebaseManager.logButtonEvent("subscriptions", "add");
            });
        }
    }

    /**
     * Stores a new filter group named title, copied from the filter defaults with one property set
     * to true. For example, "media_down" gives the defaults plus media_down: true, saved under the
     * localized "downloaded" title.
     */
    private void createGroup(String title, String property) {
        FilterSettings settings = FilterSettings.sharedInstance(PodcastApp.getAppContext());
        JsonObject group = new JsonObject();
        settings.copyDefaults(group);

        group.add(property, new JsonPrimitive(Boolean.TRUE));
        settings.putElement(title, group);
    }

    /**
     * False before onCreate has built the lists, and false when the "shows" list is empty. A
     * non-null map is assumed to already hold a "shows" list.
     */
    private boolean haveShows() {
        return _showGroups != null && _showGroups.get("shows").size() > 0;
    }

    /**
     * Clears and refills the "fav" and "shows" lists from the manager, then rebuilds the group
     * entries. The adapter is rebuilt only in the completion callback, so the lists are complete
     * before they are displayed.
     */
    private void refreshShows() {
        if (_busy) {
            return;
        }

        _busy = true;

        BackgroundTask.run(() -> {
            // The fragment may already be detached when the task runs. In that case the lists are
            // left untouched, but the completion callback still runs and resets _busy.
            if (!isAdded()) {
                return;
            }

            PodcastManager manager = PodcastManager.getInstance(getContext());

            List<PodcastShow> shows = manager.getAllShows();
            _showGroups.get("fav").clear();
            _showGroups.get("shows").clear();

            // Favorites are split out only when there are at least two shows. With zero or one
            // show, "fav" stays empty, so a lone favorite is never listed separately.
            if (shows.size() > 1) {
                for (int i = 0; i < shows.size(); i++) {
                    PodcastShow show = shows.get(i);
                    // Flag 16 marks a favorite show.
                    if (show.hasFlag(PodcastFlags.FAVORITE)) {
                        _showGroups.get("fav").add(show);
                    }
                    _showGroups.get("shows").add(show);
                }
            } else {
                _showGroups.get("shows").addAll(shows);
            }

            setupGroups();
            // Asks the Firebase helper to reload its import records, which setupAdapter reads
            // through getImportData.
            manager.getFirebase().refreshImports();

        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
                // The loading overlay appears only when nothing is listed yet. A reload that
                // already has data keeps the existing list visible.
                showLoadingView(!haveShows());
            }

            @Override
            public void onTaskCompleted() {
                setupAdapter();
                showLoadingView(false);
                _busy = false;
            }
        });
    }

    /**
     * Without pending tasks, the reload is immediate and the filter cache is dropped, so filter
     * statistics are recomputed. While tasks run, at most one reload happens per three-second
     * window.
     */
    private void refreshShowsIfNeeded() {
        // At a maximum we want to "refresh" the screen with the list of updated shows every three seconds.
        if (isAdded()) {
            PodcastManager manager = PodcastManager.getInstance(getContext());
            boolean hasPendingShows = manager.hasPendingTasks();
            if (!hasPendingShows) {
                // Reload the shows.
                synchronized (_groupStats) {
                    _groupStats.clear();
                }
                refreshShows();

                // Set the last time to 0 so that we refresh right away if tasks are running again later.
                _lastUIRefresh = 0;
            } else {
                long time = System.currentTimeMillis();
                // Seconds since the last throttled reload, using integer division. For example,
                // 10500 ms minus 8000 ms gives 2500 ms, which becomes 2 seconds, so no reload
                // happens. A _lastUIRefresh of 0 gives a huge value, so the reload runs at once.
                long elapsed = (time - _lastUIRefresh) / 1000L;
                if (elapsed >= 3 && !_busy) {
                    _lastUIRefresh = time;
                    refreshShows();
                }
            }
        }
    }

    /**
     * Swaps the add button for its progress bar while the manager has pending tasks. INVISIBLE
     * rather than GONE keeps both in their layout positions.
     */
    private void refreshView() {
        final View root = getView();
        if (root == null) {
            return;
        }

        PodcastManager manager = PodcastManager.getInstance(PodcastApp.getAppContext());
        boolean hasPendingShows = manager.hasPendingTasks();

        _viewHolder.fab.setVisibility(!hasPendingShows ? View.VISIBLE : View.INVISIBLE);
        _viewHolder.fabProgress.setVisibility(hasPendingShows ? View.VISIBLE : View.INVISIBLE);

        // Gives the progress bar the button's elevation so the two are drawn at the same depth.
        ViewCompat.setElevation(_viewHolder.fabProgress, _viewHolder.fab.getCompatElevation());
    }

    /**
     * Rebuilds the adapter in a fixed order: summary groups, then favorites, then shows, then
     * import records. Each call appends a section with an optional header title.
     */
    private void setupAdapter() {
        ViewHolder view = _viewHolder;
        if (view == null) {
            return;
        }

        view.adapter.clear();

        if (haveShows()) {

            boolean haveNew = false;

            if (_showGroups.get("groups").size() > 0) {
                _viewHolder.adapter.addShows(0, "", _showGroups.get("groups"));
                haveNew = true;
            }

            if (_showGroups.get("fav").size() > 0) {
                _viewHolder.adapter.addShows(0, getString(R.string.main_favorites), _showGroups.get("fav"));
                haveNew = true;
            }

            String title = "";
            // A lone show with no group or favorite sections above it gets no "Shows" header. For
            // example, one show and no groups gives an empty title, while two shows give the
            // header.
            if (_showGroups.get("shows").size() > 1 || haveNew) {
                title = getString(R.string.main_shows);
            }

            _viewHolder.adapter.addShows(0, title, _showGroups.get("shows"));

            PodcastManager manager = PodcastManager.getInstance(getActivity());
            List<Map<String, Object>> imports = manager.getFirebase().getImportData();

            // Imports are added with 1 as their first addData argument, while shows use 0. Only
            // the shows branch reaches this code, so imports are listed only when there is at
            // least one show.
            if (imports.size() > 0) {
                String importsTitle = getString(R.string.edit_manage_imports);
                _viewHolder.adapter.addData(1, importsTitle, imports);
            }

            _viewHolder.emptyView.setText("");
        } else {
            // Show an empty view.
            _viewHolder.emptyView.setText(R.string.main_empty_msg);
        }
    }

    /**
     * Fills the "groups" list with synthetic PodcastShow entries. These are an all-shows entry and
     * a favorites entry (when there are enough shows), one entry per saved filter, and an entry
     * for external media when it has episodes.
     */
    private void setupGroups() {
        if (!isAdded()) {
            return;
        }

        _showGroups.get("groups").clear();

        // With zero or one show, none of the summary entries or automatic filter groups in this
        // block are created. Saved filters below are still listed.
        if (_showGroups.get("shows").size() > 1) {

            PodcastShow allShow = new PodcastShow();
            allShow.imageUrl = ImageUtils.stringUriFromResource(R.drawable.all_podcasts_art);
            // Computes the group's totals, including totalNew and totalDownloads used below, from
            // the show list given.
            PodcastShow.stats(allShow, _showGroups.get("shows"));
            allShow.title = getString(R.string.all_shows);
            _showGroups.get("groups").add(allShow);

            if (_showGroups.get("fav").size() > 1) {
                PodcastShow favShow = new PodcastShow();
                List<PodcastShow> favs = _showGroups.get("fav");
                favShow.imageUrl = ImageUtils.stringUriFromResource(R.drawable.favorites_art);
                PodcastShow.stats(favShow, favs);
                favShow.title = getString(R.string.main_favorites);
                // Builds a comma-separated uid list from the favorites' non-empty uids, adding a
                // comma only once favShow.uid already has content. For example, starting from an
                // empty uid, favorites "a", "" and "b" give "a,b". That list is passed as the show
                // argument when the entry is opened.
                for (int i = 0; i < favs.size(); i++) {
                    PodcastShow show = favs.get(i);
                    if (show.uid.length() > 0) {
                        if (favShow.uid.length() > 0) {
                            favShow.uid += ",";
                        }
                        favShow.uid += show.uid;
                    }
                }

                _showGroups.get("groups").add(favShow);
            }

            AppSettings appSettings = AppSettings.sharedInstance(PodcastApp.getAppContext());

            // Each automatic filter is created only when appSettings.runOnce returns true for its
            // key. A group the user later deletes is therefore not recreated by this code path.
            if (allShow.totalNew > 0 && !_filterListened) {
                if (appSettings.runOnce("media_new")) {
                    createGroup(getString(R.string.placeholder_new_media), "media_new");
                }
            }

            if (allShow.totalDownloads > 0) {
                if (appSettings.runOnce("media_down")) {
                    createGroup(getString(R.string.filter_downloaded), "media_down");
                }
            }
        }

        FilterSettings filters = FilterSettings.sharedInstance(PodcastApp.getAppContext());
        List<String> filterKeys = filters.getGroupKeys();
        for (int i = 0; i < filterKeys.size(); i++) {
            String title = filterKeys.get(i);
            // Each stored group is compared with the current filter definitions by property count.
            // When copyMissing reports a change, the group is written back so later reads see the
            // full set.
            List<JsonSettings.Setting> defines = filters.getDefines();
            JsonObject item = filters.getGroup(title);

            // Fix the group item if it is missing any properties
            if (defines.size() != item.size()) {
                if (filters.copyMissing(item)) {
                    filters.putElement(title, item);
                }
            }

            PodcastShow show;
            synchronized (_groupStats) {
                show = _groupStats.get(title);
                // Filter statistics are computed only on a cache miss, by running the filter's
                // JSON through the manager. Later reloads reuse the cached object until
                // refreshShowsIfNeeded clears the cache.
                if (show == null) {
                    show = new PodcastShow();

                    String filterJson = filters.createFiltersJson(title, false);
                    PodcastManager manager = PodcastManager.getInstance(getContext());
                    manager.filterEpisodesFromJson(show, filterJson);
                    _groupStats.put(title, show);
                }
            }

            // These fields are reset on every pass, including on cached entries. custom marks the
            // entry as a filter, which onItemClick uses to attach the filter JSON.
            show.imageUrl = ImageUtils.stringUriFromResource(R.drawable.placeholder_filter_art);
            show.custom = true;
            show.title = title;

            String stats = filters.createDescription(title);
            show.description = stats;
            if (show.title.equals(show.description)) {
                // Hide a description that only repeats the title.
                show.description = "";
            }

            _showGroups.get("groups").add(show);
        }

        ExternalMediaManager externalMediaManager = ExternalMediaManager.getInstance();
        if (externalMediaManager.getEpisodeCount() > 0) {
            PodcastShow externalShow = externalMediaManager.getShow();
            _showGroups.get("groups").add(externalShow);
        }
    }


    /**
     * Opens the episode list with the show uid and title. The filter JSON is included only for
     * filter entries; plain shows pass null and leave it out.
     */
    protected void navigateToEpisodeList(String uid, String filterJson, String title) {
        Bundle data = new Bundle();
        data.putString("show", uid);
        data.putString("title", title);

        if (filterJson != null) {
            data.putString("filter_json", filterJson);
        }

        NavHelper.navigateTo(NavHelper.findNavController(getActivity(), R.id.nav_host_fragment),
                R.id.episodeListFragment, data, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and holder are kept across view recreation, so listeners and insets
        // are registered only on the first call after onCreate.
        if (_viewHolder == null) {
            View root = inflater.inflate(R.layout.subscription_list_fragment, container, false);
            _viewHolder = new ViewHolder(root);

            registerForContextMenu(_viewHolder.recyclerView);

            // A 16 dp margin on all sides and a 4 dp right and bottom margin for the floating
            // button, rounded to pixels.
            int offsetPx = Math.round(Utils.getPixelSize(getContext(), 16.0f));
            Insets marginInset = Insets.of(offsetPx, offsetPx, offsetPx, offsetPx);

            int fabOffsetPx = Math.round(Utils.getPixelSize(getContext(), 4.0f));
            Insets fabMarginInset = Insets.of(0, 0, fabOffsetPx, fabOffsetPx);
            PodcastManager managerInstance = PodcastManager.getInstance(getActivity());
            // When an episode is playing, the top side is included in the safe margins for the
            // button and its progress bar. Otherwise every side except the top is used.
            if (managerInstance.hasPlayingEpisode()) {
                EdgeUtils.setSafeMargin(_viewHolder.fab, EdgeUtils.Sides.ALL_SIDES, fabMarginInset, marginInset);
                EdgeUtils.setSafeMargin(_viewHolder.fabProgress, EdgeUtils.Sides.ALL_SIDES, fabMarginInset, marginInset);
            } else {
                EdgeUtils.setSafeMargin(_viewHolder.fab, EdgeUtils.Sides.ALL_BUT_TOP, fabMarginInset, marginInset);
                EdgeUtils.setSafeMargin(_viewHolder.fabProgress, EdgeUtils.Sides.ALL_BUT_TOP, fabMarginInset, marginInset);
            }

            ViewCompat.setOnApplyWindowInsetsListener(_viewHolder.recyclerView, (v, insets) -> {
                // System bar and display cutout insets are passed to the adapter. The insets are
                // returned unconsumed so other views still receive them.
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                if (_viewHolder != null && _viewHolder.adapter != null) {
                    _viewHolder.adapter.updateInsets(inset);
                }

                return insets;
            });
        }

        return _viewHolder.root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(R.string.app_name_short);
                actionbar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // Sets the button or progress state right away rather than waiting for the first podcast
        // update.
        refreshView();
    }

    @Override
    public void onDestroy() {
        // Unregisters the context menu and drops the held views, so the next onCreateView inflates
        // a fresh layout.
        if (_viewHolder != null) {
            unregisterForContextMenu(_viewHolder.recyclerView);
            _viewHolder = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (_viewHolder == null) {
            return false;
        }

        if (item.getItemId() == R.id.catalog_subscribe) {
            // The position is read from BaseRecyclerView's menu info. The cast assumes the menu
            // was opened from that recycler view.
            BaseRecyclerView.RecyclerViewContextMenuInfo info = (BaseRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();
            SubscriptionsAdapter.PodcastListItem catalogItem = _viewHolder.adapter.getItem(info.position);
            // Only entries with tag 1 and a data map are handled. The import is removed by the
            // map's "uid" value, and the adapter is rebuilt so the entry disappears at once.
            if (catalogItem != null && catalogItem.type != 0 && catalogItem.tag == 1 && catalogItem.data != null) {
                PodcastManager manager = PodcastManager.getInstance(getActivity());

                String showRss = FirebaseHelper.getStringFromMap(catalogItem.data, "uid", "");
                manager.getFirebase().removeImport(showRss, true);
                setupAdapter();
                return true;
            }

            return false;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        if (_viewHolder == null) {
            return true;
        }

        // Returning true consumes the long press for out-of-range positions, null items and items
        // of type 0, so nothing further happens.
        if (position < 0 || position >= _viewHolder.adapter.getItemCount()) {
            return true;
        }

        SubscriptionsAdapter.PodcastListItem feedItem = _viewHolder.adapter.getItem(position);
        if (feedItem == null || feedItem.type == 0) {
            return true;
        }

        // Entries with tag 1 and data are not consumed, which leaves the long press to the context
        // menu registered on the recycler view. onContextItemSelected acts on these same entries.
        if (feedItem.tag == 1 && feedItem.data != null) {
            return false;
        }

        if (feedItem.show != null) {
            ShowDialogFragment showDialog = new ShowDialogFragment();
            // The dialog receives the pressed show and every group and show entry, but not the
            // separate favorites list, whose shows already appear in "shows".
            ArrayList<PodcastShow> allShows = new ArrayList<>();
            allShows.addAll(_showGroups.get("groups"));
            allShows.addAll(_showGroups.get("shows"));

            showDialog.setShows(feedItem.show, allShows);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                showDialog.show(fm, "ShowDialogFragment");
            }
        }

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (_viewHolder == null) {
            return;
        }

        SubscriptionsAdapter.PodcastListItem feedItem = _viewHolder.adapter.getItem(position);
        if (feedItem == null || feedItem.type == 0) {
            return;
        }

        // Entries with tag 1 and a data map open the login screen, prefilled from the map's rss,
        // name and username values, instead of an episode list.
        if (feedItem.tag == 1 && feedItem.data != null) {

            String showRss = FirebaseHelper.getStringFromMap(feedItem.data, "rss", "");
            String showTitle = FirebaseHelper.getStringFromMap(feedItem.data, "name", "");
            String username = FirebaseHelper.getStringFromMap(feedItem.data, "username", "");

            Intent loginIntent = new Intent(getActivity(), EmailLoginActivity.class);
            loginIntent.putExtra("url", showRss);
            loginIntent.putExtra("title", showTitle);
            loginIntent.putExtra("username", username);
            loginIntent.putExtra("request_code", EmailLoginActivity.REQUEST_CODE_FEED);
            startActivityForResult(loginIntent, EmailLoginActivity.REQUEST_CODE_FEED);
            return;
        }

        PodcastShow show = feedItem.show;
        if (show != null) {
            String title = show.getDisplayTitle();
            if (_filterListened) {
                title += " (New)";
            }

            String filterJson = null;
            // Filter entries carry no real feed, so their episodes are selected by the filter JSON
            // rebuilt from the filter title.
            if (feedItem.show.custom) {
                FilterSettings filters = FilterSettings.sharedInstance(PodcastApp.getAppContext());
                filterJson = filters.createFiltersJson(feedItem.show.title, false);
            }

            navigateToEpisodeList(feedItem.show.uid, filterJson, title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The three lists must exist before onStart calls refreshShows, which clears "fav" and
        // "shows" and reads "groups" without checking them.
        _showGroups = new HashMap<>();
        _showGroups.put("groups", new ArrayList<>());
        _showGroups.put("fav", new ArrayList<>());
        _showGroups.put("shows", new ArrayList<>());

        PodcastSettings settings = PodcastSettings.sharedInstance(PodcastApp.getAppContext());
        _filterListened = settings.getBool("filter_listened");
    }

    @Override
    public void onPodcastUpdate(Map<String, Object> update) {
        String error = PodcastManager.getErrorMessage(update);
        if (error != null && error.length() > 0) {
            int status = PodcastManager.getErrorStatus(update);
            // An HTTP 401 status from a feed request opens the login screen for the failing URL.
            // Any other error shows the message as a short toast.
            if (status == 401) {
                String requestUrl = PodcastManager.getUrlFromMap(update);
                Intent loginIntent = new Intent(getActivity(), EmailLoginActivity.class);
                loginIntent.putExtra("url", requestUrl);
                loginIntent.putExtra("request_code", EmailLoginActivity.REQUEST_CODE_FEED);
                startActivityForResult(loginIntent, EmailLoginActivity.REQUEST_CODE_FEED);
            } else {
                Utils.showShortToast(getContext(), error);
            }
        } else {
            refreshShowsIfNeeded();
        }

        // Runs after every update, including errors, so the button and progress state follow the
        // manager's pending tasks.
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used when opening the filter settings from the options menu.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle b = data.getExtras();
                if (b == null) {
                    b = new Bundle();
                }

                // When the result carries no filter JSON, one is built from the current settings
                // with createFiltersJson(null, true). The episode list then always receives a
                // filter.
                if (!b.containsKey("filter_json")) {
                    FilterSettings filters = FilterSettings.sharedInstance(getActivity());
                    String filterJson = filters.createFiltersJson(null, true);
                    b.putString("filter_json", filterJson);
                }

                NavHelper.navigateTo(NavHelper.findNavController(getView()), R.id.episodeListFragment, b, null);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filters) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("settings_screen", "settings_filters");
            startActivityForResult(intent, 1001);
            FirebaseManager.logButtonEvent("subscriptions", "filters");
            return true;
        } else if (item.getItemId() == R.id.action_share_app) {
            ShareUtils.shareApp(getActivity());
            FirebaseManager.logButtonEvent("subscriptions", "share");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.catalog_context_menu, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads whenever the fragment starts, unless a reload is already running.
        if (!_busy) {
            refreshShows();
        }

        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(getActivity());
        boolean updateAppMsgAvailable = helper.isRemoteConfigAvailable();
        AppRater.sharedInstance(getActivity()).recordEvent(getActivity(), updateAppMsgAvailable);
    }

    private void showInputDialog() {
        InputDialog.Builder builder = new InputDialog.Builder(getContext());
        builder.setTitle(R.string.subscriptions_add_title)
                .setMessage(R.string.subscriptions_add_msg)
                .setOkButton(R.string.add)
                .setInputCallback(input -> {
                    // Empty or null input closes the dialog without doing anything.
                    if (input == null || input.length() <= 0) {
                        return;
                    }

                    // Input that looks like a URL is subscribed to directly, anything else is searched for.
                    if (input.contains(".") || input.contains("/")) {
                        PodcastManager manager = PodcastManager.getInstance(getContext());
                        manager.subscribeUrl(input, true);
                        refreshView();
                    } else {
                        Bundle b = new Bundle();
                        b.putString("search", input);
                        b.putInt("select_view_id", R.id.catalogFragment);
                        // Search is handed off as an app notification that selects the catalog
                        // view with the query, rather than by navigating from this fragment.
                        Utils.notifyApp(PodcastApp.getAppContext(), "com.zenvira.playapod.SELECT_VIEW", b);
                    }
                });

        builder.create().show();
    }

    /**
     * Hides the content while the loading view is shown and restores it on hide. Both views are
     * null-checked because this can run after onDestroy has dropped the holder.
     */
    private void showLoadingView(boolean show) {
        if (_viewHolder != null) {
            if (_viewHolder.loadingView != null) {
                if (show) {
                    _viewHolder.loadingView.setText(getString(R.string.wait_loading));
                    _viewHolder.loadingView.show(500L, true);
                } else {
                    _viewHolder.loadingView.hide();
                }
            }

            if (_viewHolder.content != null) {
                _viewHolder.content.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }
}
