/*
 * Shows either a web page or a generated HTML page describing a podcast show or episode, with
 * toolbar actions to subscribe and to open the show's episode list. onCreate picks its source in
 * order: a webLink extra loads that URL. Otherwise a show link, from a VIEW intent's data or the
 * showLink extra, is fetched through the PlaybackManager fetcher. Otherwise a showUid reads the
 * show and its episodes from PlaybackManager. The canSubscribe and isSubscribed flags decide which
 * menu items onCreateOptionsMenu keeps, and subscription events received between onStart and
 * onStop update them.
 */
package com.zenvira.playapod.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvira.playapod.PlaybackManager;
import com.zenvira.playapod.PrefSummaryHelper;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.SingleToast;
import com.zenvira.playapod.lib.view.LoadingView;
import com.zenvira.playapod.model.Episode;
import com.zenvira.playapod.model.PodcastFetcher;
import com.zenvira.playapod.model.Show;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/*
   WebActivity.java
   Generic view to show web pages inside of a useful web view with handy
   a toolbar.
 */
public class WebActivity extends BaseActivity implements PlaybackManager.SubscriptionListener {

    //*******************************************************************************************
    // Properties
    //*******************************************************************************************
    private WebView webView;
    /**
     * Starts from the name extra and is replaced by the loaded page's own title only if it is
     * still empty.
     */
    private CharSequence title;
    private String webLink;
    /**
     * The feed URL to fetch; it is also used when subscribing by link.
     */
    private String showLink;
    private String showUid;
    private String episodeUid;

    private Show show;
    /**
     * Filled only by a successful fetch; the database branch of onCreate builds a local list
     * instead.
     */
    private List<Episode> episodes;

    /**
     * canSubscribe keeps the add item in the menu and isSubscribed the open item; when both are
     * false the menu falls back to the base class.
     */
    private boolean canSubscribe;
    private boolean isSubscribed;

    //*******************************************************************************************
    // Creation / Initialization
    //*******************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Set support toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup action bar and navigation bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Style loading view
        LoadingView loadingView = (LoadingView)findViewById(R.id.loadingView);
        PrefSummaryHelper.styleLoadingView(loadingView);

