/*
 * Runs a podcast search screen: a search field, a list of trending search terms and a list of
 * matching shows. onCreateView builds the ViewHolder and wires the SearchView listeners.
 * onViewCreated shows cached trends, fetches fresh ones, and then either submits an argument
 * search or restores the last query. Submitting calls performSearch, which builds a URL from
 * remote config, fetches JSON through WebClient and parses it into SearchResult objects held by
 * the current SearchQuery. _searchQuery and _trends are not cleared in onDestroyView, so they
 * outlive the view, while _viewHolder is null between views; every async callback checks it before
 * touching the UI.
 */
package com.zenvira.playapod.view.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvira.playapod.MainActivity;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.lib.webclient.CacheManager;
import com.zenvira.playapod.lib.webclient.WebClient;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.ArrayList;
import java.util.List;

import androidx.navigation.Navigation;

/**
 * The adapter's rows are either SearchResult objects or trend strings, and onItemClick dispatches
 * on which kind was tapped.
 */
public class SearchFragment extends PodcastFragment implements BaseRecyclerAdapter.OnItemClickListener
{
    public static final String TAG = "SearchFragment";
    /**
     * Argument key: a non-empty value is placed in the field and submitted when the view is
     * created.
     */
    public static final String ARGS_SEARCH = "search";

    /**
     * Caches the view lookups for one inflated layout and creates a fresh adapter with this
     * fragment as its click listener, so a recreated view gets a new adapter.
     */
    private class ViewHolder
    {
        View root;
        ViewGroup content;
        SwipeRefreshLayout swipeRefresh;
        RecyclerView recyclerView;
        SearchAdapter adapter;
        TextView emptyView;
        LoadingView loadingView;
        SearchView searchView;
        ViewGroup searchBackground;

        ViewHolder(View root)
        {
            this.root = root;
            content = root.findViewById(R.id.content);
            swipeRefresh = root.findViewById(R.id.swipeRefresh);
            recyclerView = root.findViewById(R.id.recyclerView);
            emptyView = root.findViewById(android.R.id.empty);
            loadingView = root.findViewById(R.id.loadingView);
            searchView = root.findViewById(R.id.searchView);
            searchBackground = root.findViewById(R.id.searchBackground);

            adapter = new SearchAdapter(getContext());
            adapter.setHasStableIds(false);
            adapter.setOnItemClickListener(SearchFragment.this);
            recyclerView.setAdapter(adapter);
        }
    }

    private ViewHolder _viewHolder;
    /**
     * Current query; performSearch's callback compares identity against it to drop responses to
     * older or cleared searches.
     */
    private SearchQuery _searchQuery;
    /**
     * Mirrors whether the search field has focus, written by the focus-change listener.
     */
    private boolean _searchFocus;
    /**
     * Set while a trends request is in flight so refreshTrends does not start a second one.
     */
    private boolean _trendsBusy = false;
    /**
     * Survives view recreation and is handed to the new adapter in onViewCreated before a fresh
     * fetch.
     */
    private List<String> _trends = new ArrayList<>();

    /**
     * Builds a SearchResult for each element of the "results" array and keeps only those where
     * valid() holds; a missing array gives an empty list. Example: three entries where one has
     * neither "feedUrl" nor "rss" yield two results.
     */
    private List<SearchResult> parseSearch(JsonObject json)
    {
        List<SearchResult> ret = new ArrayList<>();
        JsonArray array = JsonHelper.getJsonArrayForKey(json, "results");
        if (array == null)
        {
            return ret;
        }

        for (int i = 0;i < array.size();++i)
        {
            JsonObject obj = JsonHelper.getJsonObjectFromArray(array, i);
            SearchResult result = new SearchResult(obj);
            if (result.valid())
            {
                ret.add(result);
            }
        }

        return ret;
    }

    /**
     * Collects the "value" string of each object in "results"; null JSON, a missing array, null
     * elements and empty values are all skipped, so the list may be shorter than the array.
     */
    private List<String> parseTrends(JsonObject json)
    {
        List<String> ret = new ArrayList<>();
        if (json == null)
        {
            return ret;
        }

        JsonArray trends = JsonHelper.getJsonArrayForKey(json, "results");
        int size = trends == null ? 0 : trends.size();
        for (int i = 0; i < size; ++i)
        {
            JsonObject trend = JsonHelper.getJsonObjectFromArray(trends, i);
            if (trend != null)
            {
                String value = JsonHelper.getStringForKey(trend, "value", "");
                if (value.length() != 0)
                {
                    ret.add(value);
                }
            }
        }

        return ret;
    }

