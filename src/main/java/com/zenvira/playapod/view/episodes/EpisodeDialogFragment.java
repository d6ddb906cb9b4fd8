/*
 * A dialog of options for one episode out of a list passed to setEpisodes, with next and prev
 * stepping through that list and wrapping at both ends. Each button reaches onClick, which calls
 * PodcastManager to change the episode, logs a Firebase button event and then usually calls
 * refreshView to redraw labels and enabled states from the current _episode. Between onStart and
 * onStop the dialog listens to podcast and transfer updates and redraws only when they concern the
 * shown episode or its show. setEpisodes may run before the view exists: refreshView then returns
 * early, and onViewCreated draws once the view is ready.
 */
package com.zenvira.playapod.view.episodes;

import android.app.Activity;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ShareUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every button it wires up, and as a podcast and transfer listener,
 * so all three kinds of event end in the same refreshView call.
 */
public class EpisodeDialogFragment extends DialogFragment implements View.OnClickListener, PodcastManager.PodcastUpdateListener, TransfersManager.TransferListener {

    public static final String TAG = "EpisodeDialogFragment";

    /**
     * Holds its own list, filled from the one given to setEpisodes, so later changes to the
     * caller's list do not move the dialog's entries.
     */
    private final List<PodcastEpisode> _episodes = new ArrayList<>();
    /**
     * Can be out of range right after setEpisodes; loadEpisode clamps it before use.
     */
    private int _epIndex = 0;

    /**
     * Looked up from the episode's showUid and may be null, so uses go through haveShow or a null
     * check.
     */
    private PodcastShow _show;
    private PodcastEpisode _episode;

    /**
     * Gives an empty title when there is no valid episode, and passes an empty fallback to
     * getDisplayTitle.
     */
    private CharSequence getTitle() {
        CharSequence title = "";
        if (haveEpisode()) {
            title = _episode.getDisplayTitle("");
        }
        return title;
    }

    private boolean haveEpisode() {
        return _episode != null && _episode.valid();
    }

    private boolean haveShow() {
        return _show != null && _show.valid();
    }

    /**
     * Matches by the task's tag, so tasks tagged with anything other than a PodcastEpisode, and
     * null tasks, never count; the comparison uses PodcastEpisode.equals against the shown
     * episode.
     */
    private boolean isTaskForEpisode(TransfersManager.TransferTask task) {
        if (task == null || !haveEpisode()) {
            return false;
        }
        Object tag = task.getTag();
        if (tag != null && tag instanceof PodcastEpisode) {
            PodcastEpisode episode = (PodcastEpisode) tag;
            return episode.equals(_episode);
        }
        return false;
    }

    /**
     * Does nothing without episodes. The index is clamped into range, so 7 with 5 episodes becomes
     * 4, and -2 becomes 0. The show may come back null; later checks go through haveShow or a null
     * test.
     */
    private void loadEpisode() {
        if (_episodes.isEmpty()) {
            return;
        }
        if (_epIndex < 0) {
            _epIndex = 0;
        } else if (_epIndex >= _episodes.size()) {
            _epIndex = _episodes.size() - 1;
        }
        _episode = _episodes.get(_epIndex);
        _show = PodcastManager.getInstance(getActivity()).getShow(_episode.showUid);
        refreshView();
    }

    /**
     * Wraps to the start: with 5 episodes, index 4 becomes 0. The analytics screen is reset
     * afterwards so its name carries the new episode's title.
     */
    private void next() {
        _epIndex++;
        if (_epIndex >= _episodes.size()) {
            _epIndex = 0;
        }
        loadEpisode();
        resetAnalyticsScreen();
    }

    /**
     * Wraps to the end: with 5 episodes, index 0 becomes 4. With an empty list the index becomes
     * -1, but loadEpisode returns early, so nothing is shown or changed.
     */
    private void prev() {
        _epIndex--;
        if (_epIndex < 0) {
            _epIndex = _episodes.size() - 1;
        }
        loadEpisode();
        resetAnalyticsScreen();
    }

