/*
 * Provides shared behaviour for the podcast screens: it manages a now-playing bar fragment, routes
 * back and up presses, scrolls content to the top on toolbar taps, and shows app-level dialogs for
 * a remote kill switch, background restrictions and app upgrades. onStart registers this activity
 * with the shared player and attaches the bar, and onStop undoes both, so player callbacks arrive
 * only while the activity is started and add or remove the bar as playback changes. Back handling
 * first offers the press to PodcastFragment instances, then to the navigation graph, and finally
 * finishes the activity. Hooks inherited from CoreActivity drive the kill switch, user refresh and
 * background-restriction checks.
 */
package com.zenvira.playapod.view.shared;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.AppRater;
import com.zenvira.playapod.lib.CoreActivity;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;
import com.zenvira.playapod.lib.media.SimpleServiceUtils;
import com.zenvira.playapod.model.AppSettings;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.nowplaying.MediaBarFragment;
import com.zenvira.playapod.view.widget.PlaybackWidgetProvider;

import java.util.List;

import androidx.navigation.Navigation;

public abstract class PodcastActivity extends CoreActivity implements PodcastPlayer.PlayerBroadcastListener {
    public static final String TAG = "PodcastActivity";

    /**
     * Intent extra keys shared by the screens; of these, onCreate reads only EXTRA_TITLE, which
     * becomes the activity title when present.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SHOW = "show";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_TAB = "queue";
    public static final String EXTRA_PLAYBACK_MODE = "playback_mode";
    public static final String EXTRA_FILTER_JSON = "filter_json";
    public static final String EXTRA_FILTER_FLAGS = "filter_flags";
    public static final String EXTRA_LIMIT = "limit";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_SHOW_QUEUE = "show_queue";
    public static final int EXTRA_UNKNOWN_INDEX = -1;

    public final static long SWIPE_VELOCITY = 3000;

    /**
     * Holds the background-restriction alert while it is on screen. Its dismiss listener sets it
     * back to null, and a non-null value stops a second warning from being built.
     */
    private Dialog _modalDialog = null;
    /**
     * Indeterminate, non-cancelable progress dialog shown during an app upgrade; it is created
     * once and reused until closeUpgradeDialog clears it.
     */
    private ProgressDialog _upgradeDialog;

    /**
     * Adds the now-playing bar only when an episode is playing and the layout has a nowPlayingBar
     * container. The fragment is looked up by its tag first, so repeated calls from onStart and
     * from player callbacks add at most one instance.
     */
    private void attachMediaBar() {
        PodcastApp app = PodcastApp.sharedInstance();
        PodcastManager manager = PodcastManager.getInstance(app);
        if(manager.hasPlayingEpisode()) {
            ViewGroup fragmentContainer = findViewById(R.id.nowPlayingBar);
            if(fragmentContainer == null) {
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            String tag = "MediaBarFragment";

            Fragment fragment = fm.findFragmentByTag(tag);
            if(fragment == null) {
                fragment = new MediaBarFragment();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.nowPlayingBar, fragment,tag).commit();
            }
        }
    }

    /**
     * Shows an already attached bar. It does nothing when no bar fragment exists, so it never
     * creates one.
     */
    public void showMediaBar() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "MediaBarFragment";

