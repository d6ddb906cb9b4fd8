/*
 * Binds podcast episodes to list rows and keeps the visible rows in step with playback and
 * download state. setEpisodeList or clearItems replace the data and trigger a full rebind.
 * onViewAttachedToWindow and onViewDetachedFromWindow keep a list of on-screen holders, which
 * refreshViewsWithEpisode and updateNowPlayingRow walk to update single rows in place. Each bind
 * looks up the episode, using the manager's now-playing episode object when the uid matches, then
 * sets the description, artwork, progress bar, status icon and edit controls. The status icon
 * spins while its episode is the one playing or while it is downloading.
 */
package com.zenvira.playapod.view.episodes;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.view.adapter.BaseRecyclerAdapter;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.DownloadUtils;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.ProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of episodes
 */
public class EpisodeListAdapter extends BaseRecyclerAdapter {

    public static final String TAG = "EpisodeListAdapter";

    private Context _context;

    private PodcastManager _podcastManager;
    private List<PodcastEpisode> _episodeList;

    private boolean _displayShowTitle;
    private boolean _isPlayList;
    /**
     * Holders currently attached to the window, added and removed by the attach and detach
     * callbacks; the partial refresh methods visit only these.
     */
    private ArrayList<BaseViewHolder> _activeViewList;

    /**
     * Accent-colored SRC_ATOP filter built once and reused on every bind to tint the status icon
     * and drag handle.
     */
    private ColorFilter _iconFilter;

