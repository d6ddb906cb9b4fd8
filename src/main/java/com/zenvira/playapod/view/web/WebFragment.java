package com.zenvira.playapod.view.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.media.SimpleMediaPlayer;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFetcher;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.NotificationUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.utils.WebUtils;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;

/**
 * Implements the player listener so the preview player can report the end of playback, which
 * resets the preview icon.
 */
public class WebFragment extends PodcastFragment implements SimpleMediaPlayer.PlayerListener {

    public static final String TAG = "WebFragment";

    /**
     * Argument keys read in onCreate; callers put them into the Bundle passed to newInstance or to
     * a navigation action.
     */
    public static final String EXTRA_SHOW_LINK = "showLink";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SHOW_UID = "showUid";
    public static final String EXTRA_WEB_LINK = "webLink";

    /**
     * When the metaLock argument is true, non-empty name, category and imageLink arguments replace
     * the fetched show's title, category and image, and the show gets the METALOCK flag.
     */
    public static final String EXTRA_EPISODE_UID = "episodeUid";
    public static final String EXTRA_META_LOCK = "metaLock";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_IMAGE_LINK = "imageLink";

    private String _showLink;
    /**
     * Kept as a CharSequence so styled text from the arguments survives; it falls back to the
     * loaded page's title when empty.
     */
    private CharSequence _name;
    private String _showUid;
    private String _webLink;

    private String _episodeUid;
    private boolean _metaLock;
    private String _category;
    private String _imageLink;

    /**
     * Comes from remote configuration; setPreviewButton turns JavaScript on just for its injected
     * statement and restores this setting afterwards.
     */
    private boolean _javascriptEnabled;
    private WebView _webView;
    /**
     * Data URIs of the play and pause icons, built once in onCreateView and reused for every
     * episode icon and swap, so generated HTML must be built after onCreateView has run.
     */
    private String _playEncoded = "";
    private String _pauseEncoded = "";

    private PodcastShow _show;
    private List<PodcastEpisode> _episodes;

    private SimpleMediaPlayer _previewPlayer;
    private PodcastEpisode _preview;
    /**
     * Index of the icon last switched to pause, or -1 after a preview is stopped by a second tap;
     * it starts at 0, so the first preview also resets icon 0 to play.
     */
    private int _last;

    /**
     * Changed only through the setters below, which also invalidate the options menu so the items
     * are rebuilt.
     */
    private boolean _addEnabled;
    private boolean _openEnabled;