        Fragment fragment = fm.findFragmentByTag(tag);
        if(fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.show(fragment).commit();
        }
    }

    /**
     * Counterpart of showMediaBar: the fragment stays attached and keeps its state, and only its
     * view is hidden.
     */
    public void hideMediaBar() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "MediaBarFragment";

        Fragment fragment = fm.findFragmentByTag(tag);
        if(fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(fragment).commit();
        }
    }

    /**
     * Removes the bar fragment if present. This runs from onStop, which can come after the
     * activity state is saved; a plain commit() throws in that case, so the removal commits
     * allowing state loss.
     */
    private void detachMediaBar() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "MediaBarFragment";

        Fragment fragment = fm.findFragmentByTag(tag);
        if(fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Offers the back press to fragments in list order and stops at the first PodcastFragment
     * whose onBackPressed returns true. NavHostFragment children are searched recursively through
     * their child managers, while other fragment types are skipped and not descended into. A null
     * manager or an empty list yields false.
     */
    private boolean checkChildBackPressed(FragmentManager fm) {
        if(fm == null) {
            return false;
        }
        List<Fragment> fragments = fm.getFragments();
        for(int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if(fragment instanceof PodcastFragment) {
                if(((PodcastFragment)fragment).onBackPressed()) {
                    return true;
                }
            }
            else if(fragment instanceof NavHostFragment) {
                if(checkChildBackPressed(fragment.getChildFragmentManager())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Back and up both go through here. Fragments get first refusal, then the NavController for
     * nav_host_fragment pops its graph, and the activity finishes only when neither acts. Any
     * exception, such as a layout without that nav host, is logged and also finishes the activity.
     */
    protected void handleBackNavigation() {
        try {
            // Walk all of the fragments to see who wants to handle
            // the back press event
            boolean wantsToIntercept = checkChildBackPressed(getSupportFragmentManager());

            if(!wantsToIntercept) {
                // Try to navigate up within the content frame's navigation graph
                boolean didNavigate = Navigation.findNavController(this, R.id.nav_host_fragment).navigateUp();
                if(!didNavigate) {
                    // No more fragments, remove this activity
                    finish();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"Failed to navigate up with NavController: " + ex.getMessage());
            // Failed to navigate up, remove this activity
            finish();
        }
    }

    /**
     * Depth-first search, in child order, for the first RecyclerView, ListView, ScrollView or
     * WebView under the given view. It returns null for a view that is not a group, or when no
     * such view is found.
     */
    private View findContentScrollView(View view) {
        if(!(view instanceof ViewGroup)) {
            return null;
        }

        ViewGroup group = (ViewGroup)view;
        for(int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if(child instanceof ViewPager2) {
                ViewPager2 pager = (ViewPager2)child;
                if(pager.getChildCount() != 0) {
                    // ViewPager2 keeps its pages in an internal RecyclerView, which is its first
                    // child. If the current item index is below that list's child count, the
                    // search goes into the child at that index; otherwise it searches all of the
                    // list's children. For example, item 2 with 3 children searches child 2, while
                    // item 5 with 3 children searches the whole list.
                    RecyclerView pagerList = (RecyclerView) pager.getChildAt(0);
                    int currentIndex = pager.getCurrentItem();
                    View searchView = pagerList;
                    if (currentIndex >= 0 && currentIndex < pagerList.getChildCount()) {
                        searchView = pagerList.getChildAt(currentIndex);
                    }
                    // If nothing is found inside the pager, the loop moves on to the remaining
                    // siblings.
                    View result = findContentScrollView(searchView);
                    if(result != null) {
                        return result;
                    }
                }
            }
            else if(child instanceof RecyclerView) {
                return child;
            }
            else if(child instanceof ListView) {
                return child;
            }
            else if(child instanceof ScrollView) {
                return child;
            }
            else if(child instanceof WebView) {
                return child;
            }
            else if(child instanceof ViewGroup) {
                // Plain groups are searched recursively, and a miss lets the loop continue with
                // the next sibling.
                View result = findContentScrollView(child);
                if(result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the layout has no tabLayout view; the show and hide helpers below check
     * for that.
     */
    protected TabLayout getActivityTabs() {
        return (TabLayout)findViewById(R.id.tabLayout);
    }

    protected void showActivityTabs() {
        View topTabs = getActivityTabs();
        if(topTabs != null) {
            topTabs.setVisibility(View.VISIBLE);
        }
    }

    protected void hideActivityTabs() {
        View topTabs = getActivityTabs();
        if(topTabs != null) {
            // GONE also frees the space the tabs took in the layout.
            topTabs.setVisibility(View.GONE);
        }
    }

    protected Context getAppContext() {
        return PodcastApp.sharedInstance();
    }

    /**
     * Called when the app returns to the foreground and after an upgrade completes. With sync
     * enabled the signed-in user is refreshed; with sync disabled the user is logged out.
     */
    protected void refreshUser() {
        if(FirebaseManager.syncEnabled()) {
            // Firebase is being used, check for logged in user
            LoginManager loginManager = LoginManager.sharedInstance(this);
            loginManager.refreshUser();
        }
        else {
            // Firebase has been disabled
            LoginManager loginManager = LoginManager.sharedInstance(this);
            loginManager.logOut();
        }
    }

    /**
     * Sets the kill dialog reference. The update button passes null after finishing, so a later
     * check builds a new dialog instead of updating the old one.
     */
    static void setKillDialog(PodcastActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        activity._killDialog = dialog;
    }

    private androidx.appcompat.app.AlertDialog _killDialog;

    /**
     * Returns true when the kill switch is on, after showing or refreshing a non-cancelable dialog
     * whose title, prompt and update URL come from remote config with local defaults. An empty
     * remote prompt falls back to the local message. A dialog that is still showing only gets the
     * new text, so repeated config refreshes never stack dialogs.
     */
    private boolean showKillSwitchMessage() {
        PodcastApp app = PodcastApp.sharedInstance();
        if(app.isKillSwitchEnabled()) {
            // Kill switch activated
            RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(this);

            String title = config.stringForKey("kill_title", getString(R.string.kill_switch_title));
            String message = getString(R.string.kill_switch_message);
            final String finalMessage = config.stringForKey("kill_prompt", message);

            final String url = config.stringForKey("kill_url","https://player.example/app");

            if(_killDialog != null && _killDialog.isShowing()) {
                // Kill dialog already showing, update title/message in case they changed
                _killDialog.setTitle(title);
                _killDialog.setMessage(finalMessage.length() != 0 ? finalMessage : message);
                return true;
            }

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(finalMessage.length() != 0 ? finalMessage : message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty configured URL skips opening a page, but the app still shuts down
                    // and this activity still finishes.
                    if (url.length() > 0) {
                        Utils.openURL(PodcastActivity.this, url);
                    }
                    PodcastApp.sharedInstance().shutdown();
                    finish();
                    PodcastActivity.setKillDialog(PodcastActivity.this,null);
                }
            });

            _killDialog = builder.create();

            _killDialog.show();
            return true;
        }

        return false;
    }

    /**
     * Warns once after playback was stopped because of background restriction:
     * onAppEnteredBackground sets the reminder flag, and this method clears it after showing the
     * alert. Only the top activity shows it. If the user earlier chose to ignore the warning, the
     * flag is cleared and false is returned. If another alert is already up, it returns true and
     * leaves the flag set, so the next foreground entry tries again.
     */
    private boolean showBackgroundRestrictionWarningIfNeeded() {
        PodcastApp app = PodcastApp.sharedInstance();
        if(app.getTopActivity() != this) {
            return false;
        }

        // User has not seen warning
        AppSettings settings = AppSettings.sharedInstance(this);
        boolean reminderFlag = settings.getBool("background_restriction_reminder",false);
        if(Utils.isBackgroundRestricted(this) && reminderFlag) {
            boolean reminderDisabled = settings.getBool("background_restriction_ignore",false);
            if(reminderDisabled) {
                Log.i(TAG,"User wants to ignore background restriction warning.");
                settings.putBool("background_restriction_reminder",false);
                return false;
            }

            if(_modalDialog != null || _killDialog != null) {
                Log.d(TAG,"Ignoring background restriction dialog: already displaying alert dialog.");
                return true;
            }

            // Show settings opens the system app settings, Ignore stores the opt-out that is read
            // above on later calls, and OK only closes the dialog.
            final DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == Dialog.BUTTON_NEGATIVE) {
                        Utils.showAppSystemSettings(PodcastActivity.this);
                    }
                    else if(which == Dialog.BUTTON_NEUTRAL) {
                        settings.putBool("background_restriction_ignore",true);
                    }
                    else if(which == Dialog.BUTTON_POSITIVE) {
                        // Do nothing
                    }
                }
            };

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.background_restriction_enabled_title);
            builder.setMessage(R.string.background_restriction_enabled_prompt);
            builder.setPositiveButton(R.string.ok, buttonClicked);
            builder.setNegativeButton(R.string.show_settings, buttonClicked);
            builder.setNeutralButton(R.string.ignore_warning,buttonClicked);
            builder.setCancelable(false);
            _modalDialog = builder.create();
            _modalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    _modalDialog = null;
                }
            });
            _modalDialog.show();

            // Reset reminder flag.
            settings.putBool("background_restriction_reminder",false);

            return true;
        }
        return false;
    }

    @Override
    public void onAppEnteredForeground() {
        super.onAppEnteredForeground();
        AppRater.sharedInstance(this).recordEvent(this,false);
        refreshUser();
        if(showBackgroundRestrictionWarningIfNeeded()) {
            return;
        }
    }

    /**
     * When the system restricts background work, leaving the foreground stops active playback and
     * its service. It also sets the reminder flag that showBackgroundRestrictionWarningIfNeeded
     * reads when the app returns. The widget is asked to update in every case.
     */
    @Override
    public void onAppEnteredBackground() {
        super.onAppEnteredBackground();
        if(Utils.isBackgroundRestricted(this)) {
            PodcastManager manager = PodcastManager.getInstance(this);
            PodcastPlayer player = manager.getPlayer();
            // The reminder is set only when something was actually playing, so a silent app never
            // triggers the warning.
            if(player.isPlaying()) {
                player.stop();

                SimpleServiceUtils.stopService(this);

                AppSettings settings = AppSettings.sharedInstance(this);
                settings.putBool("background_restriction_reminder",true);
            }
        }

        PlaybackWidgetProvider.sendWidgetUpdateRequest(this);
    }

    @Override
    public void onAppLaunched() {
        super.onAppLaunched();
        AppRater.sharedInstance(this).recordEvent(this,false);
    }

    @Override
    protected void onRemoteConfigRefreshed() {
        super.onRemoteConfigRefreshed();
        if(showKillSwitchMessage()) {
            return;
        }
    }

    /**
     * Dismisses and forgets the upgrade dialog. Any exception from dismiss is swallowed, and in
     * that case the reference is kept.
     */
    private void closeUpgradeDialog() {
        try {
            if(_upgradeDialog != null) {
                _upgradeDialog.dismiss();
                _upgradeDialog = null;
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Null or empty text becomes the please-wait string. The dialog is built once and reused, so a
     * call while it is showing only replaces the message.
     */
    private void showUpgradeDialog(String progressText) {
        // Show dialog
        if(progressText == null || progressText.length() == 0) {
            progressText = getString(R.string.prompt_please_wait);
        }
        if(_upgradeDialog == null) {
            _upgradeDialog = new ProgressDialog(this);
            _upgradeDialog.setTitle("");
            _upgradeDialog.setIndeterminate(true);
            _upgradeDialog.setCancelable(false);
        }
        _upgradeDialog.setMessage(progressText);
        _upgradeDialog.show();
    }

    @Override
    protected void onAppUpgradeStarted() {
        super.onAppUpgradeStarted();
        showUpgradeDialog(getString(R.string.prompt_please_wait));
    }

    @Override
    protected void onAppUpgradeComplete() {
        super.onAppUpgradeComplete();
        // When the upgrade finishes, the progress dialog closes and the user is refreshed.
        closeUpgradeDialog();
        refreshUser();
    }

    /**
     * The kill switch is checked on every start, not only on config refresh, so a restarted
     * activity shows the dialog again. Player registration here pairs with its removal in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Check for kill switch
        if(PodcastApp.sharedInstance().isKillSwitchEnabled()) {
            showKillSwitchMessage();
        }
        PodcastPlayer.sharedInstance(PodcastApp.sharedInstance()).addPlayerCallbackListener(this);
        attachMediaBar();
    }

    @Override
    protected void onStop() {
        // The listener and the bar are removed before super.onStop, in the reverse order of
        // onStart.
        PodcastPlayer.sharedInstance(PodcastApp.sharedInstance()).removePlayerCallbackListener(this);
        detachMediaBar();
        super.onStop();
    }

    /**
     * After inflating, a tap on the toolbar with id bar scrolls back to the top the first
     * scrollable view found under contentFrame, or under the window content when contentFrame is
     * absent. Layouts without that toolbar get no tap handler.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = findViewById(R.id.bar);
        if(toolbar != null) {
            toolbar.setOnClickListener((View v) -> {
                View contentRoot = findViewById(R.id.contentFrame);
                if(contentRoot == null) {
                    contentRoot = findViewById(android.R.id.content);
                }
                if(contentRoot instanceof ViewGroup) {
                    contentRoot = findContentScrollView((ViewGroup)contentRoot);
                    // RecyclerView, ListView and ScrollView scroll smoothly; WebView jumps
                    // straight to the top.
                    if(contentRoot instanceof RecyclerView) {
                        ((RecyclerView)contentRoot).smoothScrollToPosition(0);
                    }
                    else if(contentRoot instanceof ListView) {
                        ((ListView)contentRoot).smoothScrollToPosition(0);
                    }
                    else if(contentRoot instanceof ScrollView) {
                        ((ScrollView)contentRoot).smoothScrollTo(0,0);
                    }
                    else if(contentRoot instanceof WebView) {
                        ((WebView)contentRoot).scrollTo(0,0);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and any inflation for the chosen theme to take
        // effect.
        int themeId = ThemeUtils.getThemeId(this);
        setTheme(themeId);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_TITLE)) {
            setTitle(intent.getCharSequenceExtra(EXTRA_TITLE));
        }

        // An activity created mid-upgrade shows the progress dialog immediately instead of waiting
        // for onAppUpgradeStarted.
        if(PodcastApp.sharedInstance().isUpgrading()) {
            showUpgradeDialog(getString(R.string.prompt_please_wait));
        }
    }

    @Override
    public void onBackPressed() {
        // System back uses the same path as the toolbar up button.
        handleBackNavigation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // App icon in action bar clicked; go back
            handleBackNavigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceivePlayerCallback(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) {
            return;
        }
        if(action.equals("NOTIFY_PLAYBACK_CHANGED") ||
                action.equals("NOTIFY_EPISODE_CHANGED")) {
            // Update now playing bar
            PodcastManager manager = PodcastManager.getInstance(this);
            boolean isPlaying = manager.hasPlayingEpisode();
            if(isPlaying) {
                // Attach now playing bar if needed
                attachMediaBar();
            }
            else {
                // Remove now playing bar if needed
                detachMediaBar();
            }
        }
    }
}