    /**
     * Blank queries are ignored. The URL comes from the "search_url" remote config key, falling
     * back to an iTunes search template, and an empty configured value shows an error instead of
     * searching.
     */
    private void performSearch(String query)
    {
        if (query == null || query.length() == 0)
        {
            return;
        }

        String searchUrl = RemoteConfigHelper.sharedInstance(getActivity()).stringForKey("search_url", "https://itunes.apple.com/search?term={{search}}&media=podcast");
        if (searchUrl == null || searchUrl.length() == 0)
        {
            Utils.showAlert(getActivity(), getString(R.string.error), getString(R.string.search_failed_message));
            return;
        }

        showLoadingView(true);

        // The query is URL-encoded before it replaces {{search}}; the remaining placeholders are
        // then filled by PodcastManager.fillUrlTemplate.
        searchUrl = searchUrl.replace("{{search}}", Utils.URLEncode(query));
        searchUrl = PodcastManager.fillUrlTemplate(searchUrl);

        // Check for {{db}} in the search string and replace with user preference
        if (searchUrl.contains("{{db}}"))
        {
            String provider = PodcastSettings.sharedInstance(getActivity()).getString("search_provider");
            // Maps the stored provider name to a URL token: "Apple" becomes apple, "Playapod"
            // becomes playapod, and anything else, including a null setting, becomes pi.
            provider = "Apple".equals(provider) ? "apple" : "Playapod".equals(provider) ? "playapod" : "pi";

            searchUrl = searchUrl.replace("{{db}}", provider);
        }

        // Registered as the current query before the request starts, so a later search or a
        // cleared field replaces it and this request's response is ignored.
        final SearchQuery searchQuery = new SearchQuery(query);
        _searchQuery = searchQuery;

        WebClient.shared().getSearchResults(searchUrl, CacheManager.CACHE_MODE_HALFDAY, new WebClient.GetListener() {
            @Override
            public void onGetError(WebClient.Error error)
            {
                Log.e(TAG, "Search failed with error: " + error.message());
                // The alert and the loading-view change need an attached fragment. refreshView is
                // still called because it returns early on its own when there is no view.
                if (isAdded())
                {
                    Utils.showAlert(getActivity(), error.type(), error.message());
                    showLoadingView(false);
                }

                refreshView();
            }

            @Override
            public void onGetJson(JsonObject json)
            {
                // Results are applied only if this request's query is still current. The loading
                // view is hidden and the empty message refreshed either way.
                if (_searchQuery != null && _searchQuery == searchQuery)
                {
                    _searchQuery.setResults(parseSearch(json));
                    if (_viewHolder != null)
                    {
                        _viewHolder.adapter.setSearchResults(_searchQuery.results);
                        _viewHolder.recyclerView.scrollToPosition(0);
                    }
                }

                showLoadingView(false);
                refreshView();
            }
        });
    }

