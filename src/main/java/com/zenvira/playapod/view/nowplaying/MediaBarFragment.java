/*
 * Shows a compact bar for the current episode with its title, its artwork and a play/pause toggle,
 * and tints the bar from the artwork's color. refreshView reads the current play from the
 * PodcastManager singleton and the playback state from the shared PodcastPlayer. It runs on start
 * and on playback or episode change broadcasts. The artwork loaded listener sets the background
 * for the bar and its parent once the image arrives, so the color follows the artwork and not
 * refreshView. Taps or fast upward flings on the bar open the full now playing screen through
 * showPlayerView, and viewHolder exists only between onCreateView and onDestroyView.
 */
package com.zenvira.playapod.view.nowplaying;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.GestureDetectorCompat;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.ArtworkView;
import com.zenvira.playapod.view.shared.PodcastFragment;

public class MediaBarFragment extends PodcastFragment {

    public static final String TAG = "MediaBarFragment";

    // Control
    private GestureDetectorCompat gestures;

    // Data
    private ViewHolder viewHolder;

    /**
     * Syncs the label, artwork and play/pause icon with the current play, or with no playing
     * episode clears the title, shows the play icon and resets the artwork. Does nothing while
     * viewHolder is null, that is before onCreateView or after onDestroyView.
     */
    private void refreshView() {

        if (null == viewHolder) {
            return;
        }

        PodcastManager podcastMgr = PodcastManager.getInstance(PodcastApp.getAppContext());
        PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());

