/*
 * Shows a podcast's episode list in a RecyclerView and lets the user search, sort, save filters,
 * download, stream or play episodes. Depending on its arguments, the same screen is a single show,
 * a category, a saved filter, the playlist (_showUid "playlist") or the active queue ("queue").
 * Data flows from PodcastManager through loadEpisodeListAsync into _episodeList, and then through
 * searchList into _filteredEpisodes, which the adapter displays. Lifecycle callbacks, podcast
 * updates, player broadcasts and transfer callbacks all go back through refreshEpisodeList, which
 * either reloads or only re-filters. The shared _loading flag blocks overlapping loads, and the
 * _viewHolder null checks guard every call made before the view exists or after onDestroy.
 */
package com.zenvira.playapod.view.episodes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.zenvira.playapod.ExternalMediaManager;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.dialogs.InputDialog;
import com.zenvira.playapod.view.dialogs.SortDialog;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as both click and long-click listener for its own adapter, so row taps start the download
 * or play flow and long presses open the episode dialog.
 */
public class EpisodeListFragment extends PodcastFragment implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnItemLongClickListener
{
    /**
     * Built once in the first onCreateView and kept until onDestroy, so the same views and adapter
     * are reused when the fragment's view is created again.
     */
    private class ViewHolder
    {
        SwipeRefreshLayout refreshLayout;
        RecyclerView recyclerView;
        RecyclerView.LayoutManager layoutManager;
        EpisodeListAdapter adapter;
        View parent;
        SearchView searchView;
        LoadingView loadingView;
        TextView emptyView;
        String searchQuery;

