/*
 * Screen with two uses, picked by whether a "feedId" argument is present. Without one, onCreate
 * loads all the user's shows sorted by listening time and packs them into JSON, and tapping a show
 * navigates onward with that JSON and the show's id. With one, onViewCreated shows a "searching"
 * message and, after a fixed delay, performSearch fills the remote-config URL template and posts
 * the JSON. The response is parsed into results and passed to the adapter in result mode.
 * refreshView chooses the title and message from the shared fields, and _viewHolder is null
 * whenever there is no view.
 */
package com.zenvira.playapod.view.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.lib.webclient.WebClient;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.navigation.Navigation;

public class RecommendFragment extends PodcastFragment implements BaseRecyclerAdapter.OnItemClickListener {
    public static final String TAG = "RecommendFragment";

    /**
     * One recommendation parsed from a server JSON object; any missing key becomes an empty
     * string, so the fields are never null after construction.
     */
    public static class RecommendResult {
        public RecommendResult(JsonObject obj) {
            label = JsonHelper.getStringForKey(obj, "name", "");
            artist = JsonHelper.getStringForKey(obj, "owner", "");
            imageUrl = JsonHelper.getStringForKey(obj, "image", "");
            feedUrl = JsonHelper.getStringForKey(obj, "rss", "");
            feedId = JsonHelper.getStringForKey(obj, "feedid", "");
            category = JsonHelper.getStringForKey(obj, "category", "");
        }
        public String label;
        public String artist;
        public String imageUrl;
        public String feedUrl;
        public String feedId;
        public String category;

        /**
         * Only entries with both a name and a feed URL are kept by parseResponse and acted on when
         * tapped, since navigation needs the feed URL.
         */
        public boolean valid() {
            return (label != null && label.length() > 0 && feedUrl != null && feedUrl.length() > 0);
        }
    }

    /**
     * Holds the views of one inflated layout, created in onCreateView and dropped in
     * onDestroyView, so a new adapter is built each time the view is recreated.
     */
    private class ViewHolder {
        View root;
        ViewGroup content;
        SwipeRefreshLayout swipeRefresh;
        RecyclerView recyclerView;
        TextView emptyView;
        LoadingView loadingView;
        RecommendAdapter adapter;