        // Get the player information
        if (podcastMgr.hasPlayingEpisode()) {

            PodcastPlay play = podcastMgr.getPlay();

            // Construct our title label
            String showTitle = "";
            // A play without a show still gets a title, because the episode builds its display
            // title from an empty show title.
            if (null != play.show) {
                showTitle = play.show.title;
            }
            String title = play.episode.getDisplayTitle(showTitle);

            // Update our labels
            viewHolder.titleLabel.setText(title);

            // Load our artwork
            String imageUrl = ImageUtils.preferredImageUrl(getActivity(), play);
            // The background is not set here; it is set when the artwork view reports that the
            // image has loaded.
            viewHolder.artworkView.setImageUrl(imageUrl);

            if (player.isPlaying()) {
                viewHolder.playPauseButton.setImageResource(R.drawable.ic_baseline_pause_24);
            } else {
                viewHolder.playPauseButton.setImageResource(R.drawable.ic_baseline_play_arrow_24);
            }
        } else {
            viewHolder.titleLabel.setText("");
            viewHolder.playPauseButton.setImageResource(R.drawable.ic_baseline_play_arrow_24);
            viewHolder.artworkView.reset();
        }

    }

    /**
     * A color of 0 is replaced by the theme's surface color. The same drawable also goes on the
     * parent view, so the container around the bar matches it.
     */
    private void setBackgroundColor(int color) {

        if (0 == color) {
            color = ThemeUtils.getColorAttribute(getActivity(), R.attr.colorMaterialSurface);
        }

        ColorDrawable drawable = new ColorDrawable(color);
        viewHolder.root.setBackground(drawable);

        ViewParent parent = viewHolder.root.getParent();
        if (parent instanceof View) {
            View parentView = (View) viewHolder.root.getParent();
            parentView.setBackground(drawable);
        }
    }

    /**
     * Opens the now playing screen only when an episode is playing, and passes the artwork's color
     * as "media_theme_color". The boolean result tells the gesture handlers whether to stop or
     * fall back to default handling.
     */
    private boolean showPlayerView() {
        PodcastManager podcastMgr = PodcastManager.getInstance(PodcastApp.getAppContext());

        // Start the desired player activity
        if (podcastMgr.hasPlayingEpisode()) {
            PodcastPlay play = podcastMgr.getPlay();
            Intent nowPlayingIntent = Utils.buildNowPlayingIntent(getActivity(), play.episode);
            nowPlayingIntent.putExtra("media_theme_color", viewHolder.artworkView.getImageColor());
            startActivity(nowPlayingIntent);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_mediabar, container, false);
        viewHolder = new ViewHolder(fragView);

        // Make the root view clickable
        viewHolder.root.setClickable(true);

        // 4dp vertical and 8dp horizontal padding and a 60dp bar height are converted to pixels
        // and given to EdgeUtils for every side except the top.
        int verticalPadding = Math.round(Utils.getPixelSize(getActivity(), 4f));
        int horizontalPadding = Math.round(Utils.getPixelSize(getActivity(), 8f));
        Insets padding = Insets.of(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        int rootHeight = Math.round(Utils.getPixelSize(getActivity(), 60f));
        EdgeUtils.setSafePadding(viewHolder.root, EdgeUtils.Sides.ALL_BUT_TOP, true, rootHeight, padding);

        gestures = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e_start, MotionEvent e_end, float v_x, float v_y) {

                // A negative y velocity is upward. For example, -4500 px/s opens the player, while
                // -2000 falls through to the default handler.
                if (v_y <= -3000) {
                    if (showPlayerView()) {
                        return true;
                    }
                }

                return super.onFling(e_start, e_end, v_x, v_y);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (showPlayerView()) {
                    return true;
                }
                return super.onSingleTapUp(e);
            }
        });

        // Touches go to the gesture detector first. An ACTION_UP it did not consume becomes
        // performClick, so the clickable root still runs its click handling.
        viewHolder.root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (null != gestures) {
                    if (gestures.onTouchEvent(event)) {
                        return true;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                }

                return false;
            }
        });

        // Add onClick listener for the play/pause button
        viewHolder.playPauseButton.setOnClickListener(v -> {
            // Decides from the player's current state and not from the icon; this handler does not
            // change the icon, refreshView does.
            PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
            if (player.isPlaying()) {
                FirebaseManager.logButtonEvent("media_bar", "pause");
                player.pause();
            } else {
                FirebaseManager.logButtonEvent("media_bar", "play");
                player.play();
            }
        });

        // Update the background color once the artwork is loaded
        viewHolder.artworkView.setArtworkLoadedListener(new ArtworkView.ArtworkLoadedListener() {
            @Override
            public void onArtworkLoaded(ArtworkView artworkView, Bitmap image, boolean isPlaceholder) {
                // Returns early once onDestroyView has nulled viewHolder.
                if (null == viewHolder) {
                    return;
                }

                PodcastManager podcastMgr = PodcastManager.getInstance(PodcastApp.getAppContext());
                PodcastPlay play = podcastMgr.getPlay();

                // If we are an external episode, set a static background
                if (play.valid() && play.episode.showUid.equals("external")) {
                    // Episodes whose showUid is "external" get a fixed gray background, whatever
                    // their artwork.
                    setBackgroundColor(ColorUtils.hexToColor("#404040"));
                } else {
                    // Placeholder artwork gives the theme's surface color; real artwork gives the
                    // color taken from the image.
                    setBackgroundColor(isPlaceholder ? ThemeUtils.getColorAttribute(getActivity(), R.attr.colorMaterialSurface) : artworkView.getImageColor());
                }
            }
        });

        return fragView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleanup the view holder
        viewHolder.artworkView.reset();
        // With the holder null, refreshView and the artwork listener skip their work until the
        // next onCreateView.
        viewHolder = null;
    }

    /**
     * An episode change resets the artwork before refreshing, so the old image is cleared while
     * the new one loads. A playback change only refreshes.
     */
    @Override
    public void onReceivePlayerCallback(Context context, Intent intent) {
        super.onReceivePlayerCallback(context, intent);

        String action = intent.getAction();

        if (null != action) {

            // See if this was a play back state change
            if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
                refreshView();
            } else if (action.equalsIgnoreCase("NOTIFY_EPISODE_CHANGED")) {

                // Reset the view
                viewHolder.artworkView.reset();

                // Update it
                refreshView();
            }

        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the bar up to date each time the fragment starts.
        refreshView();
    }

    /**
     * Looks up the bar's views once for each inflated layout. With a null view every field stays
     * null.
     */
    private static class ViewHolder {
        View root;
        ArtworkView artworkView;
        TextView titleLabel;
        ImageButton playPauseButton;

        ViewHolder(View v) {
            if (null == v) {
                return;
            }

            root = v;
            artworkView = v.findViewById(R.id.imageView_artwork);
            titleLabel = v.findViewById(R.id.textView_titleLabel);
            playPauseButton = v.findViewById(R.id.imageButton_playPause);
        }
    }
}
