/*
 * Runs the app's main screen: a side drawer, a toolbar tied to a NavController, and a footer link,
 * with every way of changing screens funnelled into selectNavItem. The drawer list, account popup,
 * footer, local SELECT_VIEW broadcasts, incoming intents and activity results all feed that one
 * dispatcher. It either navigates the nav host, opens another activity, or runs an account action.
 * selectedNavId holds the current top-level destination, and pendingNavId/pendingNavArgs hold a
 * choice made while the drawer is open until it has closed. onCreate builds the navigation before
 * picking the first screen, and onStart/onStop register and remove the manager, player and login
 * listeners.
 */
package com.zenvira.playapod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.lib.view.AvatarView;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.utils.NotificationUtils;
import com.zenvira.playapod.utils.TextToSpeechHelper;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.login.LoginActivity;
import com.zenvira.playapod.view.navigation.NavigationItem;
import com.zenvira.playapod.view.navigation.NavigationListAdapter;
import com.zenvira.playapod.view.navigation.NavigationStaticListView;
import com.zenvira.playapod.view.settings.SettingsActivity;
import com.zenvira.playapod.view.settings.SettingsMediaHelper;
import com.zenvira.playapod.view.shared.PodcastActivity;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import com.google.android.gms.common.GoogleApiAvailability;