    /**
     * Returns without drawing before the view exists or while the fragment is not added. Every
     * state-changing click and every matching listener callback comes back here to redraw.
     */
    private void refreshView() {
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        if (isAdded() && haveEpisode()) {
            ((TextView) fragmentView.findViewById(R.id.text_view_title)).setText(getTitle());
            ImageView favorite = fragmentView.findViewById(R.id.btn_episode_favorite);
            ImageButton info = fragmentView.findViewById(R.id.btn_episode_info);
            Button markPlayed = fragmentView.findViewById(R.id.btn_played);
            Button download = fragmentView.findViewById(R.id.btn_download);
            Button queue = fragmentView.findViewById(R.id.btn_queue);
            Button clearProgress = fragmentView.findViewById(R.id.btn_reset_progress);

            PodcastManager manager = PodcastManager.getInstance(getActivity());

            if (haveEpisode()) {
                // The showUid "external" marks an episode with no subscribed show; such an episode
                // gets no info button and cannot start a new download.
                boolean isExternal = _episode.showUid.equals("external");
                boolean isFavorite = _episode.hasFlag(PodcastFlags.FAVORITE);
                favorite.setImageResource(isFavorite ? R.drawable.ic_like_button_checked : R.drawable.ic_like_button);
                setViewEnabled(favorite, true);
                // Favourites are tinted with the color_accent resource, other episodes with the
                // theme's accent colour.
                ImageViewCompat.setImageTintList(favorite, ColorStateList.valueOf(isFavorite ? ThemeUtils.getColor(getContext(), R.color.color_accent) : ThemeUtils.getColorAccent(getContext())));
                ImageViewCompat.setImageTintMode(favorite, PorterDuff.Mode.SRC_ATOP);
                markPlayed.setText(_episode.hasFlag(PodcastFlags.LISTENED) ? R.string.mark_as_new : R.string.mark_as_listened);
                setViewEnabled(markPlayed, true);
                queue.setText(manager.isInPlaylist(_episode) ? R.string.remove_from_queue : R.string.add_to_queue);
                // Clearing progress is only offered when the episode has recorded progress
                // history.
                setViewEnabled(clearProgress, _episode.getProgressHistory().size() != 0);
                setViewEnabled(info, !isExternal);
                boolean isDownloaded = DownloadUtils.isDownloaded(getActivity(), _episode);
                boolean isDownloading = DownloadUtils.isDownloading(getActivity(), _episode);
                // The tag tells onClick which download action the button offers
                if (isDownloaded) {
                    download.setText(R.string.delete_download);
                    download.setTag(0);
                } else if (isDownloading) {
                    download.setText(R.string.txt_cancel_download);
                    download.setTag(1);
                } else {
                    download.setText(R.string.txt_download);
                    download.setTag(2);
                }
                // A finished or running download can always be deleted or cancelled, but a new
                // download also needs a non-external episode with a non-empty mediaUrl; for
                // example, an external episode that is not downloaded gets a disabled button.
                setViewEnabled(download, isDownloaded || isDownloading || (!isExternal && _episode.mediaUrl.length() > 0));
            }

            ImageButton btnDebug = fragmentView.findViewById(R.id.dialog_debug);
            // The raw-URL debug button appears only when the service_debug_show_urls setting is
            // on; INVISIBLE keeps its space in the layout so the other buttons do not shift.
            boolean rawUrl = PodcastSettings.sharedInstance(getActivity()).getBool("service_debug_show_urls");
            if (rawUrl && haveEpisode()) {
                btnDebug.setVisibility(View.VISIBLE);
                setViewEnabled(btnDebug, true);
            } else {
                btnDebug.setVisibility(View.INVISIBLE);
                setViewEnabled(btnDebug, false);
            }
        }
    }

    /**
     * Gives a name such as "Episode Options - " followed by the title, or just "Episode Options"
     * with no valid episode; it runs on resume and after each step with next or prev.
     */
    private void resetAnalyticsScreen() {
        String screenName = "Episode Options";
        if (_episode != null && _episode.valid()) {
            screenName += " - " + _episode.title;
        }
        FirebaseManager.setCurrentScreen(screenName, getClass().getSimpleName());
    }

