/*
 * Presents an options dialog for one podcast show and lets the user step through a list of shows
 * with left and right arrows. setShows supplies the current show and its peers, and refreshView
 * sets each button's label, enabled state and visibility from the show's kind and counters.
 * onClick routes every button: navigation and close work without a show, while all other actions
 * need one. Between onStart and onStop the dialog is a PodcastManager listener, and updates for
 * the displayed show's uid redraw the view. The refresh button can be used once per loaded show.
 */
package com.zenvira.playapod.view.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.model.FilterSettings;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ShareUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.dialogs.InputDialog;
import com.zenvira.playapod.view.login.EmailLoginActivity;
import com.zenvira.playapod.view.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog that presents the options for a show and lets the user page through a list of shows.
 */
public class ShowDialogFragment extends DialogFragment implements View.OnClickListener, PodcastManager.PodcastUpdateListener {
    public static final String TAG = "ShowDialogFragment";
    private final List<PodcastShow> _shows = new ArrayList<>();
    private PodcastShow _show;
    private int _showIndex = 0;
    /**
     * Reset to false by loadShow, so stepping to another show allows one more refresh.
     */
    private boolean _refreshedOnce = false; // Manual flag indicating if the show was attempted to refresh once while the dialog was open. Only can attempt to use refresh once.