    /**
     * Hides the media bar while the field is in use, but only when the host is MainActivity; other
     * hosts are left alone. restoreViewsForKeyboard reverses it.
     */
    private void prepareViewsForKeyboard()
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.hideMediaBar();
        }
    }

    /**
     * Skips when there is no view or a fetch is already running, and does nothing if the
     * "trends_url" config value is empty. _trendsBusy is cleared in both callbacks, so a failed
     * fetch does not block later calls.
     */
    private void refreshTrends()
    {
        if (_viewHolder == null)
        {
            return;
        }

        if (_trendsBusy)
        {
            return;
        }

        String url = RemoteConfigHelper.sharedInstance(PodcastApp.getAppContext()).stringForKey("trends_url", "");
        if (url == null || url.length() == 0)
        {
            Log.d(TAG, "Trends has been disabled. No url found in RemoteConfig.");
            return;
        }

        url = PodcastManager.fillUrlTemplate(url);

        _trendsBusy = true;
        WebClient.shared().getUrlResults(url, CacheManager.CACHE_MODE_HALFDAY, new WebClient.GetListener() {
            @Override
            public void onGetError(WebClient.Error error)
            {
                Log.e(TAG, "Failed to get featured shows from server: " + error.getMessage());
                _trendsBusy = false;
                refreshView();
            }

            @Override
            public void onGetJson(JsonObject json)
            {
                // Stored even if the view has gone, so the next onViewCreated can show these
                // trends at once.
                _trends = parseTrends(json);
                if (_viewHolder != null)
                {
                    _viewHolder.adapter.setTrends(_trends);
                }

                _trendsBusy = false;
                refreshView();
            }
        });
    }

    /**
     * With no search results and a non-empty current query, the formatted no-results message is
     * shown. Example: a search for "xyz" returning nothing hides the list and names "xyz". In
     * every other case the message is cleared and the list stays visible, showing trends.
     */
    private void refreshView()
    {
        if (_viewHolder == null)
        {
            return;
        }

        if (_viewHolder.adapter.getSearchCount() == 0)
        {
            String query = _searchQuery != null ? _searchQuery.query : "";
            if (query.length() > 0)
            {
                setEmptyMessage(String.format(getString(R.string.no_search_results_format), query));
            }
            else
            {
                setEmptyMessage("");
            }
        }
        else
        {
            setEmptyMessage("");
        }
    }

    private void restoreViewsForKeyboard()
    {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.showMediaBar();
        }
    }

    /**
     * A non-empty message hides the RecyclerView so the text shows alone; an empty or null message
     * makes the list visible again.
     */
    private void setEmptyMessage(CharSequence message)
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        TextView emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null)
        {
            emptyView.setText(message);
        }
        if (_viewHolder != null)
        {
            _viewHolder.recyclerView.setVisibility((message != null && message.length() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing without a view. Showing the loading view hides the content group, and hiding it
     * restores the content.
     */
    private void showLoadingView(boolean status)
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        ViewGroup content = view.findViewById(R.id.content);
        LoadingView loadingView = view.findViewById(R.id.loadingView);

        if (status)
        {
            loadingView.setText(getString(R.string.loading_message));
            loadingView.show(500, true);
            content.setVisibility(View.GONE);
        }
        else
        {
            content.setVisibility(View.VISIBLE);
            loadingView.hide();
        }
    }

    // Lifecycle methods

    @Override
    protected String getAnalyticsName()
    {
        return "Search";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_search, container, false);
        _viewHolder = new ViewHolder(view);

        if (_viewHolder.swipeRefresh != null)
        {
            ThemeUtils.setupRefreshLayout(_viewHolder.swipeRefresh);
            // Themed like other refresh layouts but disabled, so pulling does not trigger a
            // refresh here.
            _viewHolder.swipeRefresh.setEnabled(false);
        }

        if (_viewHolder.loadingView != null)
        {
            ThemeUtils.setupLoadingView(_viewHolder.loadingView);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _viewHolder.recyclerView.setLayoutManager(layoutManager);
        // Safe-area padding on every side except the top.
        EdgeUtils.setSafePadding(_viewHolder.recyclerView, EdgeUtils.Sides.ALL_BUT_TOP);

        Context context = inflater.getContext();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());
        _viewHolder.recyclerView.addItemDecoration(dividerItemDecoration);

        // Picks a darker grey search background in night mode and a light tint otherwise.
        int background = ThemeUtils.isNightModeEnabled(getContext()) ? R.color.grey_100 : R.color.grey_0_25x;
        _viewHolder.searchBackground.setBackgroundResource(background);
        _viewHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                FragmentActivity activity = getActivity();
                if (activity == null || !isAdded())
                {
                    return false;
                }

                String trimmed = s.trim();
                if (trimmed.length() == 0)
                {
                    Log.e(TAG, "Invalid search query after trimming (length: 0)");
                    return false;
                }

                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(_viewHolder.searchView.getWindowToken(), 0);
                }

                restoreViewsForKeyboard();
                performSearch(trimmed);
                _viewHolder.searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Typing does nothing until submit; only emptying the field while a query exists
                // resets state. Nulling _searchQuery also makes any in-flight response be ignored,
                // and the media bar is hidden as when the field gains focus.
                if (_searchQuery != null && s.length() == 0)
                {
                    _searchQuery = null;
                    if (_viewHolder != null)
                    {
                        _viewHolder.adapter.clearResults();
                    }
                    refreshView();
                    prepareViewsForKeyboard();
                }
                return true;
            }
        });

        // Gaining focus hides the media bar. Losing it hides the soft keyboard and shows the media
        // bar again. The listener is ignored if the fragment is detached.
        _viewHolder.searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            FragmentActivity activity = getActivity();
            if (activity == null || !isAdded())
            {
                return;
            }

            _searchFocus = hasFocus;
            if (!hasFocus)
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                restoreViewsForKeyboard();
            }
            else
            {
                prepareViewsForKeyboard();
            }
        });

        // Makes the keyboard's action key a search action, so it submits through
        // onQueryTextSubmit.
        _viewHolder.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(R.string.search_hint);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Callbacks that arrive after this point see null and skip all view work.
        _viewHolder = null;
    }

    /**
     * A tapped show opens the show screen with its name and feed URL. A tapped trend string is
     * placed in the field and submitted, which goes through onQueryTextSubmit and performSearch.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (_viewHolder == null) {
            return;
        }

        Object item = _viewHolder.adapter.getItem(position);
        if (item instanceof SearchResult) {
            SearchResult result = (SearchResult)item;
            Bundle bundle = new Bundle();
            bundle.putString("name", result.name);
            bundle.putString("showLink", result.rss);

            NavHelper.navigateTo(Navigation.findNavController(view), R.id.show_fragment, bundle, null);
        }
        else if (item instanceof String) {
            _viewHolder.searchView.setQuery((String)item, true);
        }
        else {
            Log.w(TAG, "Unknown object selected at position: " + position);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Drops the field's focus 100 ms after start on the main thread. The null check covers a
        // view destroyed within that delay.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(() -> {
            if (_viewHolder != null)
                _viewHolder.searchView.clearFocus();
        }, 100);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Shows trends from a previous fetch right away, then asks for fresh ones.
        _viewHolder.adapter.setTrends(_trends);
        refreshTrends();

        Bundle args = getArguments();
        if (args != null) {
            String search = args.getString(ARGS_SEARCH);

            // The argument is stored with the fragment's arguments, so every recreated view
            // submits this search again. The field is made non-focusable while the query is set
            // and submitted, and the early return skips restoring a previous query.
            if (search != null && search.length() > 0) {
                _viewHolder.searchView.clearFocus();
                _viewHolder.searchView.setFocusable(false);
                _viewHolder.searchView.setQuery(search, true);
                _viewHolder.searchView.setFocusable(true);
                setEmptyMessage("");
                return;
            }
        }

        // Restores the last query text without submitting it (false) and reuses its stored
        // results, so no new request is made.
        if (_searchQuery != null)
        {
            _viewHolder.searchView.clearFocus();
            _viewHolder.searchView.setFocusable(false);
            _viewHolder.searchView.setQuery(_searchQuery.query, false);
            _viewHolder.searchView.setFocusable(true);

            _viewHolder.adapter.setSearchResults(_searchQuery.results);
            refreshView();
        }
        else
        {
            setEmptyMessage("");
        }
    }

    /**
     * Each field is read from its primary key and then from an alternate key; if both are missing
     * it is an empty string, never null. The id tries "feedid", then "itunesId".
     */
    public static class SearchResult {
        public String id;
        public String name;
        public String owner;
        public String image;
        public String rss;
        public String category;

        SearchResult(JsonObject json) {
            id = JsonHelper.getStringForKey(json, "feedid", "");
            if (id.length() == 0) {
                // Fallback to iTunes ID
                id = JsonHelper.getStringForKey(json, "itunesId", "");
            }

            name = JsonHelper.getStringForKey(json, "collectionCensoredName", "");
            if (name.length() == 0) {
                // Fall back to alternate name key
                name = JsonHelper.getStringForKey(json, "name", "");
            }

            owner = JsonHelper.getStringForKey(json, "artistName", "");
            if (owner.length() == 0) {
                // Fall back to alternate owner key
                owner = JsonHelper.getStringForKey(json, "owner", "");
            }

            image = JsonHelper.getStringForKey(json, "artworkUrl600", "");
            if (image.length() == 0) {
                // Fall back to alternate image key
                image = JsonHelper.getStringForKey(json, "image", "");
            }

            rss = JsonHelper.getStringForKey(json, "feedUrl", "");
            if (rss.length() == 0) {
                // Fall back to alternate rss key
                rss = JsonHelper.getStringForKey(json, "rss", "");
            }

            category = JsonHelper.getStringForKey(json, "category", "");
        }

        /**
         * Only name and feed URL are required; id, owner, image and category may be empty.
         */
        public boolean valid() {
            return (name != null && name.length() > 0 && rss != null && rss.length() > 0);
        }
    }

    /**
     * Pairs a query string with the results parsed for it. The results list is created once and
     * then refilled in place.
     */
    public static class SearchQuery {
        public String query;
        public List<SearchResult> results;

        SearchQuery(String query)
        {
            this.query = query;
            this.results = new ArrayList<>();
        }

        /**
         * Replaces the contents of the existing list rather than the list itself; a null argument
         * simply leaves it empty.
         */
        public void setResults(List<SearchResult> results)
        {
            this.results.clear();
            if (results != null)
            {
                this.results.addAll(results);
            }
        }
    }

}