    public EpisodeListAdapter(Context context) {
        super(context);

        _context = context;

        _podcastManager = PodcastManager.getInstance(context);
        _episodeList = new ArrayList<>();
        _activeViewList = new ArrayList<>();

        int iconColor = ThemeUtils.getColorAccent(_context);
        _iconFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns the list item, except that when its uid matches the playing episode the manager's
     * own episode object is returned, so the row reflects the playback state held there.
     */
    private PodcastEpisode getEpisode(int index) {
        PodcastEpisode episode = getItem(index);
        if (isActiveEpisode(episode)) {
            episode = _podcastManager.getPlay().episode;
        }
        return episode;
    }

    private PodcastShow getShowForEpisode(PodcastEpisode episode) {
        if (episode == null) {
            return null;
        }
        return PodcastManager.getInstance(_context).getShow(episode.showUid);
    }

    /**
     * Compares uids ignoring case, and returns false whenever nothing is playing, so getPlay() is
     * read only when an episode is present.
     */
    private boolean isActiveEpisode(PodcastEpisode episode) {
        if (!_podcastManager.hasPlayingEpisode()) {
            return false;
        }
        return _podcastManager.getPlay().episode.uid.equalsIgnoreCase(episode.uid);
    }

    private boolean isInPlaylist(PodcastEpisode episode) {
        return _podcastManager.isInPlaylist(episode);
    }

    /**
     * The hasPlayingEpisode check comes first, so getPlayer() is consulted only when an episode is
     * loaded.
     */
    private boolean isPlaying() {
        if (!_podcastManager.hasPlayingEpisode()) {
            return false;
        }
        return _podcastManager.getPlayer().isPlaying();
    }

    /**
     * Starts only an animation already attached to the view that has not begun yet; a missing or
     * already started animation is left alone.
     */
    private void restartRotationAnim(@Nullable View view) {
        if (view != null) {
            Animation anim = view.getAnimation();
            if (anim != null && !anim.hasStarted()) {
                anim.startNow();
            }
        }
    }

    /**
     * Attaches a new rotation the first time. Otherwise it only restarts the animation
     * already on the view.
     */
    private void startRotationAnim(@Nullable View view) {
        if (view == null) {
            return;
        }
        if (view.getAnimation() == null) {
            view.startAnimation(AnimationUtils.loadAnimation(_context, R.anim.continuous_rotate));
        }
        else {
            restartRotationAnim(view);
        }
    }

    private void stopRotationAnim(@Nullable View view) {
        if (view == null) {
            return;
        }
        Animation anim = view.getAnimation();
        if (anim != null) {
            // Cancelling and then detaching the animation means the next startRotationAnim finds
            // none and loads a fresh rotation.
            anim.cancel();
            view.clearAnimation();
        }
    }

    /**
     * Picks one icon by priority: active episode (spinning while playing), then error, then queued
     * in the playlist (checked only when the list is not in playlist mode), then downloaded, then
     * marked for fetch (spinning while a download runs), else no image. Every non-spinning branch
     * stops the rotation, because a recycled holder may still carry one from an earlier row.
     */
    private void updateStatusIcon(ListBaseViewHolder vh, PodcastEpisode episode) {
        if (isActiveEpisode(episode)) {
            vh.statusIcon.setImageResource(R.drawable.ic_play_circle_filled_28dp);
            if (isPlaying()) {
                startRotationAnim(vh.statusIcon);
            }
            else {
                stopRotationAnim(vh.statusIcon);
            }
        }
        else if (episode.hasFlag(PodcastFlags.ERROR))  {
            stopRotationAnim(vh.statusIcon);
            vh.statusIcon.setImageResource(R.drawable.ic_error_14dp);
        }
        else if (!_isPlayList && isInPlaylist(episode)) {
            stopRotationAnim(vh.statusIcon);
            vh.statusIcon.setImageResource(R.drawable.ic_queue_play_14dp);
        }
        else if (episode.hasFlag(PodcastFlags.DOWNLOADED)) {
            stopRotationAnim(vh.statusIcon);
            vh.statusIcon.setImageResource(R.drawable.ic_played_14dp);
        }
        else if (episode.hasFlag(PodcastFlags.FETCH)) {
            vh.statusIcon.setImageResource(R.drawable.ic_cloud_download_drawable);
            if (DownloadUtils.isDownloading(_context, episode)) {
                startRotationAnim(vh.statusIcon);
            }
            else {
                stopRotationAnim(vh.statusIcon);
            }
        }
        else {
            stopRotationAnim(vh.statusIcon);
            // Resource id 0 clears the image.
            vh.statusIcon.setImageResource(0);
        }
    }

    /**
     * Full bind of one row, used both by onBindViewHolder and by updateNowPlayingRow to redraw the
     * playing row.
     */
    private void updateView(BaseViewHolder holder_, int index) {
        PodcastEpisode episode = getEpisode(index);
        PodcastShow show = getShowForEpisode(episode);

        JsonSettings settings = PodcastSettings.sharedInstance(_context);

        // Update view
        final ListBaseViewHolder vh = (ListBaseViewHolder) holder_;
        // The bound episode is kept on the holder so the partial refresh methods can match rows
        // without going back to the list.
        vh.tag = episode;

        int maxLen = -1;
        // The per-show episode_detail index sets the description length as 100 times a power of
        // two: 1 gives 100, 2 gives 200, 3 gives 400; 0 or below leaves -1.
        int setting = settings.getIndex(episode.showUid, "episode_detail");
        if (setting > 0) {
            maxLen = (int) Math.pow(2.0, setting-1) * 100;
        }

        // Cap the description length in playlist mode
        if (_isPlayList && maxLen > 100) {
            // A length of -1 never enters this branch, so it stays -1 in playlist mode too.
            maxLen = 100;
        }

        SpannableString description = _podcastManager.buildEpisodeText(episode, 16, maxLen, _displayShowTitle, !_isPlayList, true, true, true);
        vh.descriptionLabel.setText(description);

        ImageUtils.loadImageUrl(ImageUtils.preferredImageUrl(_context, show, episode), vh.showIcon);;

        // Rows are display only, so the progress bar ignores touches here.
        vh.progressView.setUserInteractionEnabled(false);
        vh.statusIcon.setColorFilter(_iconFilter);

        updateStatusIcon(vh, episode);

        // show progress
        _podcastManager.updateProgressView(vh.progressView, episode, false);

        // Both branches run on every bind because holders are recycled: a row bound while editing
        // must lose its drag handle registration once editing ends.
        if (isEditing()) {
            vh.editGroup.setVisibility(View.VISIBLE);
            vh.dragHandle.setColorFilter(_iconFilter);
            registerEditDragHandle(vh, vh.editGroup);
        }
        else {
            vh.editGroup.setVisibility(View.GONE);
            unregisterDragHandle(vh, vh.editGroup);
        }
    }

    /**
     * Assigns a fresh list rather than calling clear, since setEpisodeList keeps the caller's list
     * itself and clear would empty it.
     */
    public void clearItems() {
        _episodeList = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _episodeList.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the uid hash; an out-of-range position falls back to the position
        // itself.
        PodcastEpisode episode = getItem(position);
        if (episode == null) {
            return position;
        }
        return episode.uid.hashCode();
    }

    /**
     * Updates only the status icon and progress of on-screen rows whose stored episode matches
     * both uid and show uid exactly, leaving text and artwork as they are; rows off screen pick up
     * the change when next bound.
     */
    public void refreshViewsWithEpisode(PodcastEpisode episode) {
        for (int i = 0; i < _activeViewList.size(); ++i) {
            ListBaseViewHolder vh = (ListBaseViewHolder)_activeViewList.get(i);
            if (episode.uid.equals(vh.tag.uid) && episode.showUid.equals(vh.tag.showUid)) {
                updateStatusIcon(vh, episode);
                _podcastManager.updateProgressView(vh.progressView, episode, false);
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy, and null becomes an empty list. The two
     * flags apply to every row and take effect in the full rebind that follows.
     */
    public void setEpisodeList(List<PodcastEpisode> episodeList, boolean displayShowTitle, boolean isPlayList) {
        _displayShowTitle = displayShowTitle;
        _isPlayList = isPlayList;
        _episodeList = episodeList;
        if (_episodeList == null) {
            _episodeList = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Fully rebinds each attached row holding the playing episode, so its status, rotation and
     * text follow play and pause.
     */
    public void updateNowPlayingRow() {
        if (_activeViewList == null || _activeViewList.size() == 0) {
            return;
        }

        for (int i = 0; i < _activeViewList.size(); ++i) {
            ListBaseViewHolder vh = (ListBaseViewHolder)_activeViewList.get(i);

            int index = vh.getAdapterPosition();
            if (!isActiveEpisode(vh.tag)) {
                continue;
            }

            // Holders whose adapter position is -1 or past the end of the list are skipped.
            if (index >= 0 && index < getItemCount()) {
                updateView(vh, index);
            }
        }
    }

    @Override
    public PodcastEpisode getItem(int index) {
        // Out-of-range positions yield null instead of throwing.
        if (index < 0 || index >= _episodeList.size()) {
            return null;
        }
        return _episodeList.get(index);
    }

    /**
     * Row holder that caches the row's views and keeps the bound episode in tag.
     */
    private class ListBaseViewHolder extends BaseViewHolder {
        PodcastEpisode tag;

        SimpleDraweeView showIcon;
        TextView descriptionLabel;

        ViewGroup progressGroup;
        ProgressView progressView;

        ImageView statusIcon;

        ViewGroup editGroup;
        ImageView dragHandle;

        ListBaseViewHolder(View itemView) {
            super(itemView);

            showIcon = itemView.findViewById(R.id.showIcon);
            descriptionLabel = itemView.findViewById(R.id.descriptionLabel);
            progressGroup = itemView.findViewById(R.id.progressGroup);
            progressView = itemView.findViewById(R.id.progressView);
            statusIcon = itemView.findViewById(R.id.statusIcon);

            editGroup = itemView.findViewById(R.id.editGroup);
            dragHandle = itemView.findViewById(R.id.dragHandle);
        }

        @Override
        public void onDragItemSelected() {
            // When the row is picked up for dragging, its root is painted with the theme's window
            // background color.
            int background = ThemeUtils.getColorAttribute(_context, android.R.attr.windowBackground);
            mRootView.setBackgroundColor(background);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewMode) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(R.layout.list_item_episode, parent, false);
        return new ListBaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder vh, int index) {
        // The base bind runs first, then the episode fields.
        super.onBindViewHolder(vh, index);
        updateView(vh, index);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder vh) {
         super.onViewAttachedToWindow(vh);
        // Tracking starts here so refreshes reach only visible rows; a rotation attached during
        // binding that has not started yet is kicked off.
        _activeViewList.add(vh);
        restartRotationAnim(((ListBaseViewHolder)vh).statusIcon);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder vh) {
        super.onViewDetachedFromWindow(vh);
        // Detached holders drop out of the refresh list.
        _activeViewList.remove(vh);
    }
}