    /**
     * Find the index for this show in our pager.
     *
     * @param show Show to look for
     *
     * @return Index in show list or -1 if not found
     */
    private int findIndex(PodcastShow show) {
        // Linear scan comparing each list entry with equals against the _show field; a null
        // argument or no match returns -1.
        if(show != null && _shows != null) {
            for(int i = 0; i < _shows.size(); i++) {
                PodcastShow next = _shows.get(i);
                if(next.equals(_show)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Load our current title from the show
     *
     * @return CharSequence
     */
    private CharSequence getTitle() {
        return haveShow() ? _show.getDisplayTitle() : "";
    }

    /**
     * Check if we have a valid show or group selected
     *
     * @return True or false
     */
    private boolean haveShow() {
        // A group passes even when not valid, so group shows still get options.
        return _show != null && (_show.valid() || _show.group());
    }

    /**
     * Initialize the current show with the data based on the index
     */
    private void loadShow() {
        // Clamps before reading the list; does nothing while the list is empty.
        if(_shows.isEmpty())
            return;
        // Clamps a stale index; e.g. index 5 with 3 shows becomes 2, and the -1 that findIndex may
        // return becomes 0.
        if(_showIndex < 0)
            _showIndex = 0;
        else if(_showIndex >= _shows.size())
            _showIndex = _shows.size() - 1;

        _show = _shows.get(_showIndex);
        _refreshedOnce = false;
        refreshView();
    }

    /**
     * Switch to the next show in the list
     */
    private void next() {
        // Wraps around; e.g. with 3 shows, index 2 moves to 3 and wraps to 0.
        _showIndex++;
        if(_showIndex >= _shows.size()) {
            _showIndex = 0;
        }
        loadShow();
        resetAnalyticsScreen();
    }

    /**
     * Switch to the previous show in the list
     */
    private void prev() {
        _showIndex--;
        // Wraps to the last entry; e.g. with 3 shows, index 0 becomes -1 and then 2. On an empty
        // list it stays -1 and loadShow returns early.
        if(_showIndex < 0) {
            _showIndex = _shows.size() - 1;
        }
        loadShow();
        resetAnalyticsScreen();
    }

    /**
     * Update the view
     */
    private void refreshView() {
        View v = getView();
        // Returns early when there is no view yet; onViewCreated calls this again, so shows set
        // earlier are still drawn.
        if(v == null || !isAdded())
            return;

        if(!haveShow())
            return;

        TextView titleText = v.findViewById(R.id.show_dialog_title);
        titleText.setText(getTitle());

        PodcastManager manager = PodcastManager.getInstance(getActivity());

        Button refreshButton = v.findViewById(R.id.show_options_refresh);
        ImageView favButton = v.findViewById(R.id.show_options_favorite);
        ImageButton infoButton = v.findViewById(R.id.show_options_info);
        Button unsubButton = v.findViewById(R.id.show_options_unsubscribe);

        // Favorite
        boolean favoriteState = _show.hasFlag(PodcastFlags.FAVORITE);
        favButton.setImageResource(favoriteState ? R.drawable.ic_favorite_active_24dp : R.drawable.ic_favorite_night_24dp);

        ColorStateList favTint = ColorStateList.valueOf(favoriteState
                ? ThemeUtils.getColor(getContext(), R.color.colorFavorite)
                : ThemeUtils.getColorAccent(getContext()));

        ImageViewCompat.setImageTintList(favButton, favTint);
        ImageViewCompat.setImageTintMode(favButton, PorterDuff.Mode.SRC_ATOP);

        // Disable certain buttons depending on the type of show we're working with
        boolean group = _show.group();
        // The show whose uid is "external" and custom shows lose favorite, info and category, and
        // take the delete label instead of unsubscribe.
        boolean external = _show.uid.equals("external");
        boolean excludeButtons = _show.custom || external;

        setViewEnabled(favButton, !group && !excludeButtons);
        setViewEnabled(infoButton, !group && !excludeButtons);

        unsubButton.setText(excludeButtons ? R.string.show_options_delete_group : R.string.unsubscribe_from_show);
        // Examples: a custom show that is not a group gets the delete label and stays enabled. A
        // custom group is enabled, a regular group is disabled. The external show is always disabled.
        setViewEnabled(unsubButton, (!group || _show.custom) && !external);

        // Refresh stays disabled after one use in this dialog or while the manager already has
        // this show pending.
        boolean refreshed = _refreshedOnce || manager.isShowPending(_show);
        boolean refreshEnabled = !refreshed && !excludeButtons && !external;
        refreshButton.setText(group ? R.string.refresh_all_shows : R.string.refresh);

        setViewEnabled(refreshButton, refreshEnabled);

        // Delete all podcast files
        setViewEnabled(v.findViewById(R.id.show_options_delete_all_downloads), _show.totalDownloads > 0);

        // Mark all as listened
        setViewEnabled(v.findViewById(R.id.show_options_mark_all_listened), _show.totalNew > 0);

        // Set category
        setViewEnabled(v.findViewById(R.id.show_options_set_category), !group && !excludeButtons);

        // Login
        Button loginButton = v.findViewById(R.id.show_options_login);
        // The login button shows only when restrictedFlag() is nonzero and takes no layout space
        // otherwise.
        loginButton.setVisibility(_show.restrictedFlag() == 0 ? View.GONE : View.VISIBLE);

        // Handle the debug button
        ImageButton debugButton  = v.findViewById(R.id.show_options_debug);
        // The debug button is kept INVISIBLE rather than GONE when the setting is off, so it still
        // holds its space in the layout.
        if(PodcastSettings.sharedInstance(getActivity()).getBool("service_debug_show_urls") && _show != null) {
            debugButton.setVisibility(View.VISIBLE);
            setViewEnabled(debugButton, true);
        } else {
            debugButton.setVisibility(View.INVISIBLE);
            setViewEnabled(debugButton, false);
        }
    }

    /**
     * Forward a screen report to analytics
     */
    private void resetAnalyticsScreen() {
        // Only a valid show adds its title; e.g. a valid show titled "News" reports "Show Options
        // - News", while a group that is not valid reports just "Show Options".
        String screenName = "Show Options";

        PodcastShow show = _show;
        boolean haveShow = show != null && show.valid();
        if(haveShow) {
            screenName += " - " + _show.title;
        }

        FirebaseManager.setCurrentScreen(screenName, getClass().getSimpleName());
    }

    /**
     * Enable/disable a view and dim it while disabled
     *
     * @param v       View to change
     * @param enabled New enabled state
     */
    private void setViewEnabled(View v, boolean enabled) {
        if(v == null)
            return;
        // Disabled views are drawn at half opacity so the state is visible, not only the click
        // behavior.
        float alpha = enabled ? 1.0f : 0.5f;

        v.setEnabled(enabled);
        v.setAlpha(alpha);
    }

    @Override
    public void onClick(View view) {
        Activity context = getActivity();
        if(context == null)
            return;

        int id = view.getId();
        PodcastManager manager = PodcastManager.getInstance(context);

        // Debug, share, next, previous and close are checked before haveShow; any other id with no
        // show falls to the final branch and is logged as unknown.
        if(id == R.id.show_options_debug) {
            String title = null;
            String message = null;

            if(haveShow()) {
                title = getString(R.string.debug);
                message = _show.sourceUrl;
            }

            // The dialog appears only when a show exists; its positive button opens the show's
            // source URL.
            if(title != null && message != null) {
                String finalMessage = message;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.open, (dialog, which) -> Utils.openURL(context, finalMessage))
                        .setNegativeButton(R.string.no, null);

                Dialog d = dialogBuilder.create();
                d.show();

                FirebaseManager.logButtonEvent("show_options", "debug", _show.title);
            }
        } else if(id == R.id.show_options_share) {
            if(haveShow()) {
                ShareUtils.shareShow(getActivity(), _show, null);
                FirebaseManager.logButtonEvent("show_options", "share", _show.title);
            }
        } else if(id == R.id.show_options_right) {
            next();
            FirebaseManager.logButtonEvent("show_options", "next");
        } else if(id == R.id.show_options_left) {
            prev();
            FirebaseManager.logButtonEvent("show_options", "previous");
        } else if(id == R.id.show_options_close) {
            dismiss();
            FirebaseManager.logButtonEvent("show_options", "close");
        } else if(haveShow()) {
            if(id == R.id.show_options_refresh) {
                _refreshedOnce = true;
                // A group refreshes every show and redraws at once. A single show is fetched, and
                // the view updates when onPodcastUpdate sees its uid.
                if(_show.group()) {
                    manager.refreshAllShows();
                    refreshView();
                } else {
                    manager.fetchShow(_show, true);
                }
                FirebaseManager.logButtonEvent("show_options", "refresh", _show.title);
            } else if(id == R.id.show_options_set_category) {
                // An empty category is shown as the localized "none" text, and the same value
                // serves as hint and default.
                String category = _show.category.isEmpty() ? getString(R.string.none) : _show.category;

                InputDialog.Builder inputBuilder = new InputDialog.Builder(getActivity());
                inputBuilder.setTitle(R.string.edit_category);
                inputBuilder.setMessage(R.string.edit_category_description);
                inputBuilder.setHintText(category);
                inputBuilder.setDefaultText(category);
                inputBuilder.setSingleLine(true);
                inputBuilder.setOkButton(R.string.ok);
                inputBuilder.setInputCallback(text -> {
                    // Only a non-empty value that differs from the shown text is saved. Saving
                    // adds METALOCK, and listeners are told only if the database write succeeds.
                    if(!category.equals(text) && !text.isEmpty()) {
                        _show.category = text;
                        _show.addFlag(PodcastFlags.METALOCK);
                        if(manager.getDatabase().putShow(_show)) {
                            manager.notifyEpisodeForceRefresh(_show, null);
                        }
                    }
                });
                inputBuilder.create().show();

                FirebaseManager.logButtonEvent("show_options", "edit_category", _show.title);
            } else if(id == R.id.show_options_mark_all_listened) {
                manager.applyToEpisodes(manager.queryEpisodes(_show.uid, 0L, 0L, 0L), true);
                FirebaseManager.logButtonEvent("show_options", "mark_all_listened", _show.title);
            } else if(id == R.id.show_options_delete_all_downloads) {
                // The show whose uid is "external" holds no subscription, so the dialog closes
                // once its downloads are deleted.
                manager.deleteShowEpisodes(_show);

                // If it's the external one, close it once cleaned
                if(_show.uid.equals("external")) {
                    dismiss();
                }

                FirebaseManager.logButtonEvent("show_options", "delete_all_downloads", _show.title);
            } else if(id == R.id.show_options_unsubscribe) {
                // A custom show is removed by deleting its filter entry keyed by title; any other
                // show is unsubscribed through the manager. Both paths then close the dialog.
                if(_show.custom) {
                    FilterSettings.sharedInstance(PodcastApp.getAppContext()).remove(_show.title);
                    manager.notifyEpisodeForceRefresh(_show, null);
                    FirebaseManager.logButtonEvent("show_options", "delete_group", _show.title);
                } else {
                    manager.removeShow(_show);
                    FirebaseManager.logButtonEvent("show_options", "unsubscribe", _show.title);
                }
                dismiss();
            } else if(id == R.id.show_options_favorite) {
                // The flag is toggled through the manager, and the view is redrawn right away to
                // swap the heart icon and tint.
                if(_show.hasFlag(PodcastFlags.FAVORITE)) {
                    manager.setShowFavorite(_show, false);
                    FirebaseManager.logButtonEvent("show_options", "unfavorite", _show.title);
                } else {
                    manager.setShowFavorite(_show, true);
                    FirebaseManager.logButtonEvent("show_options", "favorite", _show.title);
                }
                refreshView();
            } else if(id == R.id.show_options_settings) {
                // Groups, custom shows and the external show open the general subscriptions
                // screen; any other show opens its own settings screen by uid.
                if(_show.group() || _show.custom || _show.uid.equals("external")) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("settings_screen", "settings_subs");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("settings_screen", "settings_show");
                    intent.putExtra("show", _show.uid);
                    startActivity(intent);
                }
                FirebaseManager.logButtonEvent("show_options", "settings", _show.title);
            } else if(id == R.id.show_options_info)  {
                Bundle args = new Bundle();
                args.putString("name", _show.getDisplayTitle());
                args.putString("showUid", _show.uid);
                // The navigation runs on the activity's main nav host, and the dialog closes so
                // the info page is visible.
                NavHelper.navigateTo(NavHelper.findNavController(getActivity(), R.id.nav_host_fragment), R.id.action_show_info, args, null);
                dismiss();
                FirebaseManager.logButtonEvent("show_options", "info", _show.title);
            } else if(id == R.id.show_options_login) {
                Intent intent = new Intent(getActivity(), EmailLoginActivity.class);
                intent.putExtra("url", _show.sourceUrl);
                intent.putExtra("show", _show.uid);
                intent.putExtra("request_code", EmailLoginActivity.REQUEST_CODE_FEED);
                // The feed URL and show uid go to the login screen, and the dialog closes right
                // after launching it.
                startActivityForResult(intent, EmailLoginActivity.REQUEST_CODE_FEED);
                dismiss();
                FirebaseManager.logButtonEvent("show_options", "edit_login", _show.title);
            }
        } else {
            Log.w(TAG, "Unknown view with id clicked: " + id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme follows night mode, matching the background chosen in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, ThemeUtils.isNightModeEnabled(getActivity()) ? R.style.CustomDialog : R.style.CustomDialogLight);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_show_dialog, container, false);

        // Adjust background based on theme
        v.setBackgroundResource(ThemeUtils.isNightModeEnabled(getActivity()) ? R.drawable.dialog_page_bkg_dark : R.drawable.dialog_page_bkg_light);

        // Apply click listeners for buttons in the popup
        ImageButton shareButton = v.findViewById(R.id.show_options_share);
        // ImageButton is not a Button subclass, so the image buttons get listeners one by one; the
        // loops below reach only Button children.
        shareButton.setOnClickListener(this);

        ImageButton debugButton = v.findViewById(R.id.show_options_debug);
        debugButton.setOnClickListener(this);

        ImageButton settingsButton = v.findViewById(R.id.show_options_settings);
        settingsButton.setOnClickListener(this);

        ImageView favoriteButton = v.findViewById(R.id.show_options_favorite);
        favoriteButton.setOnClickListener(this);

        ImageButton infoButton = v.findViewById(R.id.show_options_info);
        infoButton.setOnClickListener(this);

        ImageButton nextButton = v.findViewById(R.id.show_options_right);
        nextButton.setOnClickListener(this);

        ImageButton prevButton = v.findViewById(R.id.show_options_left);
        prevButton.setOnClickListener(this);

        Button closeButton = v.findViewById(R.id.show_options_close);
        closeButton.setOnClickListener(this);

        // Navigation stuff - Apply listeners to all children
        ViewGroup topBar = v.findViewById(R.id.show_options_top_bar);
        // The extra row is inflated into the top bar before its direct Button children get this
        // listener.
        inflater.inflate(R.layout.layout_show_dialog_inflate, topBar, true);
        for(int i = 0; i < topBar.getChildCount(); i++) {
            View child = topBar.getChildAt(i);
            if(child instanceof Button) {
                child.setOnClickListener(this);
            }
        }

        // The admin group sits inside the inflated top bar, so its Button children need their own
        // pass; onViewCreated may hide this group.
        ViewGroup middleContent = topBar.findViewById(R.id.show_options_admin_buttons);
        for(int i = 0; i < middleContent.getChildCount(); i++) {
            View child = middleContent.getChildAt(i);
            if(child instanceof Button) {
                child.setOnClickListener(this);
            }
        }

        return v;
    }

    @Override
    public void onPodcastUpdate(Map<String, Object> data) {
        // Updates for other shows, or maps with no show, are ignored.
        PodcastShow show = PodcastManager.getShowFromMap(data);
        if(show != null) {
            if(haveShow() && _show.uid.equals(show.uid)) {
                refreshView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetAnalyticsScreen();
    }

    @Override
    public void onStart() {
        super.onStart();

        PodcastManager manager = PodcastManager.getInstance(getActivity());
        // Registration is paired with removal in onStop, so updates arrive only while the dialog
        // is started.
        manager.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        PodcastManager manager = PodcastManager.getInstance(getActivity());
        manager.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Hide admin only buttons
        LoginManager manager = LoginManager.sharedInstance(getActivity());
        // The admin buttons take no layout space unless the logged-in user is an admin.
        if(!manager.isAdmin()) {
            ViewGroup adminButtons = v.findViewById(R.id.show_options_admin_buttons);
            adminButtons.setVisibility(View.GONE);
        }

        // Make sure things are fresh
        refreshView();
    }

    /**
     * Set the current show and list of shows in the multi-pane display.
     *
     * @param show  Current show to display
     * @param peers Additional shows to display in carousel
     */
    public void setShows(PodcastShow show, List<PodcastShow> peers) {
        _show = show;

        // A null peers list keeps the existing list and only changes the current show.
        if(peers != null) {
            _shows.clear();
            _shows.addAll(peers);
        }

        // The index is looked up in the list for next and prev, and the view is redrawn if it
        // already exists.
        _showIndex = findIndex(_show);
        refreshView();
    }
}