public class MainActivity extends PodcastActivity implements PodcastPlayer.PlayerBroadcastListener,
    NavigationView.OnNavigationItemSelectedListener,
    LoginManager.LoginListener,
    PodcastManager.PodcastUpdateListener {

    private static final String TAG = "MainActivity";
    /**
     * Request codes that onActivityResult uses to tell the document picker's result from the
     * storage-folder chooser's; any other code is passed on to LoginManager.
     */
    private static final int REQUEST_OPML_IMPORT = 1000;
    private static final int REQUEST_MEDIA_DIR = 10004;

    /**
     * Non-null only while registered, so registerSelectViewReceiver and
     * unregisterSelectViewReceiver can each be called repeatedly without double work.
     */
    private SelectViewReceiver selectViewReceiver;
    /**
     * Id of the destination last selected, or 0 for none; selectNavItem returns early when asked
     * for this same id, and onSaveInstanceState stores it so onCreate can reselect it.
     */
    private int selectedNavId;
    /**
     * Deferred selection recorded while the drawer is open; onDrawerClosed performs it and then
     * resets it to 0 and null.
     */
    private int pendingNavId;
    private Bundle pendingNavArgs;
    /**
     * Set when onCreate receives saved state and cleared in onStop; onStart skips its
     * default-to-Discover logic while it is true.
     */
    private boolean restoredFromState;
    /**
     * True from onCreate until the first onStop, so onStart's Discover default can only run on the
     * first start after creation, not on a later return from the background.
     */
    private boolean isActive;
    /**
     * Built in setupNavigation; refreshAccountHeader checks for null and empty before touching the
     * selection.
     */
    private NavigationListAdapter navigationAdapter;

    /**
     * Static, so at most one progress dialog is tracked across instances; showProgressDialog only
     * creates one when this is null and dismissProgressDialog nulls it afterwards.
     */
    private static ProgressDialog progressDialog;

    public MainActivity() {
        selectedNavId = 0;
        pendingNavId = 0;
        pendingNavArgs = null;
        restoredFromState = false;
        isActive = false;
    }

    /**
     * Receives local SELECT_VIEW broadcasts from elsewhere in the app and turns them into a screen
     * selection on this activity.
     */
    private class SelectViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // A missing action is treated like an empty one, and both are ignored.
            if (action == null) action = "";
            if (action.length() == 0) return;
            if (action.equalsIgnoreCase("com.zenvira.playapod.SELECT_VIEW")) {
                // -1 marks a missing id; the whole extras Bundle, select_view_id included, becomes
                // the navigation arguments.
                int id = intent.getIntExtra("select_view_id", -1);
                if (id != -1) {
                    selectNavItem(id, intent.getExtras());
                }
            }
        }
    }

    /**
     * Handles a tap on the footer text using the Bundle that setupFooter stored as the view's tag;
     * a missing or non-Bundle tag is ignored.
     */
    private void onFooterClicked(View view) {
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof Bundle)) return;

        Bundle extras = (Bundle)tag;
        int footerType = extras.getInt("footer_type", 0);

        boolean actionTaken = false;
        String link = extras.getString("footer_link", "");
        boolean externalApp = extras.getBoolean("footer_external", false);
        if (link != null && link.length() > 0) {
            // The external flag only applies to type 0; for example type 1 with external true
            // still falls to the in-app branch and opens the rss detail screen.
            if (footerType == 0 && externalApp) {
                // Open link in external browser
                Utils.openURL(view.getContext(), link);
                actionTaken = true;
            } else {
                // Show link inside the app
                Bundle bundle = new Bundle();
                if (footerType == 0) { // web
                    bundle.putString("webLink", link);
                    // Goes through selectOrDeferNavItem because the footer sits in the open
                    // drawer, so navigation waits until the drawer has closed.
                    selectOrDeferNavItem(R.id.show_detail_fragment, bundle);
                    actionTaken = true;
                } else if (footerType == 1) { // rss
                    bundle.putString("showLink", link);
                    selectOrDeferNavItem(R.id.show_detail_fragment, bundle);
                    actionTaken = true;
                } else {
                    Log.e(TAG, "Unknown footer type: " + footerType + " with link: " + link);
                }
            }

            // After a successful action the link is saved as footerLastUrl and the text turns
            // grey, which matches the visited colour setupFooter picks on its next run.
            if (actionTaken) {
                PreferenceStore prefs = PreferenceStore.defaultStore(view.getContext());
                prefs.putString("footerLastUrl", link);
                if (view instanceof TextView) {
                    TextView textView = (TextView)view;
                    textView.setTextColor(Color.GRAY);
                }
                FirebaseManager.logButtonEvent("menu", "footer");
                return;
            }
        }

        // Reached for an empty link or an unknown type, so nothing is stored or logged as a button
        // event.
        Log.d(TAG, "Unsupported action for footer type: " + footerType + " link: " + link + " external: " + externalApp);
    }

    /**
     * Fallback used by NavigationUI when the up button cannot pop the back stack; returning true
     * marks the event as consumed.
     */
    private boolean onBackNavigation() {
        handleBackNavigation();
        return true;
    }

    /**
     * Called on every destination change; updates the drawer highlight for top-level destinations
     * and shows the activity tabs only on the three tabbed screens.
     */
    private void onDestinationChanged(int[] navIds,
                                      NavController controller,
                                      NavDestination destination,
                                      Bundle bundle) {
        int destId = destination.getId();
        boolean isSelectedDest = false;
        // Linear scan of the top-level ids passed in by setupNavigation.
        for (int id: navIds) {
            if (destId == id) {
                isSelectedDest = true;
                break;
            }
        }

        // Only top-level destinations change selectedNavId, so on a nested detail screen the
        // drawer keeps highlighting the last top-level row.
        if (isSelectedDest) {
            selectedNavId = destId;
            refreshAccountHeader();
        }

        if (destId == R.id.category_list_fragment ||
                destId == R.id.web_podcast_layout_fragment ||
                destId == R.id.popular_layout_fragment) {
            showActivityTabs();
        } else {
            hideActivityTabs();
        }
    }

    /**
     * Looks the row up through the navigationAdapter field rather than the adapter argument;
     * section headers and rows with id 0 are ignored.
     */
    private void onNavItemClicked(ListAdapter adapter, int position, View view) {
        NavigationItem item = navigationAdapter.getItem(position);
        if (item != null) {
            int itemId = item.itemId;
            // View type 1 is a section header
            if (itemId == 0 || item.viewType == 1) return;
            selectOrDeferNavItem(itemId, null);
        }
    }

    /**
     * Only records the choice; the drawer listener's onDrawerClosed runs selectNavItem after the
     * close has finished.
     */
    private boolean onDrawerMenuItemSelected(final DrawerLayout drawer, MenuItem item) {
        pendingNavId = item.getItemId();
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the account popup: signed out shows only sign-in, signed in and unverified shows
     * sign-out and verify, signed in and verified shows only sign-out.
     */
    private void showAccountMenu(final DrawerLayout drawer, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.account_menu);
        popup.setOnMenuItemClickListener(item -> onDrawerMenuItemSelected(drawer,item));
        Menu menu = popup.getMenu();
        MenuItem signInItem = menu.findItem(R.id.nav_signin);
        MenuItem signOutItem = menu.findItem(R.id.nav_signout);
        MenuItem emailItem = menu.findItem(R.id.nav_email_verify);

        LoginManager loginManager = LoginManager.sharedInstance(this);
        boolean hasAccount = loginManager.isLoggedIn();
        boolean hasVerified = loginManager.isVerified();

        signInItem.setVisible(!hasAccount);
        signOutItem.setVisible(hasAccount);
        emailItem.setVisible(!hasVerified && hasAccount);
        popup.show();
    }

    private void onAccountRowClicked(final DrawerLayout drawer, View view) {
        LoginManager loginManager = LoginManager.sharedInstance(this);
        if (!loginManager.isLoggedIn()) {
            selectNavItem(R.id.nav_signin, null);
        } else {
            // The early returns leave the drawer open; only the sign-in path and a successful link
            // open reach closeDrawer.
            if (loginManager.isVerified()) return;

            String email = loginManager.getUserEmail();
            if (email == null) return;

            int atIndex = email.indexOf("@");
            if (atIndex < 0) return;

            // Open the mail provider's site so the user can verify the address
            String domain = email.substring(atIndex + 1, email.length());
            String link = "http://" + domain;
            Utils.openURL(this, link);
        }
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Navigates the nav host to selectedNavId, so callers must set that field first; 0 is logged
     * and ignored.
     */
    private void showSelectedFragment(Bundle args) {
        if (selectedNavId == 0) {
            Log.e(TAG, "Failed to find fragment for nav item: " + selectedNavId);
            return;
        }

        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        // Single-top stops a repeat of the top destination from stacking, and popping up to
        // downloads_fragment without removing it keeps downloads at the bottom while dropping
        // everything above it.
        NavOptions options = new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim)
                .setPopUpTo(R.id.downloads_fragment, false)
                .build();
        NavHelper.navigateTo(controller, selectedNavId, args, options);
    }

    /**
     * Always returns true, so the navigation-view listener treats the item as handled whether it
     * ran now or was deferred.
     */
    private boolean selectOrDeferNavItem(int navId, Bundle args) {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            pendingNavId = navId;
            pendingNavArgs = args;
            drawer.closeDrawer(GravityCompat.START);
        } else {
            selectNavItem(navId, args);
        }
        return true;
    }

    /**
     * Tries handlers in a fixed order and stops at the first that claims the intent: media import,
     * OPML import, app-specific uri, notification, http VIEW link, then a select_view_id extra.
     * Returns whether any of them claimed it.
     */
    private boolean handleIncomingIntent(Intent intent) {
        if (intent == null) return false;

        Uri importedUri = null;
        boolean handled = false;
        boolean imported = false;
        importedUri = intent.getData();
        // onStart passes getIntent() here on every start, so without clearing the data the same
        // uri would be imported again on each return to the app.
        intent.setData(null); // Clear so we don't process again in future

        final Uri uri = importedUri;
        ExternalMediaManager manager = ExternalMediaManager.getInstance();
        if (manager.isSupportedMedia(importedUri)) {
            // The import is asynchronous, so the intent counts as handled at once and the outcome
            // arrives through the listener below.
            handled = imported = true;
            showProgressDialog();
            ExternalMediaManager.ImportListener listener = new ExternalMediaManager.ImportListener() {
                @Override
                public void onEpisodeImported(PodcastEpisode episode) {
                    Log.d(TAG, "Successfully imported new import from uri: " + uri + " and will play.");
                    dismissProgressDialog();
                    // A successful import starts playback immediately and opens the now-playing
                    // screen without the queue panel.
                    PodcastManager.getInstance(MainActivity.this).playEpisode(episode,true);
                    Intent nowPlayingIntent = Utils.buildNowPlayingIntent(MainActivity.this, episode);
                    nowPlayingIntent.putExtra("show_queue", false);
                    startActivity(nowPlayingIntent);
                }

                // Stores the uri so that, once the folder chooser returns with REQUEST_MEDIA_DIR,
                // onActivityResult can feed it back through this method and retry the import.
                private void chooseMediaDirectory(Uri uri, DialogInterface dialogInterface, int which) {
                    SettingsMediaHelper.setPendingUri(uri);
                    SettingsMediaHelper.showDirChooserSAF(MainActivity.this, REQUEST_MEDIA_DIR);
                }

                @Override
                public void onImportFailed(String message, boolean access) {
                    Log.e(TAG, "Failed to import from uri: " + uri + " with error: " + message);

                    dismissProgressDialog();

                    String title = getString(R.string.error_import_failed);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.ok_button, null);
                    dialog.setCancelable(false);

                    // When the manager reports an import error, the OK button set above is
                    // replaced by a storage-selection button plus a cancel button.
                    if (manager.hasImportError()) {
                        dialog.setPositiveButton(R.string.select_storage, (dialog1, which) -> {
                            chooseMediaDirectory(uri, dialog1, which);
                        });
                        dialog.setNegativeButton(R.string.cancel_button, null);
                    }
                    dialog.create().show();
                }
            };
            manager.startImport(uri, listener);
        }

        // An OPML import also sets imported, which forces the downloads screen at the end.
        if (!handled) {
            handled = Utils.handleOpmlImportUri(this, importedUri);
            imported = handled;
        }
        if (!handled) {
            handled = Utils.handlePlayapodUri(this, importedUri);
        }
        if (!handled) {
            handled = Utils.handleNotificationIntent(this, intent);
        }
        if (!handled) {
            String action = intent.getAction();
            if (action == null) action = "";
            if (action.equals(Intent.ACTION_VIEW)) {
                // A null uri gives an empty scheme, which fails the http test; contains("http")
                // accepts both http and https.
                String scheme = importedUri != null ? importedUri.getScheme() : "";
                if (scheme != null) {
                    if (scheme.contains("http")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("showLink", importedUri.toString());
                        selectNavItem(R.id.show_detail_fragment, bundle);
                        handled = true;
                        intent.setData(null);
                    }
                }
            }
        }

        // The extra is removed after use so a later onStart, which reads the same intent, does not
        // select the view again.
        if (!handled && intent.hasExtra("select_view_id")) {
            int id = intent.getIntExtra("select_view_id", -1);
            if (id != -1) {
                Bundle args = intent.getExtras();
                selectNavItem(id, args);
                intent.removeExtra("select_view_id");
                handled = true;
            }
        }

        // Runs whenever an import was recognised, including a media import that is still in
        // progress; selectNavItem returns early if downloads is already selected.
        if (imported) {
            // Always force view to downloads
            selectNavItem(R.id.downloads_fragment, null);
        }

        return handled;
    }

    /**
     * Rebuilds the footer from remote config each time it runs: on create, when the drawer opens,
     * on return to the foreground and after a config refresh.
     */
    private void setupFooter() {
        TextView footerText = findViewById(R.id.main_footer_text);
        ViewGroup footerLayout = findViewById(R.id.main_footer_layout);
        if (footerText == null || footerLayout == null) return;

        // Keep the footer clear of the bottom system bars
        EdgeUtils.setSafePadding(footerLayout, EdgeUtils.Sides.BOTTOM);

        PreferenceStore prefs = PreferenceStore.defaultStore(this);
        String visitedUrl = prefs.getString("footerLastUrl", "");

        String defTitle = getString(R.string.about_company);
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);
        String title = helper.stringForKey("footer_text", defTitle);

        String defUrl = "http://www.podcast-vendor.example/";
        String url = helper.stringForKey("footer_link", defUrl);
        boolean externalApp = helper.boolForKey("footer_external", false);
        int footerType = helper.intForKey("footer_type", 0);

        Log.d(TAG, "Setting up web or rss link for footer type: " + footerType);

        footerText.setVisibility(View.VISIBLE);
        // Fall back to the defaults when remote values are empty
        if (url.length() == 0 || title.length() == 0) {
            url = defUrl;
            title = defTitle;
        }

        Bundle extras = new Bundle();
        extras.putString("footer_link", url);
        extras.putInt("footer_type", footerType);
        extras.putBoolean("footer_external", externalApp);

        int linkColor = ThemeUtils.getColor(this, R.color.colorFooterVisitedLink);
        // Case-insensitive match against the last link tapped; a match shows the visited colour,
        // otherwise white.
        boolean visited = visitedUrl.equalsIgnoreCase(url);
        footerText.setText(title);
        footerText.setTextColor(visited ? linkColor : Color.WHITE);
        // The Bundle tag carries type, link and external flag to onFooterClicked, so a later
        // rebuild replaces them in place.
        footerText.setTag(extras);
        footerText.setOnClickListener(this::onFooterClicked);
    }

    /**
     * Redraws the drawer header in one of three states (sync off, signed in, signed out) and
     * re-highlights selectedNavId. It runs after every selection, destination change, login event,
     * podcast update and playback change.
     */
    private void refreshAccountHeader() {
        LoginManager loginManager = LoginManager.sharedInstance(this);

        ViewGroup listRoot = findViewById(R.id.navigation_list_root);

        ViewGroup headerView = listRoot.findViewById(R.id.navigation_header_layout);
        ViewGroup loginLayout = headerView.findViewById(R.id.navigation_login_layout);

        TextView headLabel = headerView.findViewById(R.id.navigation_header_label);
        TextView footLabel = headerView.findViewById(R.id.navigation_footer_label);

        boolean firebase = FirebaseManager.syncEnabled();

        // With sync off the header shows the app name with no action line and cannot be clicked.
        if (!firebase) {
            footLabel.setText("");
            footLabel.setVisibility(View.GONE);
            headLabel.setText(Utils.getAppName(this));

            loginLayout.setClickable(false);
        } else if (loginManager.isLoggedIn()) {
            String headerText = loginManager.getUserName();
            // Falls back to the email when the display name is null or empty.
            if (headerText == null || headerText.length() == 0) {
                headerText = loginManager.getUserEmail();
            }
            int actionTextResId = loginManager.isVerified() ?
                    R.string.drawer_action_logged_in :
                    R.string.drawer_action_verification;
            String actionText = getString(actionTextResId);

            headLabel.setText(headerText);
            footLabel.setText(actionText);
            footLabel.setVisibility(actionText.length() > 0 ? View.VISIBLE : View.GONE);
            // Clickable only while unverified, matching onAccountRowClicked, which does nothing
            // for a verified user.
            loginLayout.setClickable(!loginManager.isVerified());
        } else {
            loginLayout.setClickable(true);
            headLabel.setText(R.string.drawer_action_sign_in);
            footLabel.setText(getString(R.string.drawer_action_sign_in_desc));
            footLabel.setVisibility(View.VISIBLE);
        }

        // Clearing first leaves only one highlighted row; the checks cover calls made before
        // setupNavigation has filled the adapter.
        if (navigationAdapter != null && navigationAdapter.getCount() > 0) {
            navigationAdapter.clearSelected();
            navigationAdapter.setSelected(selectedNavId, true);
        }
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app's process.
     */
    private void registerSelectViewReceiver() {
        if (selectViewReceiver != null) return;

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.playapod.SELECT_VIEW");
        selectViewReceiver = new SelectViewReceiver();
        manager.registerReceiver(selectViewReceiver,filter);
    }

    /**
     * Central dispatcher for every screen or action id. Fragment branches set selectedNavId and
     * navigate; settings, sign-in, sign-out, verify, import and the now-playing shortcuts open
     * activities or act directly and leave selectedNavId as it was, so the highlight stays on the
     * previous screen.
     */
    private void selectNavItem(int selectId, Bundle args) {
        if (selectId == selectedNavId) return;

        // Settings is its own activity, and since selectedNavId is unchanged, choosing settings
        // again is not suppressed by the early return.
        if (selectId == R.id.settings_fragment) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            FirebaseManager.logButtonEvent("menu", "settings");
        } else if (selectId == R.id.downloads_fragment) {
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "subscriptions");
        } else if (selectId == R.id.web_podcast_layout_fragment) {
            // The default tab list is written into args, overwriting any tabs key; a caller's
            // non-null Bundle, such as intent extras, gets the key added.
            String defTabs = "[{ \"name\" : \"Podcasts\", \"type\" : \"featured\", \"subtype\" : \"all\" },{ \"name\" : \"News\", \"type\" : \"news\", \"subtype\" : \"\" }]";
            args = args == null ? new Bundle() : args;
            args.putString("tabs", defTabs);
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "featured");
        } else if (selectId == R.id.popular_layout_fragment) {
            String defTabs = "[{ \"name\" : \"Audio\", \"type\" : \"audio\", \"subtype\" : \"all\" },{ \"name\" : \"Video\", \"type\" : \"video\", \"subtype\" : \"all\" }]";
            args = args == null ? new Bundle() : args;
            args.putString("tabs", defTabs);
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "popular");
        } else if (selectId == R.id.category_list_fragment) {
            String defTabs = "[{ \"name\" : \"Audio\", \"type\" : \"audio\", \"subtype\" : \"\" },{ \"name\" : \"Video\", \"type\" : \"video\", \"subtype\" : \"\" }]";
            args = args == null ? new Bundle() : args;
            args.putString("tabs", defTabs);
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "categories");
        } else if (selectId == R.id.search_fragment) {
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "search");
        } else if (selectId == R.id.recommend_detail_fragment) {
            selectedNavId = selectId;
            showSelectedFragment(args);
            FirebaseManager.logButtonEvent("menu", "recommend");
        } else if (selectId == R.id.playlist_fragment) {
            // With an episode playing, the playlist opens in the now-playing screen's queue
            // instead of the fragment, and selectedNavId stays unchanged.
            PodcastManager mgr = PodcastManager.getInstance(this);
            if (mgr.hasPlayingEpisode()) {
                Intent intent = Utils.buildNowPlayingIntent(this, mgr.getPlay().episode);
                intent.putExtra("show_queue", true);
                intent.putExtra("queue", "playlist");
                startActivity(intent);
            } else {
                selectedNavId = selectId;
                args = args == null ? new Bundle() : args;
                args.putString("show", "playlist");
                args.putString("title", getString(R.string.drawer_action_playlist));
                showSelectedFragment(args);
            }
            FirebaseManager.logButtonEvent("menu", "playlist");
        } else if (selectId == R.id.queue_fragment) {
            // Same as the playlist branch, but without the queue extra, so the now-playing screen
            // shows its default queue.
            PodcastManager manager = PodcastManager.getInstance(this);
            if (manager.hasPlayingEpisode()) {
                Intent intent = Utils.buildNowPlayingIntent(this, manager.getPlay().episode);
                intent.putExtra("show_queue", true);
                startActivity(intent);
            } else {
                selectedNavId = selectId;
                args = args == null ? new Bundle() : args;
                args.putString("show", "queue");
                args.putString("title", getString(R.string.drawer_action_queue));
                showSelectedFragment(args);
            }
            FirebaseManager.logButtonEvent("menu", "now_playing");
        } else if (selectId == R.id.nav_signin) {
            // Login proceeds if LoginManager reports it available or Play services report status
            // 0. Otherwise status 9 gets its own alert, a user-resolvable status gets the Play
            // services dialog, and anything else gets the not-found alert.
            boolean validSkuDetails = LoginManager.sharedInstance(this).isLoginAvailable();

            GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
            int status = checker.isGooglePlayServicesAvailable(this);
            // Status 0 means Play services are available
            if (validSkuDetails || status == 0) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                boolean displayed = false;
                if (status == 9) {
                    Utils.showAlert(this, "", getString(R.string.play_service_corrupted));
                    displayed = true;
                } else if (checker.isUserResolvableError(status)) {
                    checker.showErrorDialogFragment(this, status, 3000);
                    displayed = true;
                }

                if (!displayed) {
                    Utils.showAlert(this, "", getString(R.string.play_service_not_found));
                }
            }
            FirebaseManager.logButtonEvent("menu", "login");
        } else if (selectId == R.id.nav_signout) {
            LoginManager loginManager = LoginManager.sharedInstance(this);
            // Only logs out; the onUserLoggedOut callback and the refresh at the end of this
            // method redraw the header.
            loginManager.logOut();
            FirebaseManager.logButtonEvent("menu", "logout");
        } else if (selectId == R.id.nav_email_verify) {
            LoginManager loginManager = LoginManager.sharedInstance(this);
            // The toast appears only when a verification mail was actually requested.
            boolean sent = loginManager.requestEmailVerificationIfNeeded();
            if (sent) {
                Utils.showLongToast(this, getString(R.string.user_email_verify_sent));
            }
            FirebaseManager.logButtonEvent("menu", "verification");
        } else if (selectId == R.id.import_fragment) {
            try {
                // Opens the system document picker with a wildcard type narrowed by
                // EXTRA_MIME_TYPES. The result returns to onActivityResult under
                // REQUEST_OPML_IMPORT, and a failure to launch is only logged.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                String[] mimeTypes = new String[] {
                        "text/xml",
                        "text/x-opml",
                        "application/xml",
                        "application/opml",
                        "application/rss+xml",
                        "application/atom+xml",
                        "application/octet-stream"
                };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(intent, REQUEST_OPML_IMPORT);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start document picker: " + e.getMessage());
            }
            FirebaseManager.logButtonEvent("menu", "import");
        } else {
            // Any other id is pushed on top of downloads. E.g. show_detail_fragment from the
            // footer first shows downloads, which pops everything above it, then navigates to the
            // detail screen, so back returns to downloads.
            NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
            if (controller != null) {
                // Restore main fragment if need be.
                selectedNavId = R.id.downloads_fragment;
                showSelectedFragment(null);

                // Navigate to nav id
                NavHelper.navigateTo(controller, selectId, args, null);
            } else {
                Log.e(TAG, "Unable to navigate to item with id: " + selectId);
            }
        }
        // Runs after every branch, so the header and highlight follow the new selectedNavId.
        refreshAccountHeader();
    }

    /**
     * Wires the toolbar to the NavController, builds the drawer rows and header, and registers the
     * drawer, inset and click listeners; onCreate calls it before the first selection.
     */
    private void setupNavigation() {
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        NavController navController = NavHelper.findNavController(this, R.id.nav_host_fragment);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // These destinations show the drawer toggle instead of an up arrow, and
        // onDestinationChanged uses the same list to decide which ones update selectedNavId.
        int[] topLevels = {
                R.id.queue_fragment,
                R.id.web_podcast_layout_fragment,
                R.id.popular_layout_fragment,
                R.id.category_list_fragment,
                R.id.search_fragment,
                R.id.recommend_detail_fragment,
                R.id.downloads_fragment,
                R.id.playlist_fragment
        };

        AppBarConfiguration.Builder configBuilder = new AppBarConfiguration.Builder(topLevels);
        configBuilder.setOpenableLayout(drawer);
        configBuilder.setFallbackOnNavigateUpListener(this::onBackNavigation);

        AppBarConfiguration appBarConfiguration = configBuilder.build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        navController.addOnDestinationChangedListener(
                (controller, destination, bundle) ->
                        onDestinationChanged(topLevels, controller, destination, bundle));

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                // Opening the drawer refreshes the user and footer so the header and link reflect
                // the latest login and config.
                refreshUser();
                setupFooter();
            }

            @Override
            public void onDrawerClosed(View view) {
                // Runs the selection deferred by selectOrDeferNavItem or the account popup, then
                // clears it so it runs only once.
                if (pendingNavId != 0) {
                    selectNavItem(pendingNavId, pendingNavArgs);
                    pendingNavArgs = null;
                    pendingNavId = 0;
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Sets the header spacer's height to the top system-bar or cutout inset, e.g. a 24px
        // status bar gives a 24px spacer, so the header content sits below it.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, (root,insets) -> {
            final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            View headerDiv = root.findViewById(R.id.navigation_header_container);
            ViewGroup.LayoutParams params = headerDiv.getLayoutParams();
            params.height = bars.top;
            return insets;
        });

        ViewGroup listRoot = findViewById(R.id.navigation_list_root);

        navigationAdapter = new NavigationListAdapter(listRoot.getContext());
        // Rows appear in the order added. The four-argument calls with id 0 and view type 1 are
        // section headers, which onNavItemClicked ignores.
        navigationAdapter.addNavigationItem(R.id.queue_fragment, R.drawable.ic_album_24px, R.string.drawer_action_queue);
        navigationAdapter.addNavigationItem(0,0, R.string.drawer_section_discover, 1);
        navigationAdapter.addNavigationItem(R.id.web_podcast_layout_fragment, R.drawable.ic_library_music_24px, R.string.drawer_action_featured);
        navigationAdapter.addNavigationItem(R.id.popular_layout_fragment, R.drawable.ic_trending_up_24px, R.string.drawer_action_popular);
        navigationAdapter.addNavigationItem(R.id.category_list_fragment, R.drawable.ic_speaker_24px, R.string.drawer_action_categories);
        // The recommended row is added only when the build check returns false.
        if (!Utils.isAmazonBuild()) {
            navigationAdapter.addNavigationItem(R.id.recommend_detail_fragment, R.drawable.ic_playlist_star_24px, R.string.drawer_action_recommended);
        }
        navigationAdapter.addNavigationItem(R.id.search_fragment, R.drawable.ic_playlist_search_24px, R.string.drawer_action_search);
        navigationAdapter.addNavigationItem(0,0, R.string.drawer_section_library, 1);
        navigationAdapter.addNavigationItem(R.id.downloads_fragment, R.drawable.ic_rss_feed_24px, R.string.drawer_action_subscriptions);
        navigationAdapter.addNavigationItem(R.id.playlist_fragment, R.drawable.ic_playlist_24px, R.string.drawer_action_playlist);
        navigationAdapter.addNavigationItem(R.id.settings_fragment, R.drawable.ic_settings_24px, R.string.drawer_action_settings);

        NavigationStaticListView listView = listRoot.findViewById(R.id.navigation_list_view);
        listView.setAdapter(navigationAdapter);
        listView.setOnItemClickListener(this::onNavItemClicked);

        ViewGroup headerView = listRoot.findViewById(R.id.navigation_header_layout);
        AvatarView avatarView = headerView.findViewById(R.id.navigation_avatar_view);
        ImageView accountPopImage = headerView.findViewById(R.id.navigation_arrow_image);
        ViewGroup loginLayout = headerView.findViewById(R.id.navigation_login_layout);

        // With sync off the avatar is a disabled generic icon, the popup arrow is hidden, and no
        // account click listeners are set.
        boolean firebase = FirebaseManager.syncEnabled();
        if (!firebase) {
            avatarView.setOfflineImageResource(R.drawable.ic_android_24px_gray);
            avatarView.setOnlineImageResource(R.drawable.ic_android_24px_gray);
            avatarView.setEnabled(false);
            accountPopImage.setVisibility(View.GONE);
        } else {
            avatarView.setOfflineImageResource(R.drawable.ic_user_24px_gray);
            avatarView.setOnlineImageResource(R.drawable.ic_user_24px_white);
            avatarView.setEnabled(true);
            accountPopImage.setVisibility(View.VISIBLE);

            accountPopImage.setOnClickListener(view -> showAccountMenu(drawer, view));
            loginLayout.setOnClickListener(view -> onAccountRowClicked(drawer, view));
        }
    }

    private void unregisterSelectViewReceiver() {
        if (selectViewReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(selectViewReceiver);
            selectViewReceiver = null;
        }
    }

    /**
     * Exceptions from dismiss are logged and swallowed; the field is only nulled when dismiss
     * succeeds.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss dialog: " + e.getMessage());
        }
    }

    /**
     * Reuses an existing dialog if one is shown and only updates its message.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        progressDialog.setMessage(getString(R.string.importing));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Drawer menu selections go through the same defer-until-closed path as list rows.
        return selectOrDeferNavItem(menuItem.getItemId(), null);
    }

    /**
     * Also handles results for other screens' requests: anything other than the two request codes
     * here, such as the Play services dialog's, is passed to LoginManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPML_IMPORT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                boolean handled = Utils.handleOpmlImportUri(this, uri);
                if (handled) {
                    selectNavItem(R.id.downloads_fragment, null);
                }
            }
        } else if (requestCode == REQUEST_MEDIA_DIR) {
            // After a folder is chosen, the stored pending uri is put into the result intent and
            // sent back through handleIncomingIntent to retry the media import.
            if (SettingsMediaHelper.onActivityResult(this, requestCode, resultCode, data)) {
                Uri pendingUri = SettingsMediaHelper.getPendingUri();
                if (pendingUri != null) {
                    SettingsMediaHelper.clearPendingUri();
                    data.setData(pendingUri);
                    handleIncomingIntent(data);
                }
            }
        } else {
            LoginManager loginManager = LoginManager.sharedInstance(this);
            loginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rescans external media and rebuilds the footer each time the app returns to the foreground.
     */
    @Override
    public void onAppEnteredForeground() {
        super.onAppEnteredForeground();
        ExternalMediaManager.getInstance().refresh();
        setupFooter();
    }

    /**
     * One-time launch work: rescans external media, reloads the speech voices and may ask once
     * about notifications.
     */
    @Override
    public void onAppLaunched() {
        super.onAppLaunched();
        ExternalMediaManager.getInstance().refresh();
        TextToSpeechHelper.refreshVoices(null);
        NotificationUtils.askUserToEnableOnce(this);
    }

    /**
     * Back closes an open drawer first, and only otherwise goes to the default handling.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The theme is applied before setContentView so the layout inflates with it. setupNavigation
     * runs before the first selectNavItem so the nav controller and adapter exist. The receiver is
     * registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(ThemeUtils.getThemeId(this));
        setContentView(R.layout.activity_main);
        EdgeUtils.enableEdgeToEdge(this);

        isActive = true;

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            boolean darkTheme = ThemeUtils.isNightModeEnabled(this);
            // The toolbar's popup overlay theme follows night mode.
            toolbar.getContext().setTheme(darkTheme ?
                    R.style.Theme_PlayError_PopupOverlay_Dark :
                    R.style.Theme_PlayError_PopupOverlay);
            setSupportActionBar(toolbar);
            EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);
        }

        setupNavigation();
        setupFooter();

        int navResId = R.id.downloads_fragment;
        // A saved selection replaces the downloads default, e.g. a saved search_fragment reselects
        // search. selectedNavId is still 0 here, so the early return in selectNavItem never blocks
        // this call.
        if (savedInstanceState != null) {
            navResId = savedInstanceState.getInt("select_view_id", navResId);
            restoredFromState = true;
        }

        selectNavItem(navResId, null);
        registerSelectViewReceiver();
    }

    /**
     * Unregisters the SELECT_VIEW receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSelectViewReceiver();
    }

    /**
     * Shows a toast only for a non-null, non-empty message; the error is always logged.
     */
    @Override
    public void onLoginException(Exception e, Map<String,Object> info) {
        Log.e(TAG, "User login failed: " + e.getMessage());
        String errorMessage = e.getMessage();
        if (errorMessage != null) {
            if (errorMessage.length() > 0) Utils.showShortToast(this, e.getMessage());
        }
    }

    /**
     * setIntent makes the later onStart read this intent through getIntent; handleIncomingIntent
     * clears its data so it is handled only once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public void onPodcastUpdate(Map<String,Object> map) {
        refreshAccountHeader();
    }

    /**
     * Only NOTIFY_PLAYBACK_CHANGED redraws the header; other player actions are left to the
     * superclass.
     */
    @Override
    public void onReceivePlayerCallback(Context ctx, Intent intent) {
        super.onReceivePlayerCallback(ctx,intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
                refreshAccountHeader();
            }
        }
    }

    @Override
    protected void onRemoteConfigRefreshed() {
        super.onRemoteConfigRefreshed();
        setupFooter();
    }

    /**
     * Stored under select_view_id, the same key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("select_view_id", selectedNavId);
    }

    /**
     * With the kill switch on, it returns before adding any listener. Otherwise it registers
     * listeners, handles the launch intent, and may default to Discover.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (PodcastApp.getInstance().isKillSwitchEnabled()) {
            Log.d(TAG,"Kill Switch is enabled.");
            return;
        }

        refreshAccountHeader();

        PodcastManager manager = PodcastManager.getInstance(this);
        manager.addListener(this);

        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.addPlayerCallbackListener(this);

        LoginManager loginManager = LoginManager.sharedInstance(this);
        loginManager.addLoginListener(this);

        boolean handled = handleIncomingIntent(this.getIntent());
        // Discover is forced only on the first start after creation, not after a state restore,
        // and only when no intent was handled.
        if (!restoredFromState) {
            if (!handled) {
                // Select Discover first if no library or requested view
                if (isActive) {
                    PreferenceStore store = AppSettings.sharedInstance(this);
                    boolean requestDiscover = store.getBool("feature_show", false);

                    // The show count is read before autoSubscribeRss runs, so zero shows still
                    // leads to Discover even if auto-subscribing adds some.
                    long showCount = manager.getDatabase().shows();
                    boolean hasPodcasts = showCount > 0;

                    manager.autoSubscribeRss();
                    if (requestDiscover || !hasPodcasts) {
                        // The feature_show request is consumed here so Discover is forced only
                        // once per request.
                        store.putBool("feature_show", false);

                        selectNavItem(R.id.web_podcast_layout_fragment, null);
                    }
                }
            }
        }
    }

    /**
     * Removes the listeners added in onStart and clears both flags, so the next onStart behaves as
     * a return from the background.
     */
    @Override
    public void onStop() {
        super.onStop();

        PodcastPlayer player = PodcastPlayer.sharedInstance(this);
        player.removePlayerCallbackListener(this);

        LoginManager loginManager = LoginManager.sharedInstance(this);
        loginManager.removeLoginListener(this);

        PodcastManager manager = PodcastManager.getInstance(this);
        manager.removeListener(this);

        restoredFromState = false;
        isActive = false;
    }

    /**
     * Confirms sign-in with a toast and redraws the header for the new account.
     */
    @Override
    public void onUserLoggedIn() {
        Log.d(TAG, "User logged in.");
        Utils.showShortToast(this, getString(R.string.user_signin_success));
        refreshAccountHeader();
    }

    @Override
    public void onUserLoggedOut() {
        Log.d(TAG, "User logged out.");
        Utils.showShortToast(this, getString(R.string.user_signout_success));
        refreshAccountHeader();
    }

    @Override
    public void onUserLoginStarted() {
        Log.d(TAG, "User login started.");
        refreshAccountHeader();
    }

    @Override
    public void onUserRefreshed() {
        Log.d(TAG, "User refresh complete.");
        refreshAccountHeader();
    }
}