    /**
     * A null Bundle is replaced with an empty one, so getArguments is never null in onCreate for
     * fragments built here.
     */
    public static WebFragment newInstance(Bundle args) {
        WebFragment fragment = new WebFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getAnalyticsName() {
        if (_name != null && _name.length() > 0) {
            return "Web - " + _name;
        }

        return "Web";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The show link keeps any value already held and is read from the arguments only when null
        // or empty; every other field is overwritten on each call.
        Bundle extras = getArguments();
        if (extras != null) {

            if (_showLink == null || _showLink.length() == 0) {
                _showLink = extras.getString(EXTRA_SHOW_LINK);
            }

            // Tries the CharSequence form first and falls back to the String lookup when that
            // yields null.
            _name = extras.getCharSequence(EXTRA_NAME);
            if (_name == null) {
                _name = extras.getString(EXTRA_NAME);
            }
            _webLink = extras.getString(EXTRA_WEB_LINK);
            _showUid = extras.getString(EXTRA_SHOW_UID);
            _episodeUid = extras.getString(EXTRA_EPISODE_UID);
            _metaLock = extras.getBoolean(EXTRA_META_LOCK);
            _imageLink = extras.getString(EXTRA_IMAGE_LINK);
            _category = extras.getString(EXTRA_CATEGORY);
        }

        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is inflated only when at least one item is enabled and the disabled one is
        // removed; for example, add false and open true leaves only the open item.
        if (_openEnabled || _addEnabled) {
            inflater.inflate(R.menu.fragment_web, menu);

            if (!_addEnabled) {
                menu.removeItem(R.id.action_add);
            }

            if (!_openEnabled) {
                menu.removeItem(R.id.action_open);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_generic_web, container, false);

        LoadingView loadingView = rootView.findViewById(R.id.loadingView);
        ThemeUtils.setupLoadingView(loadingView);

        // Each icon drawable becomes a bitmap, then base64 PNG, then a data URI, so the generated
        // HTML can show it without file access; the empty checks keep the strings across view
        // re-creation.
        if (_playEncoded == null || _playEncoded.length() == 0) {
            Drawable drawable = ContextCompat.getDrawable(PodcastApp.getAppContext(), R.drawable.ic_preview_play);
            Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
            String encoded = ImageUtils.encodeBase64(bitmap);
            _playEncoded = String.format(java.util.Locale.US, "data:image/png;base64,%s", encoded);
        }

        if (_pauseEncoded == null || _pauseEncoded.length() == 0) {
            Drawable drawable = ContextCompat.getDrawable(PodcastApp.getAppContext(), R.drawable.ic_preview_pause);
            Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
            String encoded = ImageUtils.encodeBase64(bitmap);
            _pauseEncoded = String.format(java.util.Locale.US, "data:image/png;base64,%s", encoded);
        }

        WebViewClient client = new WebViewClient() {

            // False until the first page finishes: before that, redirects stay in this WebView by
            // returning false; afterwards every followed link opens a new web destination instead.
            private boolean _pageLoaded;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView was made invisible in onViewCreated and is shown only once a page
                // has finished.
                WebFragment.this._webView.setVisibility(View.VISIBLE);
                hideLoadingView();

                // With no name argument, the loaded page's title becomes both the fragment name
                // and the action bar title.
                if (_name == null || _name.length() == 0) {
                    _name = view.getTitle();
                    setActionBarTitle(_name.toString());
                }

                _pageLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Order matters: preview links go first so they never reach navigation, then
                // "javascript" URLs such as the icon swaps are swallowed, then the app's own links
                // are handed to Utils.
                if (playURL(url)) {
                    return true;
                }

                if (url.startsWith("javascript")) {
                    return true;
                }

                if (Utils.handlePlayapodUrl(getActivity(), url)) {
                    return true;
                }

                if (_pageLoaded) {
                    // Pushes a new web destination whose only argument is the clicked URL, so that
                    // fragment takes the web-link branch in onViewCreated; the click is consumed
                    // even without a controller.
                    NavController navController = NavHelper.findNavController(view);
                    if (navController != null) {
                        Bundle args = new Bundle();
                        args.putString(EXTRA_WEB_LINK, url);
                        NavHelper.navigateTo(navController, R.id.nav_web, args, null);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        _webView = rootView.findViewById(R.id.webView);
        _webView.setWebViewClient(client);
        EdgeUtils.setSafePadding(_webView, EdgeUtils.Sides.ALL_BUT_TOP);

        // Defaults to false when the remote value is absent.
        _javascriptEnabled = RemoteConfigHelper.sharedInstance(getActivity()).boolForKey("webview_javascript_enabled", false);

        _webView.getSettings().setJavaScriptEnabled(_javascriptEnabled);
        // The user agent is set on the settings here and sent again as a header for the first load
        // in onViewCreated.
        String userAgent = WebUtils.getUserAgent(getActivity());
        if (userAgent != null && userAgent.length() > 0) {
            _webView.getSettings().setUserAgentString(userAgent);
        }
        _webView.setBackgroundColor(ThemeUtils.getColorAttribute(getActivity(), R.attr.colorBackgroundLight));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add) {
            subscribeShow();
            return true;
        }

        // Opens the web link in the external browser when there is one; otherwise opens the
        // details screen only for a show already subscribed, and any other case falls through to
        // the superclass.
        if (item.getItemId() == R.id.action_open) {
            PodcastManager mgr = PodcastManager.getInstance(getActivity());

            if (_webLink != null && _webLink.length() > 0) {
                Utils.openURL(getActivity(), _webLink);
                return true;
            } else {
                if (mgr.hasShow(_showUid)) {
                    NavController navController = NavHelper.findNavController(getView());
                    if (navController != null) {
                        // The title falls back to a generic string when no show object has been
                        // loaded.
                        String title = _show != null ? _show.getDisplayTitle() : getString(R.string.podcast_details_action_view);
                        Bundle args = new Bundle();
                        args.putString("show", _showUid);
                        args.putString("title", title);
                        NavHelper.navigateTo(navController, R.id.nav_details, args, null);
                    }
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLoadingView(String title, boolean cancellable) {
        View root = this.getView();
        // Guarded by getView and isAdded because fetch callbacks can call it after the view is
        // gone.
        if (root != null && isAdded()) {
            LoadingView loadingView = root.findViewById(R.id.loadingView);
            if (loadingView != null) {
                loadingView.setText(title);
                loadingView.show(500L, cancellable);
            }
        }
    }

    private void hideLoadingView() {
        View root = this.getView();
        if (root != null && isAdded()) {
            LoadingView loadingView = root.findViewById(R.id.loadingView);
            if (loadingView != null) {
                loadingView.hide();
            }
        }
    }

    private void setAddButtonEnabled(boolean state) {
        _addEnabled = state;
        invalidateActivityOptionsMenu();
    }

    private void setOpenButtonEnabled(boolean state) {
        _openEnabled = state;
        invalidateActivityOptionsMenu();
    }

    /**
     * Reacts to subscription results started by subscribeShow: updates for other shows (uid
     * compared ignoring case) or arriving while no uid is known are ignored.
     */
    @Override
    public void onPodcastUpdate(Map<String, Object> info) {
        PodcastShow show = PodcastManager.getShowFromMap(info);

        if (show == null || _showUid == null || show.uid.equalsIgnoreCase(_showUid) == false) {
            return;
        }

        String error = PodcastManager.getErrorMessage(info);
        // On error the add item is enabled again so the user can retry; success counts only once
        // the manager actually holds the show.
        if (error != null && error.length() > 0) {
            Utils.showShortToast(getActivity(), error);
            setAddButtonEnabled(true);
        } else {
            PodcastManager pm = PodcastManager.getInstance(getActivity());
            if (pm.hasShow(_showUid)) {
                // The WebView is passed as the view the notification prompt is shown against.
                NotificationUtils.askUserToEnableNotifications(getActivity(), _webView, R.string.notification_coach_message, R.string.notification_coach_message_detail);
                Utils.showShortToast(getActivity(), R.string.toast_subscription_success_message);
                setAddButtonEnabled(false);
                setOpenButtonEnabled(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NavController nav = NavHelper.findNavController(view);
        if (nav != null) {
            NavDestination currentDest = nav.getCurrentDestination();
            NavGraph navGraph = nav.getGraph();

            // A null destination or graph ends the method here, before the loading view, the page
            // load and the title below.
            if (currentDest == null || navGraph == null) {
                return;
            }

            // At the start destination, show a back arrow
            if (currentDest.getId() == navGraph.getStartDestinationId()) {
                setActionBarUpEnabled(true);
                setActionBarUpDrawable(R.drawable.ic_arrow_back);
            }
        }

        // The loading view is cancellable and the WebView stays invisible until onPageFinished
        // reveals it.
        showLoadingView(getString(R.string.loading_message_general), true);
        _webView.setVisibility(View.INVISIBLE);

        // Just in Case...
        if (_webLink == null && _showLink == null && _showUid == null) {
            _name = "Sample Apps";
            _webLink = "https://www.sample-apps.example/";
        }

        // Sources are tried in a fixed order: web link, then feed link, then stored show uid; only
        // the first one present is used.
        if (_webLink != null) {

            // Referer and User-Agent headers are added only when non-empty; they go with this
            // first request only.
            Map<String, String> headers = new HashMap<>();
            String referer = WebUtils.getReferer();
            if (referer != null && referer.length() > 0) {
                headers.put("Referer", referer);
            }

            String userAgent = WebUtils.getUserAgent(getActivity());
            if (userAgent != null && userAgent.length() > 0) {
                headers.put("User-Agent", userAgent);
            }

            _webView.loadUrl(_webLink, headers);

            // A plain web page can always be opened in the external browser.
            setOpenButtonEnabled(true);

        } else if (_showLink != null) {

            final PodcastManager mgr = PodcastManager.getInstance(getActivity());

            PodcastFetcher.FetchTask task = mgr.getFetcher().newFetchTask(_showLink, true, new PodcastFetcher.PodcastFetchListener() {
                @Override
                public void onFetchCompleted(PodcastFetcher.FetchTask task) {
                    Log.d(TAG, "Fetch complete from: " + task.url);

                    // The fetched show, uid and episodes are stored before the isAdded check, so
                    // they are kept even if the fragment is no longer attached.
                    _show = task.outShow;
                    _showUid = task.outShow.uid;
                    _episodes = task.outEpisodes;

                    // Only non-empty overrides are applied; empty arguments leave the fetched
                    // values in place.
                    if (_metaLock) {

                            if (_name.length() > 0) {
                                _show.title = _name.toString();
                            }

                            if (_category.length() > 0) {
                                _show.category = _category;
                            }

                            if (_imageLink.length() > 0) {
                                _show.imageUrl = _imageLink;
                            }

                            _show.addFlag(PodcastFlags.METALOCK);
                    }

                    if (isAdded()) {
                        String html = createHtmlWithShow(_show, _episodes, 0);

                        // Add is offered only for an unsubscribed show that is valid with at least
                        // one episode, open only for a subscribed one; for example, subscribed
                        // gives add false and open true.
                        if (html.length() > 0) {

                            // The "base64" encoding matches createHtmlWithShow, whose two-argument
                            // form encodes its result.
                            _webView.loadData(html, "text/html; charset=UTF-8", "base64");
                            _webView.setVisibility(View.VISIBLE);

                            boolean subscribed = mgr.hasShow(_showUid);
                            boolean validPodcast = _show != null && _show.valid() && _episodes != null && _episodes.size() > 0;
                            setAddButtonEnabled(!subscribed && validPodcast);
                            setOpenButtonEnabled(subscribed);
                        } else {
                            // The loading view is reused to show the failure text,
                            // non-cancellable, while both menu items are disabled.
                            showLoadingView(getString(R.string.common_failure_message), false);
                            setAddButtonEnabled(false);
                            setOpenButtonEnabled(false);
                        }
                    }
                }

                @Override
                public void onFetchFailed(PodcastFetcher.FetchTask task, PodcastFetcher.FetchException ex) {
                    Log.e(TAG, "Failed to find podcast data at url: " + task.url);
                    if (isAdded()) {
                        showLoadingView(getString(R.string.common_failure_message), false);
                        setAddButtonEnabled(false);
                        setOpenButtonEnabled(false);
                    }
                }
            });
            // The listener above only runs once the task is queued here.
            mgr.getFetcher().addTaskToQueue(task);

        } else if (_showUid != null) {

            // A stored show is read straight from the manager, so this branch builds its page
            // without waiting for a fetch.
            PodcastManager mgr = PodcastManager.getInstance(getActivity());
            _show = mgr.getShow(_showUid);
            _episodes = new ArrayList<>();

            // 0 builds the show header plus an episode list with preview buttons; 1 builds one
            // episode with its image and full description and no preview buttons.
            int singleMode = 0;

            if (_episodeUid != null) {
                PodcastEpisode ep = mgr.getEpisode(_showUid, _episodeUid);
                if (ep != null) {
                    _episodes.add(ep);
                }

                // Single mode is kept even when the episode is not found, which gives a page with
                // no episodes.
                singleMode = 1;
            } else {
                List<PodcastEpisode> eps = mgr.queryEpisodes(_showUid, 0L, 0L, 0L);
                _episodes.addAll(eps);
            }

            String html = createHtmlWithShow(_show, _episodes, singleMode);
            _webView.loadData(html, "text/html; charset=UTF-8", "base64");

            // Open is offered only on the list page of a valid show.
            if (singleMode == 0 && _show != null && _show.valid()) {
                setOpenButtonEnabled(true);
            }
        }

        CharSequence caption = _name;
        if (caption == null || caption.length() == 0) {
            caption = "";
        }

        setActionBarTitle(caption.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the preview player and resets the shared preview player when the fragment stops.
        stopPreview();
    }

    @SuppressLint("SetJavascriptEnabled")
    private void setPreviewButton(int id, String data) {
        if (!_javascriptEnabled) {
            _webView.getSettings().setJavaScriptEnabled(true);
        }

        // For example, id 3 sets the src of element "tm-img-3" to the given data URI; the
        // statement runs through loadUrl as a "javascript:" URL.
        final String jsStatement = String.format(java.util.Locale.US,
                "javascript:(function() { document.getElementById('tm-img-%d').src='%s'; })()",
                id, data);

        _webView.loadUrl(jsStatement);

        if (!_javascriptEnabled) {
            _webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    /**
     * Returns true for any "preview" URL, even an index out of range, so the WebView never tries
     * to load it; a non-numeric host throws, is logged and gives false.
     */
    private boolean playURL(String urlString) {
        try {
            Uri uri = Uri.parse(urlString);

            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("preview")) {
                String hostValue = uri.getHost();

                if (hostValue != null && hostValue.length() > 0) {
                    int id = Integer.parseInt(hostValue);

                    if (_episodes != null && id >= 0 && id < _episodes.size()) {
                        PodcastEpisode episode = _episodes.get(id);

                        // A second tap on the episode that is still playing stops it and puts its
                        // play icon back.
                        if (_previewPlayer != null && _previewPlayer.isPlaying() && episode.equals(_preview)) {

                            // Stop currently playing preview
                            Log.d(TAG, "Stopping preview for episode: " + episode.title);

                            stopPreview();
                            setPreviewButton(id, _playEncoded);
                            _preview = null;
                            // -1 stops the next preview from resetting an icon that is already
                            // showing play.
                            _last = -1;

                        } else {

                            // our play button was pressed and we have a new episode to preview.

                            Log.d(TAG, "Playing preview for episode: " + episode.title);

                            PreferenceStore prefs = PreferenceStore.defaultStore(getActivity());
                            boolean hideDialog = prefs.getBool("dialog_preview_ignore", false);

                            PodcastManager mgr = PodcastManager.getInstance(getActivity());

                            String title = String.format(getString(R.string.dialog_preview_subscribe_title), episode.getDisplayTitle(""));
                            String message = getString(R.string.dialog_preview_subscribe_message);

                            // A toast replaces the dialog when the show is already subscribed,
                            // adding is not offered, or "never" was chosen; the subscribe hint is
                            // appended only while adding is offered.
                            if (mgr.hasShow(_showUid) || _addEnabled == false || hideDialog == true) {
                                String text = title;
                                if (_addEnabled) {
                                    text = String.format(Locale.US, "%s - %s", title, message);
                                }

                                Utils.showLongToast(getActivity(), text);
                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(title);
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.dialog_preview_subscribe_ok,
                                        (dialog, which) -> subscribeShow());
                                builder.setNeutralButton(R.string.dialog_preview_subscribe_never,
                                        (dialog, which) -> prefs.putBool("dialog_preview_ignore", true));
                                builder.setNegativeButton(R.string.dialog_preview_subscribe_cancel, null);
                                builder.create().show();
                            }

                            // The main player is paused and any earlier preview stopped first, so
                            // only the new preview plays.
                            PodcastPlayer.sharedInstance(getActivity()).pause();

                            stopPreview();

                            // A null preview player shows an error toast and leaves this episode's
                            // icon at play.
                            _previewPlayer = PodcastPlayer.newPreviewPlayer(_show, episode);
                            boolean playing = false;
                            if (_previewPlayer != null) {
                                _previewPlayer.setListener(this);
                                _previewPlayer.play();
                                playing = true;
                            } else {
                                Utils.showShortToast(getActivity(), R.string.player_error_message);
                            }

                            // Last preview item gets play image
                            if (_last >= 0) {
                                // For example, previewing episode 1 and then episode 4 switches
                                // icon 1 back to play and icon 4 to pause.
                                setPreviewButton(_last, _playEncoded);
                            }

                            // Current preview item gets pause image
                            setPreviewButton(id, playing ? _pauseEncoded : _playEncoded);

                            _preview = episode;
                            _last = id;
                        }
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to preview url: " + ex.getMessage());
        }

        return false;
    }

    private void stopPreview() {
        _previewPlayer = null;
        PodcastPlayer.resetPreviewPlayer();
    }

    private void subscribeShow() {
        // The add item is disabled at once so the action cannot be started twice; the outcome
        // arrives later through onPodcastUpdate.
        Log.d(TAG, "User is subscribing to " + _showLink);

        setAddButtonEnabled(false);

        Utils.showShortToast(getActivity(), R.string.toast_subscription_message);

        // A valid fetched show with episodes is subscribed directly from memory; otherwise the
        // manager subscribes from the feed link.
        boolean validShow = _show != null && _show.valid() &&
                _episodes != null && _episodes.size() > 0;

        PodcastManager pm = PodcastManager.getInstance(getActivity());

        if (validShow) {
            if (_showUid == null) {
                // Setting the uid lets onPodcastUpdate match the result to this show.
                _showUid = _show.uid;
            }

            pm.subscribeShow(_show, _episodes);

        } else {
            pm.subscribeUrl(_showLink, true);
        }
    }

    private String createHtmlWithShow(PodcastShow show, List<PodcastEpisode> episodes, int singleMode) {
        // Two-argument form always base64-encodes, as loadData with the "base64" encoding expects.
        return createHtmlWithShow(show, episodes, singleMode, true);
    }

    private String createHtmlWithShow(PodcastShow show, List<PodcastEpisode> episodes, int singleMode, boolean encode) {

        // Page colours come from the current theme, converted to hex strings for the inline CSS.
        int bg_color = ThemeUtils.getColorAttribute(getActivity(), android.R.attr.windowBackground);
        int text_color = ThemeUtils.getColorAttribute(getActivity(), android.R.attr.textColorPrimary);
        int accent_color = ThemeUtils.getColorAccent(getActivity());

        String bg_color_string = ColorUtils.colorToHex(bg_color);
        String text_color_string = ColorUtils.colorToHex(text_color);
        String accent_color_string = ColorUtils.colorToHex(accent_color);

        String css = String.format(java.util.Locale.US, "<style>body { font-family:helvetica; background-color:%s; color:%s; } a { color:%s; }</style>", bg_color_string, text_color_string, accent_color_string);

        String title = "";

        if (show != null) {
            title = show.getDisplayTitle();
        } else {
            title = getString(R.string.app_title);
        }

        // The title is HTML-escaped; a missing show falls back to the app title.
        String html = String.format(java.util.Locale.US, "<html><head>%s<title>%s</title></head><body>", css, TextUtils.htmlEncode(title));
        StringBuilder builder = new StringBuilder(html);

        if (singleMode == 0) {

            // The show header with image, description and website link appears only on the list
            // page of a valid show.
            if (show != null && show.valid()) {

                if (show.imageUrl.length() > 0) {
                    String img_url = String.format(java.util.Locale.US, "<img src='%s' width='100%%'><br><br>", TextUtils.htmlEncode(show.imageUrl));
                    builder.append(img_url);
                }

                if (show.description.length() > 0 && show.website.length() > 0) {
                    builder.append(String.format(java.util.Locale.US, "%s <a href=\"%s\">Website</a><br>", show.getDisplayDescription(), TextUtils.htmlEncode(show.website)));
                } else {
                    if (show.description.length() > 0) {
                        builder.append(String.format(java.util.Locale.US, "%s<br>", show.getDisplayDescription()));
                    }
                    if (show.website.length() > 0) {
                        builder.append(String.format(java.util.Locale.US, "<a href=\"%s\">Website</a><br>", TextUtils.htmlEncode(show.website)));
                    }
                }
            }

        }

        // Dates use the default locale's medium style.
        java.text.DateFormat dateFormatter = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM);

        // The loop index i becomes the preview id, matching positions in the episodes list.
        for (int i = 0; i < episodes.size(); ++i) {
            PodcastEpisode episode = episodes.get(i);

            if (singleMode == 1 && episode.imageUrl.length() > 0) {
                String img_url = String.format(java.util.Locale.US, "<img src='%s' width='100%%'><br>", TextUtils.htmlEncode(episode.imageUrl));
                builder.append(img_url);
            }

            builder.append(String.format(java.util.Locale.US, "<br><div><strong>%s</strong></div>", TextUtils.htmlEncode(episode.title)));

            String date = dateFormatter.format(episode.getPublishedDate());
            String duration = episode.getDisplayDuration();

            String more = episode.website.length() > 0 ? String.format(java.util.Locale.US, " <a href=\"%s\">More</a>", TextUtils.htmlEncode(episode.website)) : "";

            // Single mode shows the full description or a placeholder when empty; list mode passes
            // 200 to getDisplayDescription.
            if (singleMode == 1) {
                String content = episode.getDisplayDescription();
                if (content.length() == 0) {
                    content = getString(R.string.content_no_description);
                }

                builder.append(String.format(java.util.Locale.US, "<div>%s%s</div>", content, more));
            } else {
                builder.append(String.format(java.util.Locale.US, "<div>%s%s</div>", episode.getDisplayDescription(200), more));
            }

            // The preview button is appended to the duration text, so it sits in the right-floated
            // span after the date.
            if (singleMode != 1 && episode.isPlayable()) {

                String play = _playEncoded;
                String preview = String.format(java.util.Locale.US, "<img id='tm-img-%d' style='vertical-align:middle' src=\"%s\" width=\"21\" height=\"21\"/>", i, play);
                duration += String.format(java.util.Locale.US, "<a id='tm-preview-%d' style='text-decoration:none' href=\"preview://%d\">&nbsp;%s&nbsp;</a>", i, i, preview);
            }

            // With an empty duration only the date is shown; a playable episode's duration always
            // holds its button, so it takes the first form.
            if (duration != null && duration.length() > 0) {
                builder.append(String.format(java.util.Locale.US, "<br><div><span style='float:right'>%s / %s</span></div><br>", date, duration));
            } else {
                builder.append(String.format(java.util.Locale.US, "<br><div><span style='float:right'>%s</span></div><br>", date));
            }
        }

        builder.append("</body></html>");

        String result = builder.toString();

        if (encode) {
            // Encoded without padding for loadData with the "base64" encoding.
            return Base64.encodeToString(result.getBytes(), Base64.NO_PADDING);
        } else {
            return result;
        }
    }

    @Override
    public void onPlayStarted(SimpleMediaPlayer player) {
    }

    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {
    }

    @Override
    public void onPlayEnded(SimpleMediaPlayer player) {
        // When a preview finishes on its own, the player is released and the last previewed icon
        // goes back to play.
        stopPreview();

        setPreviewButton(_last, _playEncoded);
    }

    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {
    }

    @Override
    public void onPlayException(SimpleMediaPlayer player, Exception ex) {
    }
}