        // On page finish loading
        WebViewClient webClient = new WebViewClient() {
            // Stays false until the first onPageFinished, so the initial URL or generated page
            // loads inside the view.
            private boolean pageLoaded;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                // Links clicked after the first page load are opened externally
                if(pageLoaded) {
                    // After that, each navigation goes to an external app through an ACTION_VIEW
                    // intent, and returning true stops the web view from loading it; a failure to
                    // start that intent is only logged.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent external = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(external);
                    } catch(Exception e) {
                        Log.e("WebActivity", "Failed to open link externally: " + e.getMessage());
                    }

                    handled = true;
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Show the web view and hide loading view
                webView.setVisibility(View.VISIBLE);
                // The web view was made invisible during setup; it and the loading indicator swap
                // here once any page finishes.
                hideLoading();

                // Get page title from html
                if(title == null || title.length() == 0) {
                    // The page's own title is used only when no name extra was given; for
                    // generated pages this is the show title written into the title tag.
                    title = view.getTitle();
                    setTitle(title);
                }

                pageLoaded = true;
            }
        };

        // Setup web view and set page
        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(webClient);
        webView.setBackgroundColor(PrefSummaryHelper.resolveColorAttr(this, R.attr.background));

        // The loading indicator animates while the web view stays hidden until a page finishes.
        showLoading(getString(R.string.loading), true);
        webView.setVisibility(View.INVISIBLE);

        // App links handling
        Intent intent = getIntent();
        String action = intent.getAction();
        // The data URI of a VIEW intent is taken as the show link, so a link opened from outside
        // goes straight to the feed fetch.
        if(action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if(uri != null) {
                showLink = uri.toString();
            }
        }

        // Load up show link
        if(showLink == null || showLink.length() == 0) {
            // The extra is read only when no data URI was given, so the URI wins if both are
            // present.
            showLink = intent.getStringExtra("showLink");
        }

        // Read intent properties
        title = intent.getCharSequenceExtra("name");
        if(title == null) {
            title = intent.getStringExtra("name");
        }

        webLink = intent.getStringExtra("webLink");
        showUid = intent.getStringExtra("showUid");
        episodeUid = intent.getStringExtra("episodeUid");

        // If no links or uids given, default to the website
        if(webLink == null && showLink == null && showUid == null) {
            // When webLink, showLink and showUid are all missing, a fixed title and URL are used,
            // so the webLink branch below always has a page to load.
            title = "Example Software";
            webLink = "https://www.software.example/";
        }

        // Page url property set, load that up
        if(webLink != null) {
            // webLink has priority: when it is set, any show link or uid is ignored for loading,
            // though showUid still feeds the menu checks.
            webView.loadUrl(webLink);

        // Show link is set, fetch the podcast to get info
        } else if(showLink != null) {
            final PlaybackManager playbackManager = PlaybackManager.getInstance(this);
            // The call returns a fetch request that carries this callback, and that request is
            // passed to execute below.
            PodcastFetcher.FetchResult fetchResult = playbackManager.getFetcher()
                .subscribe(showLink, true, new PodcastFetcher.FetchCallback() {
                    @Override
                    public void onFetchComplete(PodcastFetcher.FetchResult result) {
                        Log.d("WebActivity", "Fetch complete from: " + result.url);
                        show = result.show;
                        // Taking the uid from the fetched show lets later subscription events and
                        // menu checks match this show.
                        showUid = show.uid;
                        episodes = result.episodes;

                        // Build html and set it in the webview
                        String html = buildPageHtml(show, episodes, 0);
                        if(html != null && html.length() > 0) {
                            // A null base URL loads the generated markup as plain data encoded in
                            // UTF-8.
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            webView.setVisibility(View.VISIBLE);

                            // Determine if we can subscribe or unsubscribe
                            boolean subscribed = playbackManager.isSubscribed(showUid);
                            // A show that is already subscribed hides the add item and allows the
                            // open item; an unsubscribed show keeps only the add item.
                            setCanSubscribe(!subscribed);
                            setSubscribed(subscribed);
                        }
                    }

                    @Override
                    public void onFetchFailed(PodcastFetcher.FetchResult result, PodcastFetcher.FetchException exception) {
                        Log.e("WebActivity", "Failed to find podcast data at url: " + result.url);
                        // On failure the web view stays hidden, and the loading view becomes a
                        // static error message.
                        showLoading(getString(R.string.error_show_info_incomplete), false);
                    }
                }
            );

            // Execute the fetch request
            playbackManager.getFetcher().execute(fetchResult);

        // Else, the page is a show or an episode, we load the data from our database
        } else if(showUid != null) {
            PlaybackManager playbackManager = PlaybackManager.getInstance(this);
            show = playbackManager.getShow(showUid);

            // This list is local and shadows the episodes field, so the field stays null in this
            // branch.
            ArrayList<Episode> episodes = new ArrayList<>();

            // An episode uid is set, build the page for the single podcast
            boolean showEpisodeInfo = false;
            // With an episode uid, the page covers that single episode, or no episode if the
            // lookup returns null.
            if(episodeUid != null) {
                showEpisodeInfo = true;

                Episode episode = playbackManager.getEpisode(showUid, episodeUid);
                if(episode != null) {
                    episodes.add(episode);
                }

            // Otherwise, build the page for the show
            } else {
                episodes.addAll(playbackManager.getEpisodes(showUid, 0, 0));
            }

            // Create and load html
            String html = buildPageHtml(show, episodes, showEpisodeInfo ? 1 : 0);
            // infoType 1 adds each episode's image and description, while 0 adds the show header
            // instead.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            // Set subscribed status for support toolbar icons
            if(!showEpisodeInfo && show != null && show.isComplete()) {
                // Only a show page for a complete show turns on isSubscribed, which lets the open
                // item appear if the manager also reports a subscription; canSubscribe stays false
                // here.
                setSubscribed(true);
            }
        }

        // Set activity title
        setTitle(title == null || title.length() == 0 ? getString(R.string.show_info) : title);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listen to subscription events
        PlaybackManager.getInstance(this).addSubscriptionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so subscription events arrive only while the
        // activity is started.
        PlaybackManager.getInstance(this).removeSubscriptionListener(this);
    }

    //*******************************************************************************************
    // Options Menu
    //*******************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean optionsCreated = true;

        // Example: after fetching an unsubscribed show, canSubscribe is true and isSubscribed is
        // false, so the menu is inflated and only the add item remains.
        if(isSubscribed || canSubscribe) {

            // Is the user subscribed?
            boolean subscribed = PlaybackManager.getInstance(this).isSubscribed(showUid);

            // Inflate menu
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_web_options, menu);

            if(!canSubscribe) {
                menu.removeItem(R.id.addItem);
            }

            // The open item remains only when both the manager and the isSubscribed flag agree
            // that the show is subscribed.
            if(!subscribed || !isSubscribed) {
                menu.removeItem(R.id.openItem);
            }

        } else {
            optionsCreated = super.onCreateOptionsMenu(menu);
        }

        return optionsCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;

        // Action bar back button pressed
        if(item.getItemId() == android.R.id.home) {
            finish();

        // Subscribe to podcast
        } else if(item.getItemId() == R.id.addItem) {
            Log.d("WebActivity", "User is subscribing to " + showLink);
            // Clearing canSubscribe first rebuilds the menu without the add item while
            // subscribing; an error event turns it back on.
            setCanSubscribe(false);
            SingleToast.show(this, R.string.subscribing_to_podcast, Toast.LENGTH_SHORT);

            PlaybackManager playbackManager = PlaybackManager.getInstance(this);

            // We can just subscribe using the show details, since the podcast was already fetched
            if(show != null && show.isComplete() && episodes != null && episodes.size() > 0) {
                // Fetched data that is complete is subscribed directly, and showUid is filled
                // first so the following subscription event matches this page.
                if(showUid == null) {
                    showUid = show.uid;
                }
                playbackManager.subscribe(show, episodes);

            // Otherwise, subscribe using the show url
            } else {
                // Without usable fetched data, the manager subscribes from the show link instead.
                playbackManager.subscribe(showLink, true);
            }

        // Open podcast episode list
        } else if(item.getItemId() == R.id.openItem) {
            // The subscription is checked again when the item is tapped; if the show is not
            // subscribed, the tap does nothing.
            boolean subscribed = PlaybackManager.getInstance(this).isSubscribed(showUid);
            if(subscribed) {
                Intent intent = new Intent(this, EpisodeListActivity.class);
                intent.putExtra("show", showUid);
                intent.putExtra("title", show != null ? show.getTitle() : getString(R.string.podcast));
                startActivity(intent);
                // Finishing here means going back from the episode list skips this page.
                finish();
            }

        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    //*******************************************************************************************
    // Title
    //*******************************************************************************************
    @Override
    public void setTitle(CharSequence title) {
        // Null or empty titles are ignored, so the current title stays in place.
        if(title != null && title.length() > 0) {
            super.setTitle(title);

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    //*******************************************************************************************
    // SubscriptionListener
    //*******************************************************************************************
    @Override
    public void onSubscriptionEvent(Map<String, Object> params) {

        // This event is for us
        boolean isForUs = false;
        // Events are matched by show uid, ignoring case; with no showUid nothing matches, so
        // events for other shows are ignored.
        if(params.containsKey("show")) {
            Show callbackShow = (Show)params.get("show");
            if(showUid != null && callbackShow != null && callbackShow.uid.equalsIgnoreCase(showUid)) {
                isForUs = true;
            }
        }

        // Check for an error
        if(isForUs && params.containsKey("error")) {
            // An error event shows its message and restores the add item so the user can retry.
            String error = (String)params.get("error");
            SingleToast.show(WebActivity.this, error, Toast.LENGTH_SHORT);
            setCanSubscribe(true);

        // If no error, check that we are subscribed
        } else if(isForUs) {
            // Without an error, the subscription is confirmed with the manager before the add item
            // is swapped for the open item.
            boolean subscribed = PlaybackManager.getInstance(WebActivity.this).isSubscribed(showUid);
            if(subscribed) {
                SingleToast.show(WebActivity.this, R.string.subscribe_success, Toast.LENGTH_SHORT);
                setCanSubscribe(false);
                setSubscribed(true);
            }
        }
    }

    //*******************************************************************************************
    // Internal
    //*******************************************************************************************
    private void setCanSubscribe(boolean canSub) {
        // Both setters call invalidateOptionsMenu, which makes onCreateOptionsMenu run again with
        // the new flags.
        canSubscribe = canSub;

        // Call to update support tool bar icons
        invalidateOptionsMenu();
    }

    private void setSubscribed(boolean subbed) {
        isSubscribed = subbed;

        // Call to update support tool bar icons
        invalidateOptionsMenu();
    }

    // infoType 0 builds the page for a show, 1 for a single episode
    private String buildPageHtml(Show show, List<Episode> episodes, int infoType) {

        // Page colors come from the current theme and the accent color, so the generated page
        // matches the app's look.
        int colorBackground = PrefSummaryHelper.resolveColorAttr(WebActivity.this, android.R.attr.windowBackground);
        int colorText = PrefSummaryHelper.resolveColorAttr(WebActivity.this, android.R.attr.textColorPrimary);
        int colorAccent = PrefSummaryHelper.getAccentColor(WebActivity.this);

        String hexBackground = ColorUtils.colorToHex(colorBackground);
        String hexText = ColorUtils.colorToHex(colorText);
        String hexAccent = ColorUtils.colorToHex(colorAccent);
        CharSequence showTitle = show != null ? show.getTitle() : getString(R.string.show_info);

        // The theme colors go into the CSS as hex strings for the background, the body text and
        // the links.
        String style = String.format(Locale.US, "<style>body { font-family:helvetica; background-color:%s; color:%s; } a { color:%s; }</style>",
            hexBackground, hexText, hexAccent
        );

        String htmlBuilder = String.format(Locale.US, "<html><head>%s<title>%s</title></head><body>",
            style, showTitle
        );

        StringBuilder builder = new StringBuilder(htmlBuilder);

        // Build header
        if(infoType == 0 && show != null && show.isComplete()) {
            // The header with image and description is written only for show pages with a complete
            // show; empty fields are skipped.
            if(show.imageUrl.length() > 0) {
                // The doubled percent sign is a format escape that produces width='100%'.
                builder.append(String.format(Locale.US, "<img src='%s' width='100%%'><br><br>", show.imageUrl));
            }

            if(show.description.length() > 0) {
                builder.append(String.format(Locale.US, "%s<br>", show.description));
            }
        }

        // Medium-style dates in the default locale, formatted in GMT rather than the device time
        // zone.
        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Copy episodes to output html
        for(int i=0; i<episodes.size(); i++) {
            // Each episode adds a bold title and a row with the publish date on the left and the
            // duration on the right. Single-episode pages also get the episode image and a
            // description, or a placeholder when the description is empty.
            Episode episode = episodes.get(i);

            // Showing episode info, show podcast image
            if(infoType == 1 && episode.imageUrl.length() > 0) {
                builder.append(String.format(Locale.US, "<img src='%s' width='100%%'><br>", episode.imageUrl));
            }

            // Show episode title
            builder.append(String.format(Locale.US, "<br><div><strong>%s</strong></div>", episode.title));

            // Show episode description
            if(infoType == 1) {
                String desc = episode.description.length() == 0 ? getString(R.string.no_description) : episode.description;
                builder.append(String.format(Locale.US, "<div>%s</div>", desc));
            }

            // Episode published date and duration
            String publishDate = format.format(episode.getPublished());
            builder.append(String.format(Locale.US, "<div><span style='float:left'>%s</span><span style='float:right'>%s</span></div><br>",
                publishDate, episode.getDurationText()
            ));
        }

        // Close html tags
        builder.append("</body></html>");

        return builder.toString();
    }

    /**
     * With animate false the indicator stays still and only shows the message, as when a fetch
     * fails.
     */
    private void showLoading(String message, boolean animate) {
        LoadingView loadingView = (LoadingView)findViewById(R.id.loadingView);
        if(loadingView != null) {
            if(animate) {
                loadingView.startAnimating();
            } else {
                loadingView.stopAnimating();
            }
            loadingView.setText(message);
            loadingView.show();
        }
    }

    /**
     * Both loading helpers look up the view by id each time and do nothing if the layout has no
     * loadingView.
     */
    private void hideLoading() {
        LoadingView loadingView = (LoadingView)findViewById(R.id.loadingView);
        if(loadingView != null) {
            loadingView.stopAnimating();
            loadingView.hide();
        }
    }
}