        ViewHolder(View view)
        {
            parent = view;

            // setup recycler view
            recyclerView = parent.findViewById(R.id.feeds_list);
            // Row changes are assumed not to resize the RecyclerView itself, so it skips
            // re-measuring on adapter updates.
            recyclerView.setHasFixedSize(true);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(parent.getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);

            layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // setup adapter and data
            adapter = new EpisodeListAdapter(getContext());
            // Stable ids let RecyclerView keep row views matched to episodes across setEpisodeList
            // calls; this requires the adapter to return a fixed id per item.
            adapter.setHasStableIds(true);
            adapter.setOnItemClickListener(EpisodeListFragment.this);
            adapter.setOnItemLongClickListener(EpisodeListFragment.this);
            // Drag editing is turned on only for the playlist, because only the playlist has a
            // reorder path, through onItemMoved.
            adapter.setEditing(isPlaylist());
            adapter.setOnItemEditListener(new BaseRecyclerAdapter.OnItemEditListener()
            {
                @Override
                public void onItemSwiped(int position, int direction)
                {
                }

                // The reorder is applied to the manager's playlist, and its boolean result is
                // handed back to the adapter to accept or reject the move.
                @Override
                public boolean onItemMoved(int oldPosition, int newPosition)
                {
                    PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
                    return podcastManager.movePlaylistItem(oldPosition, newPosition);
                }
            });
            recyclerView.setAdapter(adapter);

            // setup swipe to refresh
            refreshLayout = parent.findViewById(R.id.refresh_layout);
            ThemeUtils.setupRefreshLayout(refreshLayout);
            // Swipe to refresh starts disabled and is re-enabled further down only for show,
            // category and filter lists.
            refreshLayout.setEnabled(false);

            // Created before the early return below, so the playlist and queue also have a
            // searchView to attach in onCreateOptionsMenu, even though the listeners are skipped
            // for them.
            createSearchView();

            loadingView = parent.findViewById(R.id.loading_view);
            emptyView = parent.findViewById(android.R.id.empty);

            ThemeUtils.setupLoadingView(loadingView);
            // The empty view is looked up by the platform id and may be absent from the layout, so
            // each later use checks it for null.
            if (emptyView != null)
            {
                int message = R.string.episode_list_empty;
                if (isPlaylist())
                {
                    message = R.string.episodes_playlist_empty_text;
                }

                emptyView.setText(message);
                emptyView.setVisibility(View.GONE);
            }

            // The playlist and the active queue get no refresh gesture and no search listeners;
            // their menus also hide the search item.
            if (isPlaylist() || isNowPlaying())
            {
                return;
            }

            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(() ->
            {
                PodcastManager podcastManager = PodcastManager.getInstance(getContext());

                if (haveShow())
                {
                    // refresh individual show

                    // special case for external media, refresh instead
                    if (_show.uid.equals("external"))
                    {
                        refreshLayout.setRefreshing(false);
                        ExternalMediaManager.getInstance().refresh();
                    }
                    else if (!podcastManager.isShowPending(_show))
                    {
                        Log.d(TAG, "Refreshing current show from swipe to refresh.");
                        refreshLayout.setRefreshing(true);
                        podcastManager.fetchShow(_show, true);
                    }
                }
                else if (!podcastManager.hasPendingTasks())
                {
                    // refresh individual category
                    refreshLayout.setRefreshing(true);
                    // A non-empty _showUid without a loaded show is refreshed as a category; an
                    // empty one refreshes every show.
                    if (_showUid.length() > 0)
                    {
                        Log.d(TAG, "Refreshing filtered shows from swipe to refresh.");
                        podcastManager.refreshShowsInCategory(_showUid);
                    }
                    else
                    {
                        Log.d(TAG, "Refreshing all shows from swipe to refresh.");
                        podcastManager.refreshAllShows();
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Each keystroke only re-filters the cached list (forceReload false);
                    // searchList ignores queries shorter than two characters, so typing "a" still
                    // shows everything.
                    refreshEpisodeList(false);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Filtering has already happened in onQueryTextChange, so submit only
                    // dismisses the keyboard; returning true marks the event as handled.
                    Context context = getActivity();
                    if (context == null || !isAdded() || searchView == null)
                    {
                        return false;
                    }

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    _searchFocus = hasFocus;
                    if (!_searchFocus)
                    {
                        Context context = getActivity();
                        if (context == null || !isAdded() || searchView == null)
                        {
                            return;
                        }
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        // Losing focus collapses the search view back to its icon after hiding the
                        // keyboard.
                        searchView.setIconified(true);
                    }
                    else
                    {
                        // Gaining focus only logs an analytics event; the search itself is driven
                        // by the query text listener.
                        FirebaseManager.logButtonEvent("episodes", "search");
                    }
                }
            });
            searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        /**
         * Prefers a context themed from the activity so the SearchView matches the action bar, and
         * falls back to the inflated view's context when that returns null.
         */
        void createSearchView()
        {
            Context context = Utils.getThemedContextFromActivityCompat(getActivity());
            if (context == null)
            {
                context = parent.getContext();
            }
            searchView = new SearchView(context);
        }

        /**
         * Removes both listeners before dropping the reference so the SearchView no longer calls
         * back into this fragment.
         */
        void destroySearchView()
        {
            if (searchView != null)
            {
                searchView.setOnQueryTextFocusChangeListener(null);
                searchView.setOnQueryTextListener(null);
                searchView = null;
            }
        }
    }

    public final static String TAG = "EpisodeListFragment";

    /**
     * Null before the first onCreateView and again after onDestroy; every view-touching method
     * returns early in that state.
     */
    private ViewHolder _viewHolder;

    private String _title = "";
    /**
     * Holds one of "playlist", "queue", a show uid, a category key, the show ids produced by a
     * filter, or "" for all shows; isPlaylist and isNowPlaying compare against it exactly.
     */
    private String _showUid = "";
    /**
     * Bit flags passed to queryEpisodes, rebuilt on every applyArgs call from the filter or from
     * the hide-listened setting.
     */
    private long _filterFlags = 0;
    private long _mediaFilter = 0;
    private JsonObject _filters;

    private PodcastShow _show;
    /**
     * Full loaded list; for the playlist this is the manager's own playlist list object.
     */
    private List<PodcastEpisode> _episodeList;
    /**
     * The search-filtered list the adapter shows; for the playlist and queue it is the same list
     * object as _episodeList.
     */
    private List<PodcastEpisode> _filteredEpisodes;

    private boolean _ascending = false;
    /**
     * Becomes true once this fragment starts playback, after which sorting the active queue also
     * pushes the new order to the manager.
     */
    private boolean _active = false;
    private boolean _searchFocus;

    private int _limit = 0;
    /**
     * 0 downloads, 1 streams, and 2 asks each time; any other value is only logged by
     * resolveDownloadMethod.
     */
    private int _playbackMode = 0;
    /**
     * 0 sorts by published date and 1 by listened date; any other value leaves the order
     * unchanged.
     */
    private int _sort = 0;
    /**
     * True from onTaskStarting until onTaskCompleted; while set, haveEpisodes and haveShow report
     * false and refresh requests are dropped.
     */
    private boolean _loading = false;
    /**
     * Set in onCreate and cleared after the first completed load, so the list jumps to the playing
     * episode only once.
     */
    private boolean _autoScroll = false;
    /**
     * Tracks the interval between onStart and onStop so that player broadcasts are ignored while
     * the fragment is not shown.
     */
    private boolean _visible = false;

    public EpisodeListFragment()
    {
    }

    /**
     * Each argument is written only when present; an absent "show" key later reads as "" in
     * applyArgs and means all shows.
     */
    public static EpisodeListFragment newInstance(String showUid, String filterJson, int limit)
    {
        Bundle bundle = new Bundle();
        if (showUid != null && showUid.length() > 0)
        {
            bundle.putString("show", showUid);
        }
        bundle.putInt("limit", limit);
        if (filterJson != null)
        {
            bundle.putString("filter_json", filterJson);
        }

        EpisodeListFragment fragment = new EpisodeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the arguments and then the saved settings into fields, so it can be called again on a
     * live fragment; in that case the adapter is cleared and a forced reload runs.
     */
    public void applyArgs(Bundle args)
    {
        if (args != null)
        {
            _title = args.getString("title", "");
            _showUid = args.getString("show", "");
            _limit = args.getInt("limit", 0);
            if (_limit == 0)
            {
                // A limit of 0 becomes 10000 when no show is given, and stays 0 for a single show.
                // For example, newInstance(null, null, 0) loads up to 10000 episodes across all
                // shows.
                _limit = (_showUid == null || _showUid.length() == 0) ? 10000 : 0;
            }
            String filterJson = args.getString("filter_json", "");
            // An empty or missing filter_json leaves _filters null, so the filter branch below is
            // skipped.
            _filters = filterJson.length() > 0 ? JsonHelper.fromString(filterJson) : null;
        }

        JsonSettings settings = PodcastSettings.sharedInstance(getContext());
        boolean hideListened = settings.getBool("filter_listened");
        _playbackMode = settings.getIndex("playback_type");
        // Settings index 0 of episode_order means ascending; any other index means descending.
        _ascending = settings.getIndex("episode_order") == 0;
        _sort = settings.getIndex("episode_sort");

        // check for filter states
        _filterFlags = 0;
        _mediaFilter = 0;
        if (_filters != null)
        {
            // A filter without a title of its own shows as "Custom" in the action bar and in the
            // analytics name.
            _title = "Custom";
            String title = JsonHelper.getStringForKey(_filters, "title");
            if (title != null && title.length() > 0)
            {
                _title = title;
            }

            // A filter replaces _showUid with its own show ids, which overrides any "show"
            // argument read above.
            _showUid = FilterSettings.showIdsForFilter(_filters);
            _mediaFilter = FilterSettings.mediaFlagsForFilter(_filters);
            _filterFlags = FilterSettings.flagsForFilter(_filters);

            // check for ascending or descending force
            String ascendingFlag = JsonHelper.getStringForKey(_filters, "time_ascending");
            String descendingFlag = JsonHelper.getStringForKey(_filters, "time_descending");
            // When a filter sets both keys to "true", time_ascending wins because it is checked
            // first.
            if (ascendingFlag != null && ascendingFlag.equals("true"))
            {
                _ascending = true;
            }
            else if (descendingFlag != null && descendingFlag.equals("true"))
            {
                _ascending = false;
            }
        }
        else if (_filterFlags == 0 && hideListened && !isPlaylist())
        {
            _filterFlags |= 4L;
        }

        if (_viewHolder != null)
        {
            // Clearing the old rows first keeps results from the previous arguments off screen
            // until the forced reload completes.
            _viewHolder.adapter.clearItems();
            _viewHolder.recyclerView.removeAllViews();
            refreshEpisodeList(true);
        }
    }

    @Override
    protected String getAnalyticsName()
    {
        if (isPlaylist())
        {
            return "Playlist Queue";
        }

        if (isNowPlaying())
        {
            return "Active Queue";
        }

        if (_title != null && _title.length() > 0)
        {
            return "Episodes - " + _title;
        }

        return "Episodes";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the system never asks the fragment for onCreateOptionsMenu.
        setHasOptionsMenu(true);

        applyArgs(getArguments());

        _autoScroll = true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is emptied even when there is no view yet, so no stale items remain from
        // another screen.
        menu.clear();
        if (_viewHolder == null)
        {
            return;
        }

        // inflate menu
        inflater.inflate(R.menu.menu_episode_list, menu);

        MenuItem menuSearch = menu.findItem(R.id.menu_feed_search);
        MenuItem menuClear = menu.findItem(R.id.menu_feed_clear);
        MenuItem menuSort = menu.findItem(R.id.menu_feed_sort);
        MenuItem menuSave = menu.findItem(R.id.menu_feed_save);

        // Three layouts: playlist (sort and clear), active queue (sort only), and a normal list,
        // which depends on whether a non-empty filter is set.
        boolean isPlaylist = isPlaylist();
        boolean nowPlaying = isNowPlaying();
        JsonObject filterObject = _filters;

        if (isPlaylist)
        {
            // playlist
            menuSearch.setVisible(false);
            menuSort.setVisible(true);
            menuClear.setVisible(true);
            menuSave.setVisible(false);
        }
        else if (nowPlaying)
        {
            // active queue
            menuSearch.setVisible(false);
            menuSort.setVisible(true);
            menuClear.setVisible(false);
            menuSave.setVisible(false);
        }
        else
        {
            if (filterObject != null && filterObject.size() > 0)
            {
                // filtering options
                menuSearch.setVisible(false);
                menuClear.setVisible(false);

                String saveValue = JsonHelper.getStringForKey(_filters, "save");
                // A filter marked "save" offers Save in place of Sort, and the two are never
                // visible together.
                boolean saveState = saveValue != null && saveValue.equals("true");
                menuSave.setVisible(saveState);
                menuSort.setVisible(!saveState);

                // check save state and only when data is available
                String filterTitle = JsonHelper.getStringForKey(_filters, "title", "");

                FilterSettings filterSettings = FilterSettings.sharedInstance(PodcastApp.getAppContext());
                // Save stays disabled when a filter with this title is already stored or when no
                // episodes are loaded.
                menuSave.setEnabled(!filterSettings.contains(filterTitle) && haveEpisodes());
            }
            else
            {
                // default options
                menuSearch.setVisible(true);
                menuSort.setVisible(true);
                menuClear.setVisible(false);
                menuSave.setVisible(false);
            }
        }

        // Search and sort need at least two episodes, while clear needs only one; haveEpisodes is
        // checked first so _episodeList is never null here.
        menuSearch.setEnabled(haveEpisodes() && _episodeList.size() > 1);
        menuSort.setEnabled(haveEpisodes() && _episodeList.size() > 1);
        menuClear.setEnabled(haveEpisodes());

        // add search view if missing
        MenuItemCompat.setActionView(menuSearch, _viewHolder.searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is built once and returned again on later calls, which keeps the
        // adapter state and the scroll position.
        if (_viewHolder == null)
        {
            View parent = inflater.inflate(R.layout.fragment_episode_list, container, false);
            _viewHolder = new ViewHolder(parent);
            EdgeUtils.setSafePadding(_viewHolder.recyclerView, EdgeUtils.Sides.ALL_BUT_TOP);
        }

        // replace search view
        if (_viewHolder.searchView == null)
        {
            _viewHolder.createSearchView();
        }

        if (_title != null && _title.length() > 0)
        {
            setActionBarTitle(_title);
        }

        return _viewHolder.parent;
    }

    @Override
    public void onDestroy()
    {
        // The holder is released here rather than in onDestroyView, because onCreateView reuses it
        // across view recreations.
        if (_viewHolder != null)
        {
            _viewHolder.destroySearchView();
            _viewHolder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position)
    {
        if (_viewHolder == null)
        {
            return;
        }

        // The position is checked against the adapter so that stale clicks arriving during a list
        // change are ignored.
        if (position < _viewHolder.adapter.getItemCount() && position >= 0)
        {
            final PodcastEpisode selectedEp = _viewHolder.adapter.getItem(position);
            if (selectedEp != null)
            {
                // Text episodes open directly and never enter the download or cellular checks.
                if (selectedEp.isText())
                {
                    playEpisode(selectedEp);
                    return;
                }

                boolean downloading = DownloadUtils.isDownloading(getActivity(), selectedEp);
                boolean downloaded = DownloadUtils.isDownloaded(getActivity(), selectedEp);

                // An episode that is already downloading or downloaded goes to handleDownload,
                // which shows a progress toast or plays it offline.
                if (downloading || downloaded)
                {
                    handleDownload(selectedEp);
                    return;
                }

                final PodcastSettings settings = PodcastSettings.sharedInstance(getActivity());
                final AppSettings appSettings = AppSettings.sharedInstance(getActivity());
                boolean askedCellular = appSettings.getBool("asked_download_over_cellular", false);
                boolean downloadOverCellular = settings.getBool("download_over_cellular");
                boolean wifiConnected = Utils.isConnectedToWifi(getActivity());

                // On the first tap without Wi-Fi the user is asked once. Allow saves the choice
                // and continues, Deny saves the refusal without playing, and Cancel saves nothing,
                // so the question comes back on the next tap.
                if (!askedCellular && !wifiConnected)
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setTitle(R.string.download_over_cellular_title);
                    alertBuilder.setMessage(R.string.download_over_cellular_message);
                    alertBuilder.setPositiveButton(R.string.download_over_cellular_allow, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            settings.putBool("download_over_cellular", true);
                            appSettings.putBool("asked_download_over_cellular", true);
                            resolveDownloadMethod(selectedEp);
                        }
                    });
                    alertBuilder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            settings.putBool("download_over_cellular", false);
                            appSettings.putBool("asked_download_over_cellular", true);
                        }
                    });
                    alertBuilder.setNeutralButton(R.string.cancel, null);
                    alertBuilder.setCancelable(false);

                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                    return;
                }

                // After the question has been answered, the stored cellular setting alone decides
                // whether an off-Wi-Fi tap proceeds.
                if (!downloadOverCellular && !wifiConnected)
                {
                    String message = getString(R.string.download_over_cellular_disabled);
                    Utils.showShortToast(getActivity(), message);
                    return;
                }

                resolveDownloadMethod(selectedEp);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position)
    {
        if (_viewHolder == null)
        {
            return true;
        }

        // The dialog gets the filtered list with the same position, so its indices match the rows
        // the adapter shows.
        if (position < _viewHolder.adapter.getItemCount() && position >= 0)
        {
            EpisodeDialogFragment dialog = new EpisodeDialogFragment();
            dialog.setEpisodes(position, _filteredEpisodes);

            // show dialog
            dialog.show(getParentFragmentManager(), "EpisodeDialogFragment");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_feed_sort)
        {
            // The dialog opens only with two or more episodes, but the analytics event below is
            // logged either way.
            if (_episodeList.size() > 1)
            {
                SortDialog.Builder builder = new SortDialog.Builder(getContext());
                builder.setTitle(R.string.episodes_sort)
                        .setOkButton(R.string.ok)
                        .setCancelButton(R.string.cancel)
                        .setAscending(_ascending)
                        .setSort(_sort)
                        .setSortCallback((ascending, sort) ->
                        {
                            // update ascending
                            _ascending = ascending;
                            _sort = sort;
                            // The callback sorts _episodeList in place, then mirrors the order to
                            // the manager's playlist, or to the queue when this fragment is
                            // driving playback.
                            sortEpisodes();

                            if (isPlaylist())
                            {
                                PodcastManager.getInstance(PodcastApp.getAppContext()).sortPlaylist(_ascending);
                            }
                            if (_active && isNowPlaying())
                            {
                                PodcastManager.getInstance(PodcastApp.getAppContext()).setQueue(_episodeList);
                            }

                            // Re-filtering without a reload copies the newly sorted order into
                            // _filteredEpisodes and then into the adapter.
                            refreshEpisodeList(false);
                        });
                builder.create().show();
            }

            FirebaseManager.logButtonEvent("episodes", "sort");

            return true;
        }
        else if (id == R.id.menu_feed_save)
        {
            // Falls back to the hint string as the default name when the filter has no title.
            String filterTitle = JsonHelper.getStringForKey(_filters, "title");
            if (filterTitle == null || filterTitle.length() == 0)
            {
                filterTitle = getString(R.string.filter_hint);
            }

            InputDialog.Builder builder = new InputDialog.Builder(getActivity());
            builder.setTitle(R.string.filter_title)
                    .setMessage(R.string.filter_text)
                    .setHintText(R.string.filter_hint)
                    .setDefaultText(filterTitle)
                    .setMaxLength(100)
                    .setSingleLine(true)
                    .setOkButton(R.string.save)
                    .setInputCallback(text ->
                    {
                        if (text != null && text.length() > 0 && text.length() > 100)
                        {
                            Utils.showAlert(getActivity(), getString(R.string.filter_duplication),
                                    getString(R.string.filter_too_long));
                            return;
                        }

                        FilterSettings filters = FilterSettings.sharedInstance(PodcastApp.getAppContext());
                        JsonObject filter = new JsonObject();
                        filters.copy(filter);
                        filters.putElement(text, filter);

                        String confirmationMessage = String.format(getString(R.string.filter_saved), text);
                        Utils.showShortToast(getActivity(), confirmationMessage);
                        // The menu is rebuilt so that Save becomes disabled now that a filter with
                        // this name exists.
                        invalidateActivityOptionsMenu();
                    });

            builder.create().show();

            FirebaseManager.logButtonEvent("episodes", "save");

            return true;
        }
        else if (id == R.id.menu_feed_clear)
        {
            final PodcastManager manager = PodcastManager.getInstance(getContext());
            PodcastPlay cachedPlay = manager.getPlay();
            // Clearing is offered only when the playlist has items; otherwise the selection falls
            // through to super.
            if (cachedPlay.playlist.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.playlist_clear_title);
                builder.setMessage(R.string.playlist_clear_message);
                builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        manager.clearPlaylist();
                        // A forced reload is needed because clearPlaylist changes the manager's
                        // data outside _episodeList.
                        refreshEpisodeList(true);
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();

                FirebaseManager.logButtonEvent("episodes", "clear");

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPodcastUpdate(Map<String, Object> result)
    {
        super.onPodcastUpdate(result);

        // check for refresh start and end
        if (result.containsKey("refreshing"))
        {
            // no need to refresh during progress update
            return;
        }

        boolean refresh = result.containsKey("force_refresh");
        // The playlist always reloads from the manager; the active queue reloads only when the
        // update carries a "queue" entry.
        boolean forceLoad = isPlaylist() || (result.containsKey("queue") && isNowPlaying());

        // check for one or more feeds reloaded
        PodcastShow show = PodcastManager.getShowFromMap(result);
        // A finished update for this list's show either shows its error message as a toast and
        // keeps the current rows, or forces a full reload.
        if (show != null && (_showUid != null && _showUid.equalsIgnoreCase(show.uid)))
        {
            String errorMessage = PodcastManager.getErrorMessage(result);
            if (errorMessage != null && errorMessage.length() > 0)
            {
                Utils.showShortToast(getContext(), errorMessage);
            }
            else
            {
                refresh = true;
                forceLoad = true;
            }
        }

        // check for updated/active show
        List<PodcastEpisode> episodeList = PodcastManager.getEpisodesFromMap(result);
        // Changed episodes are swapped into _episodeList at the index found by equals, so updated
        // fields appear after the re-filter without a reload.
        if (episodeList != null && haveEpisodes())
        {
            for (int i = 0; i < episodeList.size(); i++)
            {
                PodcastEpisode episode = episodeList.get(i);
                int episodeIndex = _episodeList.indexOf(episode);
                if (episodeIndex >= 0 && episodeIndex < _episodeList.size())
                {
                    _episodeList.set(episodeIndex, episode);
                    refresh = true;
                }
            }
        }

        if (refresh)
        {
            refreshEpisodeList(forceLoad);
        }

        // Runs on every non-progress update so the swipe spinner stops once the manager has no
        // work left for this list.
        syncRefreshLayoutWhenFinished();
    }

    @Override
    public void onReceivePlayerCallback(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts arriving between onStop and the next onStart are dropped; onStart reloads
        // anyway.
        if (action == null || !_visible)
        {
            return;
        }

        if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED") || action.equalsIgnoreCase("NOTIFY_EPISODE_CHANGED"))
        {
            refreshEpisodeList(false);
        }
        else if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_PROGRESS"))
        {
            if (_viewHolder != null)
            {
                // Progress ticks update only the now-playing row instead of rebinding the whole
                // list.
                _viewHolder.adapter.updateNowPlayingRow();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        _visible = true;
        // Each return to the foreground forces a reload so changes made on other screens are
        // shown.
        refreshEpisodeList(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        _visible = false;
    }

    /**
     * All four transfer callbacks funnel into updateFromTask, which redraws only the affected
     * episode's rows.
     */
    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error)
    {
        Log.d(TAG, "Transfer failed: " + error.errorMessage);
        updateFromTask(task);
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task)
    {
        Log.d(TAG, "Transfer finished.");
        updateFromTask(task);
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress)
    {
        updateFromTask(task);
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task)
    {
        Log.d(TAG, "Transfer started.");
        updateFromTask(task);
    }

    /*
    Helper Methods
     */

    private boolean episodeContainsSearchTerm(PodcastEpisode episode, String term)
    {
        if (episode == null || term == null || term.length() == 0)
        {
            return false;
        }

        // lowercase term, title, description and then do String.contains...
        term = term.toLowerCase();
        String title = episode.title != null ? episode.title.toLowerCase() : "";
        String detail = episode.description != null ? episode.description.toLowerCase() : "";
        return title.contains(term) || detail.contains(term);
    }

    /**
     * Scans the adapter's items in order and returns the first one equal to the playing episode,
     * or -1 when there is no view, nothing is playing or the episode is not listed.
     */
    private int findNowPlayingIndex()
    {
        if (_viewHolder == null)
        {
            return -1;
        }

        PodcastManager manager = PodcastManager.getInstance(getContext());
        if (manager.hasPlayingEpisode())
        {
            PodcastPlay play = manager.getPlay();
            for (int i = 0; i < _viewHolder.adapter.getItemCount(); i++)
            {
                PodcastEpisode ep = _viewHolder.adapter.getItem(i);
                if (ep.equals(play.episode))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Checks downloading before downloaded, so an episode in progress shows a toast instead of
     * playing.
     */
    private void handleDownload(PodcastEpisode episode)
    {
        if (episode.isText())
        {
            playEpisode(episode);
            return;
        }

        boolean downloading = DownloadUtils.isDownloading(getActivity(), episode);
        boolean downloaded = DownloadUtils.isDownloaded(getActivity(), episode);

        if (downloading)
        {
            Utils.showShortToast(getContext(), getString(R.string.episodes_download_in_progress));
        }
        else if (downloaded)
        {
            // play episode offline
            playEpisode(episode);
        }
        else
        {
            // download episode
            Log.d(TAG, "Starting download for episode with uid: " + episode.uid);
            PodcastManager podcastManager = PodcastManager.getInstance(getContext());
            podcastManager.downloadEpisode(episode);
            // The list is re-filtered right away so the row can show its new download state.
            refreshEpisodeList(false);
        }
    }

    private void handleStream(PodcastEpisode episode)
    {
        playEpisode(episode);
    }

    /**
     * Reports false while a load is running, so menus and loading decisions never see a half-built
     * list.
     */
    private boolean haveEpisodes()
    {
        return !_loading && (_episodeList != null && _episodeList.size() > 0);
    }

    private boolean haveShow()
    {
        return !_loading && (_show != null && _show.valid());
    }

    /**
     * Matches only the exact lowercase key "queue"; isPlaylist does the same for "playlist".
     */
    private boolean isNowPlaying()
    {
        return _showUid != null && _showUid.equals("queue");
    }

    private boolean isPlaylist()
    {
        return _showUid != null && _showUid.equals("playlist");
    }

    /**
     * A second call while one is running is logged and dropped, not queued. The runnable fills
     * _show, _episodeList and _filteredEpisodes, and the listener brackets it with _loading and
     * then pushes the results to the views.
     */
    private void loadEpisodeListAsync(String searchQuery)
    {
        if (_loading)
        {
            Log.w(TAG, "Ignoring load request, busy with previous load request.");
            return;
        }
        BackgroundTask.run(new Runnable()
        {
            @Override
            public void run()
            {
                // load episode list from PodcastManager
                PodcastManager manager = PodcastManager.getInstance(getActivity());
                if (isPlaylist())
                {
                    PodcastPlay play = manager.getPlay();
                    // Uses the playlist field itself rather than a copy, so sorting this list also
                    // reorders the manager's playlist object.
                    _episodeList = play.playlist;
                    _filteredEpisodes = _episodeList;
                }
                else if (isNowPlaying())
                {
                    PodcastPlay play = manager.getPlay();
                    // Copies the active queue so sorting here leaves the manager's queue unchanged
                    // until setQueue is called.
                    _episodeList = new ArrayList<>(play.getActiveQueue());
                    _filteredEpisodes = _episodeList;
                }
                else
                {
                    _show = manager.getShow(_showUid);
                    _episodeList = manager.queryEpisodes(_showUid, _filterFlags, _mediaFilter, _limit);
                    // Sorting runs only for ascending or listened-date order; descending by
                    // published date keeps the order queryEpisodes returned.
                    if (_ascending || _sort == 1)
                    {
                        sortEpisodes();
                    }
                    // The current search text is applied right away so the first display already
                    // matches the query.
                    _filteredEpisodes = searchList(_episodeList, searchQuery);
                }

                Log.d(TAG, "Loaded " + _episodeList.size() + " episodes for filter: " + _filterFlags + " show: " + _showUid);
            }
        }, new BackgroundTask.TaskListener()
        {
            @Override
            public void onTaskStarting()
            {
                // The spinner is skipped for the playlist and shown only when the show or the
                // episodes are not yet loaded.
                boolean showLoading = (!haveShow() || !haveEpisodes()) && !isPlaylist();
                showLoadingView(showLoading);
                // Set after the spinner decision, because haveShow and haveEpisodes report false
                // once _loading is true.
                _loading = true;
            }

            @Override
            public void onTaskCompleted()
            {
                // update adapter and views with the loaded episodes
                _loading = false;
                refreshAdapter();
                refreshView();
                showLoadingView(false);
                invalidateActivityOptionsMenu();

                // Scrolling waits for the adapter update so findNowPlayingIndex can see the new
                // rows.
                if (_autoScroll)
                {
                    scrollToNowPlaying();
                    _autoScroll = false;
                }
            }
        });
    }

    private void playEpisode(final PodcastEpisode episode)
    {
        if (episode == null)
        {
            return;
        }

        // Marks this fragment as the playback source, so later sorts push their order to the
        // queue.
        _active = true;

        // play episode file
        PodcastManager manager = PodcastManager.getInstance(getContext());
        PodcastPlay cachedPlay = manager.getPlay();

        // set the active queue to the current active filter
        if (isPlaylist() || (isNowPlaying() && cachedPlay.active == 1))
        {
            manager.playPlaylistAsQueue();
        }
        else
        {
            manager.setQueue(_episodeList);
        }
        manager.playEpisode(episode, true);
    }

    /**
     * Skipped during a load so the adapter never receives a list that is still being filled.
     */
    private void refreshAdapter()
    {
        if (_viewHolder == null || _loading)
        {
            return;
        }

        // Also passes whether no single show is loaded and whether this is the playlist, which the
        // adapter uses to choose how rows are shown.
        _viewHolder.adapter.setEpisodeList(
                _filteredEpisodes, !haveShow(), isPlaylist()
        );
    }

    /**
     * Either starts an async load or only re-filters the cached list; while a load runs the call
     * is dropped, so changes made during it show up only on the next refresh.
     */
    private void refreshEpisodeList(boolean forceReload)
    {
        if (_viewHolder == null)
        {
            return;
        }

        if (_loading)
        {
            Log.w(TAG, "Ignoring refresh, busy loading episodes.");
            return;
        }

        // load episodes from manager when none are loaded or a reload is forced
        String searchQuery = "";
        if (_viewHolder.searchView != null)
        {
            searchQuery = _viewHolder.searchView.getQuery().toString();
        }
        // Reloads when nothing is cached or when forced; otherwise search and sort changes are
        // applied locally.
        if (!haveEpisodes() || forceReload)
        {
            loadEpisodeListAsync(searchQuery);
            return;
        }

        // otherwise filter the cached results
        _filteredEpisodes = searchList(_episodeList, searchQuery);
        if (searchQuery != null && searchQuery.length() > 0)
        {
            Log.d(TAG, "Filtered episode list with search: " + searchQuery + " results: " + _filteredEpisodes.size());
        }
        refreshAdapter();
        invalidateActivityOptionsMenu();
    }

    private void refreshView()
    {
        if (_viewHolder == null)
        {
            return;
        }

        // Emptiness is read from the adapter, so a search with no matches also shows the empty
        // view; show lists keep the text set in the constructor.
        boolean empty = _viewHolder.adapter.getItemCount() == 0;
        if (_viewHolder.emptyView != null)
        {
            if (empty)
            {
                if (isPlaylist())
                {
                    _viewHolder.emptyView.setText(R.string.episodes_playlist_empty_text);
                }
                else if (isNowPlaying())
                {
                    _viewHolder.emptyView.setText(R.string.episodes_queue_empty_text);
                }

                _viewHolder.emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                _viewHolder.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses download or stream from _playbackMode. In mode 2 the dialog's choice is stored back
     * into the field, so after picking "stream" (index 1) later taps stream without asking until
     * applyArgs reloads the setting.
     */
    private void resolveDownloadMethod(final PodcastEpisode epInfo)
    {
        if (epInfo == null)
        {
            return;
        }

        if (epInfo.isText())
        {
            playEpisode(epInfo);
            return;
        }

        if (_playbackMode == 0)
        {
            handleDownload(epInfo);
        }
        else if (_playbackMode == 1)
        {
            handleStream(epInfo);
        }
        else if (_playbackMode == 2)
        {
            final CharSequence[] items = new CharSequence[]{
                    getString(R.string.download_only),
                    getString(R.string.stream_only),
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.play_episode);
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int index)
                {
                    // Guards against indices outside the two-item array, keeping _playbackMode at
                    // 0 or 1.
                    if (index < 0 || index >= items.length)
                    {
                        return;
                    }

                    _playbackMode = index;
                    if (_playbackMode == 0)
                    {
                        handleDownload(epInfo);
                    }
                    else
                    {
                        handleStream(epInfo);
                    }
                }
            });
            dialogBuilder.setPositiveButton(R.string.cancel, null);

            AlertDialog dialogController = dialogBuilder.create();
            dialogController.show();
        }
        else
        {
            Log.e(TAG, "Unknown playback mode: " + _playbackMode);
        }
    }

    private void scrollToNowPlaying()
    {
        if (_viewHolder != null)
        {
            int position = findNowPlayingIndex();
            // -1 means the playing episode is not in the shown list, so the scroll position is
            // left unchanged.
            if (position >= 0)
            {
                Log.d(TAG, "Auto scrolling to now playing index of " + position);
                _viewHolder.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Always returns a new list, even when nothing is filtered; queries under two characters keep
     * everything, so "a" returns all episodes while "ab" filters.
     */
    private List<PodcastEpisode> searchList(List<PodcastEpisode> allEpisodeList, String searchQuery)
    {
        List<PodcastEpisode> newList = new ArrayList<>();
        if (allEpisodeList != null)
        {
            if (searchQuery == null || searchQuery.length() < 2)
            {
                newList.addAll(allEpisodeList);
            }
            else
            {
                for (int i = 0; i < allEpisodeList.size(); i++)
                {
                    PodcastEpisode episode = allEpisodeList.get(i);
                    if (episodeContainsSearchTerm(episode, searchQuery))
                        newList.add(episode);
                }
            }
        }
        return newList;
    }

    private void showLoadingView(boolean show)
    {
        // Returns early when the fragment has no view or is detached, since the async load can
        // finish after either has happened.
        View view = getView();
        if (view == null || !isAdded())
        {
            return;
        }

        LoadingView loadingView = view.findViewById(R.id.loading_view);
        ViewGroup occlusionView = view.findViewById(R.id.content_view);
        if (loadingView != null)
        {
            if (show)
            {
                // The content view is hidden while the loading view shows and made visible again
                // when it hides.
                loadingView.setText(getString(R.string.loading_episodes));
                loadingView.show(500L, true);
                occlusionView.setVisibility(View.GONE);
            }
            else
            {
                loadingView.hide();
                occlusionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sorts _episodeList in place with a comparator that reads _sort and _ascending at call time;
     * lists with fewer than two items are left alone.
     */
    private void sortEpisodes()
    {
        if (_episodeList != null && _episodeList.size() >= 2)
        {
            Collections.sort(_episodeList, (e1, e2) ->
            {
                // 0 sorts by publish date, 1 by listened date
                if (_sort == 0)
                {
                    if (_ascending)
                    {
                        return e1.published.compareTo(e2.published);
                    }
                    return e2.published.compareTo(e1.published);
                }
                else if (_sort == 1)
                {
                    if (_ascending)
                    {
                        return e1.listened.compareTo(e2.listened);
                    }
                    return e2.listened.compareTo(e1.listened);
                }

                // Returning 0 for any other sort value keeps the current order, because
                // Collections.sort is stable.
                return 0;
            });
        }
    }

    /**
     * Clears the spinner only when nothing is pending: for a list with a _showUid it checks that
     * show, otherwise any task in the manager.
     */
    private void syncRefreshLayoutWhenFinished()
    {
        if (_viewHolder != null)
        {
            PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
            boolean refreshing;
            if (_showUid != null && _showUid.length() > 0)
            {
                refreshing = podcastManager.isShowPending(podcastManager.getShow(_showUid));
            }
            else
            {
                refreshing = podcastManager.hasPendingTasks();
            }
            if (!refreshing)
            {
                _viewHolder.refreshLayout.setRefreshing(false);
            }
        }
    }

    private void updateFromTask(TransfersManager.TransferTask task)
    {
        Object tag = task.getTag();
        if (tag != null && tag instanceof PodcastEpisode)
        {
            PodcastEpisode episode = (PodcastEpisode) tag;
            // Only transfers whose tag is an episode in the loaded list redraw rows, and nothing
            // happens during a load or before the view exists.
            if (haveEpisodes() && _episodeList.contains(episode))
            {
                if (_viewHolder != null)
                {
                    _viewHolder.adapter.refreshViewsWithEpisode(episode);
                }
            }
        }
    }
}