    /**
     * Disabled views are drawn at half opacity as well as being made unclickable.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Ignores clicks once detached from an activity. Share, next, prev, close and debug are
     * handled first; every other id acts on the episode, so without a valid one it only logs a
     * warning.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int ID = v.getId();
        PodcastManager manager = PodcastManager.getInstance(activity);
        if (ID == R.id.dialog_debug) {
            String title = null;
            String url = null;
            if (haveEpisode()) {
                title = getString(R.string.fetched_media_url);
                url = _episode.mediaUrl;
            }
            if (title != null && url != null) {
                // The lambda needs an effectively final variable, and url is assigned twice, so it
                // is copied here.
                final String fUrl = url;
                new AlertDialog.Builder(activity).setTitle(title).setMessage(url).setPositiveButton(R.string.menu_open, (dialog, which) -> Utils.openURL(activity, fUrl)).setNegativeButton(R.string.action_close, null).create().show();
                FirebaseManager.logButtonEvent("episode_options", "debug", _episode.title);
            }
        } else if (ID == R.id.btn_episode_share) {
            if (haveEpisode()) {
                // _show may be null here, for example for an episode whose show could not be
                // found.
                ShareUtils.shareShow(getActivity(), _show, _episode);
                FirebaseManager.logButtonEvent("episode_options", "share", _episode.title);
            }
        } else if (ID == R.id.btn_next) {
            next();
            FirebaseManager.logButtonEvent("episode_options", "next");
        } else if (ID == R.id.btn_prev) {
            prev();
            FirebaseManager.logButtonEvent("episode_options", "previous");
        } else if (ID == R.id.btn_close) {
            dismiss();
            FirebaseManager.logButtonEvent("episode_options", "close");
        } else {
            if (!haveEpisode()) {
                Log.w(TAG, "Unknown view with id clicked: " + ID);
                return;
            }
            if (ID == R.id.btn_played) {
                if (_episode.hasFlag(PodcastFlags.LISTENED)) {
                    manager.applyToEpisode(_episode, false);
                    FirebaseManager.logButtonEvent("episode_options", "mark_new", _episode.title);
                } else {
                    manager.applyToEpisode(_episode, true);
                    FirebaseManager.logButtonEvent("episode_options", "mark_listened", _episode.title);
                }
                refreshView();
            } else if (ID == R.id.btn_reset_progress) {
                manager.clearProgress(_episode);
                refreshView();
                FirebaseManager.logButtonEvent("episode_options", "clear_progress", _episode.title);
            } else if (ID == R.id.btn_download) {
                // The tag was set by refreshView: 0 means delete the download, 1 means cancel a
                // running one, and 2 means start one.
                int action = (Integer) v.getTag();
                if (action == 0 || action == 1) {
                    if (action == 0) {
                        FirebaseManager.logButtonEvent("episode_options", "delete_download", _episode.title);
                    } else if (action == 1) {
                        FirebaseManager.logButtonEvent("episode_options", "cancel_download", _episode.title);
                    }
                    // Deleting and cancelling both go through deleteEpisode; only the logged event
                    // name differs.
                    boolean deleted = manager.deleteEpisode(_episode);
                    // A deleted external episode closes the dialog; either way the click ends
                    // here.
                    if (deleted && _episode.showUid.equals("external")) {
                        dismiss();
                        return;
                    }
                    return;
                }
                if (action == 2 || action == 3) {
                    manager.downloadEpisode(_episode);
                    FirebaseManager.logButtonEvent("episode_options", "download", _episode.title);
                }
            } else if (ID == R.id.btn_queue) {
                boolean inPlaylist = manager.isInPlaylist(_episode);
                if (inPlaylist) {
                    manager.removeFromPlaylist(_episode);
                    FirebaseManager.logButtonEvent("episode_options", "remove_playlist", _episode.title);
                } else {
                    manager.addToPlaylist(_episode);
                    FirebaseManager.logButtonEvent("episode_options", "add_playlist", _episode.title);
                }
                refreshView();
            } else if (ID == R.id.btn_episode_favorite) {
                boolean isFavorite = _episode.hasFlag(PodcastFlags.FAVORITE);
                if (isFavorite) {
                    manager.setEpisodeFavorite(_episode, false);
                    FirebaseManager.logButtonEvent("episode_options", "unfavorite", _episode.title);
                } else {
                    manager.setEpisodeFavorite(_episode, true);
                    FirebaseManager.logButtonEvent("episode_options", "favorite", _episode.title);
                }
                refreshView();
            } else if (ID == R.id.btn_settings) {
                // Opens the settings for this episode's show when it is known and not external,
                // and the subscription settings otherwise.
                if (_show != null && !_episode.showUid.equals("external")) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("settings_screen", "settings_show");
                    intent.putExtra("show", _show.uid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("settings_screen", "settings_subs");
                    startActivity(intent);
                }
                FirebaseManager.logButtonEvent("episode_options", "settings", _episode.title);
            } else if (ID == R.id.btn_episode_info) {
                Bundle bundle = new Bundle();
                // The display title falls back to the show's title, or an empty string with no
                // show; the dialog closes after navigating to the info screen.
                bundle.putString("name", _episode.getDisplayTitle(_show != null ? _show.title : ""));
                bundle.putString("episodeUid", _episode.uid);
                bundle.putString("showUid", _episode.showUid);
                NavHelper.navigateTo(NavHelper.findNavController(getActivity(), R.id.nav_host_fragment), R.id.episodeInfo, bundle, null);
                dismiss();
                FirebaseManager.logButtonEvent("episode_options", "info", _episode.title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, with the theme chosen by night mode to match the background picked in
        // onCreateView.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = ThemeUtils.isNightModeEnabled(getActivity()) ? R.style.EpisodeMenu : R.style.EpisodeMenu_Light;
        setStyle(style, theme);
    }

    /**
     * Wires this fragment as click listener on the fixed buttons, then inflates the toolbar
     * buttons into the button bar and gives every child of the bar the same listener, so their ids
     * reach the episode branch of onClick.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.episode_dialog, container, false);

        rootView.setBackgroundResource(ThemeUtils.isNightModeEnabled(getActivity()) ? R.drawable.dialog_surface : R.drawable.dialog_surface_light);

        ImageButton share = rootView.findViewById(R.id.btn_episode_share);
        share.setOnClickListener(this);
        ImageButton debug = rootView.findViewById(R.id.dialog_debug);
        debug.setOnClickListener(this);
        ImageButton setting = rootView.findViewById(R.id.btn_settings);
        setting.setOnClickListener(this);
        ImageView favorite = rootView.findViewById(R.id.btn_episode_favorite);
        favorite.setOnClickListener(this);
        ImageButton info = rootView.findViewById(R.id.btn_episode_info);
        info.setOnClickListener(this);

        ImageButton next = rootView.findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        ImageButton prev = rootView.findViewById(R.id.btn_prev);
        prev.setOnClickListener(this);
        Button close = rootView.findViewById(R.id.btn_close);
        close.setOnClickListener(this);

        ViewGroup buttonLayout = rootView.findViewById(R.id.dialog_button_bar);
        inflater.inflate(R.layout.episode_toolbar_buttons, buttonLayout, true);
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            buttonLayout.getChildAt(i).setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onPodcastUpdate(Map<String, Object> params) {
        PodcastShow show = PodcastManager.getShowFromMap(params);
        List<PodcastEpisode> episodes = PodcastManager.getEpisodesFromMap(params);
        if (show == null && episodes == null) {
            return;
        }
        if (haveEpisode() && episodes != null && episodes.contains(_episode)) {
            refreshView();
        } else if (haveShow() && show != null) {
            if (_show.uid.equals(show.uid)) {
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
        PodcastManager.getInstance(getActivity()).addListener(this);
        TransfersManager.sharedInstance(getActivity()).addTransferListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PodcastManager.getInstance(getActivity()).removeListener(this);
        TransfersManager.sharedInstance(getActivity()).removeTransferListener(this);
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {
        if (isTaskForEpisode(task)) {
            refreshView();
        }
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        if (isTaskForEpisode(task)) {
            refreshView();
        }
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float percent) {
        if (isTaskForEpisode(task)) {
            refreshView();
        }
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {
        if (isTaskForEpisode(task)) {
            refreshView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView();
    }

    /**
     * A null list is ignored and the current list and index are kept. Otherwise the list is
     * replaced and the index clamped by loadEpisode: setEpisodes(2, three episodes) shows the
     * third, and setEpisodes(9, three episodes) also shows the third.
     */
    public void setEpisodes(int index, List<PodcastEpisode> episodes) {
        if (episodes != null) {
            _episodes.clear();
            _episodes.addAll(episodes);
            _epIndex = index;
            loadEpisode();
        }
    }
}