        ViewHolder(View root) {
            this.root = root;
            content = root.findViewById(R.id.content);
            swipeRefresh = root.findViewById(R.id.podcast_refresh);
            recyclerView = root.findViewById(R.id.podcast_list);
            emptyView = root.findViewById(android.R.id.empty);
            loadingView = root.findViewById(R.id.podcast_list_loading);
            adapter = new RecommendAdapter(getContext());
            adapter.setHasStableIds(true);
            adapter.setOnItemClickListener(RecommendFragment.this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Milliseconds that onViewCreated waits before starting the recommendation request.
     */
    private final static long SEARCH_DELAY = 2000L;

    /**
     * True from when the delayed search is scheduled until the request succeeds or fails;
     * refreshView shows the searching message while it is set.
     */
    private boolean _busy;
    private String _userId;
    private String _label;
    private String _category;
    private String _feedId;
    /**
     * JSON text received as the "data" argument and sent unchanged as the request payload; it
     * stays null if there were no arguments.
     */
    private String _recDataRaw;
    private String _recommendUrl;
    /**
     * Message from the server, used only when a search returns no valid results.
     */
    private String _resultMessage;
    private List<PodcastShow> _subscriptions;
    /**
     * Kept on the fragment, not the view, so a recreated view can reuse the results instead of
     * searching again.
     */
    private List<RecommendResult> _results;
    private JsonObject _recData;

    private ViewHolder _viewHolder;

    /**
     * Empty strings let the length checks in refreshView and onViewCreated work before or without
     * arguments.
     */
    public RecommendFragment() {
        _busy = false;
        _userId = "";
        _label = "";
        _category = "";
        _feedId = "";
        _resultMessage = "";
    }

    /**
     * Builds {"feeds": [...]} with one object per subscription, in the sorted order set in
     * onCreate; with no subscriptions the array is empty.
     */
    private JsonObject createRecommendData() {
        JsonObject result = new JsonObject();

        JsonArray feeds = new JsonArray();

        if (_subscriptions != null) {
            for (int i = 0; i < _subscriptions.size(); i++) {
                PodcastShow show = _subscriptions.get(i);
                JsonObject obj = new JsonObject();
                obj.add("id", new JsonPrimitive(show.uid));
                obj.add("rss", new JsonPrimitive(show.sourceUrl));
                obj.add("title", new JsonPrimitive(show.title));
                obj.add("description", new JsonPrimitive(show.description));
                obj.add("website", new JsonPrimitive(show.website));
                obj.add("image", new JsonPrimitive(show.imageUrl));
                obj.add("category", new JsonPrimitive(show.category));
                obj.add("totalMinutes", new JsonPrimitive(Long.valueOf(show.totalMinutes)));
                obj.add("flags", new JsonPrimitive(Long.valueOf(show.flags)));
                obj.add("owner", new JsonPrimitive(show.owner));
                obj.add("email", new JsonPrimitive(show.email));
                obj.add("mediatype", new JsonPrimitive(show.recentMediaType));
                obj.add("recent", new JsonPrimitive(show.recentDate));
                feeds.add(obj);
            }
        }
        result.add("feeds", feeds);

        return result;
    }

    /**
     * Reveals the list content and hides both the empty view and the loading message.
     */
    private void hideMessage() {
        if (_viewHolder == null) return;
        _viewHolder.content.setVisibility(View.VISIBLE);
        _viewHolder.emptyView.setVisibility(View.GONE);
        _viewHolder.loadingView.setText("");
        _viewHolder.loadingView.hide();
    }

    /**
     * A missing "results" array gives an empty list, and entries that fail valid() are dropped, so
     * one bad entry does not drop the rest.
     */
    private List<RecommendResult> parseResponse(JsonObject obj) {
        List<RecommendResult> results = new ArrayList<>();
        JsonArray arr = JsonHelper.getJsonArrayForKey(obj, "results");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JsonObject elem = JsonHelper.getJsonObjectFromArray(arr, i);
                RecommendResult result = new RecommendResult(elem);
                if (result.valid()) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * String.replace swaps every occurrence of each placeholder, so a template may use a
     * placeholder more than once.
     */
    private void performSearch() {
        String resolvedUrl = _recommendUrl;
        resolvedUrl = resolvedUrl.replace("{{feedid}}", _feedId);
        resolvedUrl = resolvedUrl.replace("{{userid}}", _userId);
        resolvedUrl = resolvedUrl.replace("{{category}}", _category);
        WebClient.shared().getRecommendations(resolvedUrl, _recDataRaw, new WebClient.GetListener() {
            @Override
            public void onGetError(WebClient.Error error) {
                Log.e(TAG, "Error retrieving recommendations: " + error.message());
                // The error message is shown directly rather than through refreshView, which would
                // otherwise replace it with the no-results message.
                _busy = false;
                if (_viewHolder != null) {
                    showMessage(String.format(getString(R.string.recommend_format_error), error.message()));
                }
            }

            @Override
            public void onGetJson(JsonObject response) {
                Log.d(TAG, "Successfully retrieved recommendations: " + response);
                // Results are stored even when the view is gone, so onViewCreated can hand them to
                // a recreated adapter.
                _results = parseResponse(response);
                if (_results.size() == 0) {
                     // The server's message is read only when nothing valid came back;
                     // onViewCreated cleared any earlier message before this search.
                     _resultMessage = JsonHelper.getStringForKey(response, "message", "");
                }
                if (_viewHolder != null) {
                    _viewHolder.adapter.setResultList(_results);
                    _viewHolder.adapter.setViewMode(1);
                }
                // _busy must be cleared before refreshView, or the screen would keep showing the
                // searching message.
                _busy = false;
                refreshView();
            }
        });
    }

    /**
     * Checks are ordered by priority: missing user id, then missing recommendation URL, then
     * choose mode, then the search state. For example, with feedId "abc", _busy false, no results
     * and an empty _resultMessage, the last branch shows the generic no-results string.
     */
    private void refreshView() {
        if (_viewHolder == null) return;

        if (_userId == null || _userId.length() == 0) {
            setActionBarTitle(getString(R.string.recommend_same_as));
            showMessage(getString(R.string.recommend_user_fail));
        } else if (_recommendUrl == null || _recommendUrl.length() == 0) {
            setActionBarTitle(getString(R.string.recommend_same_as));
            showMessage(getString(R.string.recommend_url_fail));
        } else if (_feedId == null || _feedId.length() <= 0) {
            setActionBarTitle(getString(R.string.recommend_choose_podcast));
            // In choose mode the show list is visible unless the user has no shows to pick from.
            if (_subscriptions == null || _subscriptions.size() == 0) {
                showMessage(getString(R.string.recommend_no_subs));
            } else {
                hideMessage();
            }
        } else {
            if (_busy) {
                setActionBarTitle(getString(R.string.recommend_searching));
                showMessage(String.format(getString(R.string.recommend_searching_for), _label));
            } else {
                setActionBarTitle(getString(R.string.recommend_same_as));
                if (_results == null || _results.size() == 0) {
                    String resolvedMessage = (_resultMessage != null && _resultMessage.length() > 0)
                        ? _resultMessage
                        : getString(R.string.recommend_no_results);
                    showMessage(resolvedMessage);
                } else {
                    hideMessage();
                }
            }
        }
    }

    /**
     * Hides the list and the empty view so the loading view's text is the only thing on screen.
     */
    private void showMessage(String message) {
        if (_viewHolder == null) return;
        _viewHolder.content.setVisibility(View.GONE);
        _viewHolder.emptyView.setVisibility(View.GONE);
        _viewHolder.loadingView.setText(message);
        _viewHolder.loadingView.show(0L, false);
    }

    @Override
    protected String getAnalyticsName() {
        return "Recommendations";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            _label = bundle.getString("label", "");
            _category = bundle.getString("category", "");
            _feedId = bundle.getString("feedId", "");
            _recDataRaw = bundle.getString("data", "");
        }

        // Shows are loaded and the JSON built only in choose mode, so _subscriptions and _recData
        // stay null in recommendation mode.
        if (_feedId == null || _feedId.length() == 0) { // Choose a podcast view
            _subscriptions = PodcastManager.getInstance(PodcastApp.getAppContext()).getAllShows();
            // Comparing b to a sorts by totalMinutes in descending order, e.g. a show with 300
            // minutes comes before one with 120.
            Collections.sort(_subscriptions, (a, b) -> (Long.valueOf(b.totalMinutes).compareTo(a.totalMinutes)));
            _recData = createRecommendData();
        }

        // Both values are read on every creation, and refreshView reports an error message if
        // either one is empty.
        _recommendUrl =  RemoteConfigHelper.sharedInstance(PodcastApp.getAppContext()).stringForKey("recommend_url", "");
        _userId = LoginManager.sharedInstance(PodcastApp.getAppContext()).getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        _viewHolder = new ViewHolder(view);
        ThemeUtils.setupLoadingView(_viewHolder.loadingView);
        ThemeUtils.setupRefreshLayout(_viewHolder.swipeRefresh);
        // Pull-to-refresh is turned off here, so a new search starts only when the view is
        // created.
        _viewHolder.swipeRefresh.setEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        _viewHolder.recyclerView.setLayoutManager(layoutManager);
        EdgeUtils.setSafePadding(_viewHolder.recyclerView, EdgeUtils.Sides.ALL_BUT_TOP);
        // Starts in show mode; onViewCreated switches to result mode when a feed was chosen.
        _viewHolder.adapter.setViewMode(0);
        DividerItemDecoration divider = new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL);
        _viewHolder.recyclerView.addItemDecoration(divider);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling this makes the request callbacks, refreshView and the message helpers skip UI
        // work after the view is gone.
        _viewHolder = null;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Shows appear only in mode 0, which is used only in choose mode, so _recData has been
        // built whenever a PodcastShow is tapped.
        Object obj = _viewHolder.adapter.getItem(position);
        if (obj instanceof PodcastShow) {
            PodcastShow show = (PodcastShow)obj;
            if (show.valid()) {
                Bundle args = new Bundle();
                args.putString("show", show.uid);
                args.putString("label", show.getDisplayTitle());
                args.putString("feedId", show.uid);
                args.putString("category", show.category);
                // Passes this screen's subscription JSON onward as "data", which onCreate reads
                // back as _recDataRaw when it receives a feedId.
                args.putString("data", _recData.toString());
                Navigation.findNavController(view).navigate(R.id.action_show_recommend_search, args);
            }
        } else if (obj instanceof RecommendResult) {
            RecommendResult result = (RecommendResult) obj;
            if (result.valid()) {
                Bundle args = new Bundle();
                args.putString("showLink", result.feedUrl);
                args.putString("showUid", result.feedId);
                args.putString("name", result.label);
                Navigation.findNavController(view).navigate(R.id.action_view_search_result, args);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_feedId != null && _feedId.length() > 0) { // Recommendations for a chosen podcast
            // A first view schedules the delayed search; a recreated view whose fragment already
            // has results shows them without another request.
            if (_results == null) {
                _busy = true;
                _resultMessage = "";
                refreshView();
                // The search runs on the main thread after SEARCH_DELAY, once the searching
                // message set by refreshView is on screen.
                new Handler(Looper.getMainLooper()).postDelayed(() -> performSearch(), SEARCH_DELAY);
            } else {
                _viewHolder.adapter.setResultList(_results);
                _viewHolder.adapter.setViewMode(1);
                _busy = false;
                refreshView();
            }
        } else {
            _viewHolder.adapter.setShowList(_subscriptions);
            _viewHolder.adapter.setViewMode(0);
            refreshView();
        }
    }
}
