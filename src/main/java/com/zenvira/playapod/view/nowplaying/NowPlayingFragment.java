/*
 * Runs the now-playing screen: it shows the current episode's artwork or video, its description,
 * position, status and controls, and passes button presses, swipes, taps and progress-bar
 * scrubbing to the shared PodcastPlayer and PodcastManager singletons. Screen updates come from a
 * one-second timer while the fragment is started, from player broadcast callbacks and from user
 * actions, and all of them run through refreshView. refreshView does episode-specific setup once
 * per episode, gated by _episodeLoaded, then updates status, buttons, progress and bookmark state.
 * Views exist only between onCreateView and onDestroyView, so helpers check for a missing
 * ViewHolder. The player listener lives from onCreate to onDestroy, and cast listening and the
 * refresh timer live from onStart to onStop.
 */
package com.zenvira.playapod.view.nowplaying;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.navigation.NavController;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.AppRater;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.cast.v3.GoogleCastHelper;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.model.JsonSettings;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.ProgressHistory;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ShareUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.ArtworkView;
import com.zenvira.playapod.view.ProgressView;
import com.zenvira.playapod.view.dialogs.SeekBarDialog;
import com.zenvira.playapod.view.settings.SettingsActivity;
import com.zenvira.playapod.view.settings.preferences.PreferenceHelper;
import com.zenvira.playapod.view.shared.PodcastFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every control wired in onCreateView, and as the cast session
 * listener registered in onStart and removed in onStop.
 */
public class NowPlayingFragment extends PodcastFragment
    implements View.OnClickListener, GoogleCastHelper.CastSessionListener {

  public static final String TAG = "NowPlayingFragment";
  /**
   * Bundle key for the artwork-derived background color. onCreate reads it from saved state or
   * from the fragment arguments, and onSaveInstanceState writes it.
   */
  static final String ARGS_THEME_COLOR = "media_theme_color";

  /**
   * Looks up each view of the fragment_nowplaying layout once, so the refresh methods don't search
   * the tree on every one-second tick. An instance exists only while the fragment has a view;
   * onDestroyView drops it, which is why most helpers return early when it is null.
   */
  public class ViewHolder {
    View root;
    ViewGroup toolbarGroup;
    ArtworkView albumArtworkView;
    StyledPlayerView videoView;
    TextView positionLabel;
    TextView statusLabel;
    TextView durationLabel;
    ProgressView progressView;
    ImageButton playPauseButton;
    ImageButton nextButton;
    ImageButton prevButton;
    ImageButton queueButton;
    ImageView repeatStatus;
    ImageButton timerButton;
    Button speedButton;
    TextView speedLabel;
    ImageButton bookmarkButton;
    ImageButton infoButton;
    ImageButton seekNextButton;
    ImageButton seekBackButton;
    TextView seekNextLabel;
    TextView seekBackLabel;
    // Show Info
    ViewGroup longInfoGroup;
    TextView longDescriptionLabel;
    ViewGroup infoGroup;
    ViewGroup artworkGroup;
    ViewGroup shortInfoGroup;
    TextView shortDescriptionLabel;

    ViewHolder(View v) {
      root = v;
      toolbarGroup = root.findViewById(R.id.toolbarGroup);
      queueButton = root.findViewById(R.id.queueButton);
      timerButton = root.findViewById(R.id.timerButton);
      speedButton = root.findViewById(R.id.speedButton);
      speedLabel = root.findViewById(R.id.speedLabel);
      bookmarkButton = root.findViewById(R.id.bookmarkButton);
      infoButton = root.findViewById(R.id.infoButton);
      positionLabel = root.findViewById(R.id.positionLabel);
      statusLabel = root.findViewById(R.id.statusLabel);
      durationLabel = root.findViewById(R.id.durationLabel);
      progressView = root.findViewById(R.id.progressView);
      repeatStatus = root.findViewById(R.id.repeatStatus);
      playPauseButton = root.findViewById(R.id.playPauseButton);
      seekNextButton = root.findViewById(R.id.seekNextButton);
      seekNextLabel = root.findViewById(R.id.seekNextLabel);
      seekBackButton = root.findViewById(R.id.seekBackButton);
      seekBackLabel = root.findViewById(R.id.seekBackLabel);
      nextButton = root.findViewById(R.id.nextButton);
      prevButton = root.findViewById(R.id.prevButton);
      infoGroup = root.findViewById(R.id.infoGroup);
      artworkGroup = root.findViewById(R.id.artworkGroup);
      albumArtworkView = root.findViewById(R.id.albumArtworkView);
      videoView = root.findViewById(R.id.videoView);
      longInfoGroup = root.findViewById(R.id.longInfoGroup);
      longDescriptionLabel = root.findViewById(R.id.longDescriptionLabel);
      shortInfoGroup = root.findViewById(R.id.shortInfoGroup);
      shortDescriptionLabel = root.findViewById(R.id.shortDescriptionLabel);
    }
  }

  /**
   * Set from the player's playback-state callback when the state is buffering. Cleared by
   * resetView and at the end of a scrub that does not resume playback. refreshStatusLabel checks
   * it before every other status.
   */
  private boolean _buffering = false;
  /**
   * Scrub target in milliseconds after bookmark snapping, or -1 before the first scrub.
   * getCurrentPos uses it only while _scrubbing is true, so labels follow the finger instead of
   * the player.
   */
  private long _newPos = -1;
  /**
   * Built in onCreateView and fed every touch on the root view, turning vertical flings and taps
   * on the info area into navigation or description toggles.
   */
  private GestureDetectorCompat _gestures;
  private GoogleCastHelper _castHelper;
  private ViewHolder _viewHolder;
  /**
   * Fires refreshView once per second between onStart and onStop. A new Timer is created on each
   * start because a cancelled Timer cannot be rescheduled.
   */
  private Timer _refreshTimer;
  /**
   * SRC_ATOP tint in white or black depending on night mode, applied to the idle icons so they
   * contrast with the background.
   */
  private ColorFilter _themeFilter;
  private ColorFilter _accentFilter;
  /**
   * Bookmark accent tint used by updateBookmarkButton when the current second falls inside a
   * bookmark window.
   */
  private ColorFilter _bookmarkFilter;
  /**
   * True once refreshView has loaded the title, descriptions and video/artwork choice for the
   * current episode. resetView and onDestroyView clear it so the next refresh loads them again.
   */
  private boolean _episodeLoaded = false;
  /**
   * Whether the long description replaces the artwork. toggleDescriptionOrVideo flips it, and
   * refreshView re-applies it on every tick.
   */
  private boolean _showDescription = false;
  private SpannableString _shortDescription;
  private SpannableString _longDescription;
  /**
   * Play and pause drawables chosen for day or night theme in onCreateView; refreshPlayButton
   * swaps between them according to the player state.
   */
  private int _playImageId = 0;
  private int _pauseImageId = 0;
  /**
   * Background color taken from the artwork. A value of 0 makes setBackgroundColor fall back to
   * the theme's gradient color.
   */
  private int _themeImageColor = 0;
  /**
   * Guards against launching the fullscreen activity twice before its result comes back in
   * onActivityResult.
   */
  private boolean _videoFullscreen = false;
  private boolean _scrubbing = false;
  /**
   * Set when a scrub starts. If playback was not resumed after the scrub, the next play press
   * calls playWithRewind(false) instead of play() and clears this flag.
   */
  private boolean _scrubIgnoreRewind = false;

  /**
   * Bookmark window width in seconds, capped at 5. Example: a one-hour episode on a 900-pixel bar
   * gives padding 11, so the length is 5. On a 4000-pixel bar the padding is 3, so the length is
   * 3. With no view or no playing episode it is 0.
   */
  private long bookmarkLength() {
    return Math.min(bookmarkPadding(), 5);
  }

  /**
   * Snapping tolerance in seconds, derived from how many seconds one pixel of the progress bar
   * covers. This lets a drag land on a mark even though a finger cannot hit an exact second.
   * Example: 3600 s over 900 px gives (4 * 2) + 3 = 11 seconds. Integer division means a bar wider
   * than the episode is long always gives 3.
   */
  private long bookmarkPadding() {
    long padding = 0;
    if (_viewHolder == null) {
      return padding;
    }

    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    if (!mgr.hasPlayingEpisode()) {
      return padding;
    }

    PodcastPlay play = mgr.getPlay();
    long pixelWidth = _viewHolder.progressView.getWidth();
    // mediaLength is in milliseconds. The rest of the bookmark logic works in whole seconds.
    long mediaLength = play.episode.mediaLength / 1000;
    // A width of 0 before layout, or an unknown length, would divide by zero or give no useful
    // value, so the padding stays 0.
    if (pixelWidth > 0 && mediaLength > 0) {
      padding = ((mediaLength / pixelWidth) * 2) + 3;
    }
    return padding;
  }

  /**
   * Leaves _castHelper null. Every cast-related call in this class checks for null, so the screen
   * simply runs without casting.
   */
  private void failGoogleCastSetup(String err) {
    _castHelper = null;
    if (err != null && err.length() > 0) {
      Log.e(TAG, "Failed to setup Google Cast: " + err);
    }
  }

  /**
   * Position in milliseconds, or -1 when there is no valid play. refreshPosDuration shows empty
   * labels for -1 instead of a wrong time.
   */
  private long getCurrentPos() {
    long pos = -1;
    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    PodcastPlay play = mgr.getPlay();
    if (play != null && play.valid()) {
      if (_scrubbing && _newPos >= 0) {
        pos = _newPos;
      } else {
        pos = play.episode.mediaPos;
      }
    }
    return pos;
  }

  /**
   * Length in milliseconds, or -1 without a valid play, with the same meaning as in getCurrentPos.
   */
  private long getDuration() {
    long duration = -1;
    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    PodcastPlay play = mgr.getPlay();
    if (play != null && play.valid()) {
      duration = play.episode.mediaLength;
    }
    return duration;
  }

  /**
   * Only reached from toggleDescriptionOrVideo for video episodes that are not being cast.
   */
  private void goFullScreen() {
    if (_viewHolder == null) {
      return;
    }

    if (_videoFullscreen) {
      return;
    }

    _videoFullscreen = true;
    Intent fsIntent = new Intent(getContext(), NowPlayingFullscreenActivity.class);
    // Request code 1000 is matched in onActivityResult, which clears the guard flag and attaches
    // the player to this fragment's video view again.
    startActivityForResult(fsIntent, 1000);
  }

  /**
   * mediaPos is in seconds. fudge stays 0 here, unlike the progress-history lookup in
   * snapPosToBookmark, so only the bookmark list with the narrow window counts.
   */
  private boolean isBookmarked(long mediaPos) {
    boolean bookmarked = false;
    long fudge = 0;
    long padding = 0;

    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    if (!mgr.hasPlayingEpisode()) {
      return bookmarked;
    }

    PodcastPlay play = mgr.getPlay();
    padding = bookmarkLength();
    ProgressHistory history = play.episode.getBookmarks();
    long historyBookmark = history.getMark(mediaPos, padding, fudge);
    if (historyBookmark >= 0) {
      // getMark's result is accepted only if the position lies in the window starting at the mark.
      // Example: a mark at 120 s with padding 5 covers positions 120 through 125. At 119 the
      // button shows as not bookmarked, even if getMark returned 120.
      if (mediaPos >= historyBookmark && mediaPos <= (historyBookmark + padding)) {
        bookmarked = true;
      }
    }

    return bookmarked;
  }

  /**
   * A helper that exists but has no active session counts as not casting.
   */
  private boolean isGoogleCasting() {
    return _castHelper != null && _castHelper.isSessionActive();
  }

  @Override
  protected String getAnalyticsName() {
    return "Now Playing";
  }

  /**
   * On return from the fullscreen activity, the guard is cleared first, even if the view is
   * already gone. Otherwise fullscreen could never be opened again.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1000) {
      _videoFullscreen = false;
      if (_viewHolder == null) {
        return;
      }
      // Reattaches the shared player's output to this fragment's surface.
      PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
      player.setVideoView(_viewHolder.videoView);
    }
  }

  /**
   * Adjusts the screen when casting begins: local video output gives way to artwork, and the
   * status notes that text is read out on the cast device.
   */
  @Override
  public void onCastSessionStarted() {
    PodcastManager mgr = PodcastManager.getInstance(PodcastApp.getAppContext());
    PodcastPlay play = mgr.getPlay();
    if (!play.valid()) {
      return;
    }

    if (_viewHolder == null) {
      return;
    }

    // 131072 marks a video episode
    if (play.episode.hasFlag(PodcastFlags.VIDEO)) {
      // Video plays on the cast device, so the local view is hidden and detached from the player.
      // Without this, the player would keep a surface for a view that is not shown.
      _viewHolder.videoView.setVisibility(View.GONE);
      _viewHolder.albumArtworkView.setVisibility(View.VISIBLE);
      PodcastPlayer player = mgr.getPlayer();
      player.setVideoView(null);
      Utils.showShortToast(getActivity(), R.string.home_now_playing_cc);
    } else if (play.episode.isText()) {
      setStatusText(R.string.home_now_playing_speaking_cc);
      Utils.showLongToast(getActivity(), R.string.home_now_playing_speaking_cc);
    } else {
      Utils.showShortToast(getActivity(), R.string.home_now_playing_cc);
    }
  }

  /**
   * Reverses onCastSessionStarted: a video episode gets its local view back and attached to the
   * player. Other episodes only get a toast.
   */
  @Override
  public void onCastSessionStopped() {
    PodcastManager mgr = PodcastManager.getInstance(PodcastApp.getAppContext());
    PodcastPlay play = mgr.getPlay();
    if (!play.valid()) {
      return;
    }
    if (_viewHolder == null) {
      return;
    }

    if (play.episode.hasFlag(PodcastFlags.VIDEO)) {
      _viewHolder.videoView.setVisibility(View.VISIBLE);
      _viewHolder.albumArtworkView.setVisibility(View.GONE);
      PodcastPlayer player = mgr.getPlayer();
      player.setVideoView(_viewHolder.videoView);
    }
    Utils.showShortToast(getActivity(), R.string.home_now_playing_cc_stopped);
  }

  /**
   * Dispatches every control that uses this listener by view id. Most branches also log an
   * analytics button event.
   */
  @Override
  public void onClick(View view) {
    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    int id = view.getId();
    if (id == R.id.playPauseButton) {
      if (player.isPlaying()) {
        player.pause();
        FirebaseManager.logButtonEvent("now_playing", "pause");
      } else {
        // After a scrub that did not resume playback, the flag makes this press play with
        // playWithRewind(false), then clears it so later presses use play().
        if (_scrubIgnoreRewind) {
          _scrubIgnoreRewind = false;
          player.playWithRewind(false);
        } else {
          player.play();
        }

        // Each play press is counted as a positive event for the rating prompt.
        AppRater rater = AppRater.sharedInstance(getActivity());
        rater.recordEvent(getActivity(), true);

        FirebaseManager.logButtonEvent("now_playing", "play");
      }
    } else if (id == R.id.seekBackButton) {
      // The progress bar is moved to the new position in seconds at once, without waiting for the
      // next timer tick, so the seek feels immediate.
      player.rewind();
      long pos = player.getCurrentPos();
      if (_viewHolder != null) {
        _viewHolder.progressView.setPosition(pos / 1000);
      }
      refreshPosDuration();
      FirebaseManager.logButtonEvent("now_playing", "rewind");
    } else if (id == R.id.seekNextButton) {
      player.fastForward();
      long pos = player.getCurrentPos();
      if (_viewHolder != null) {
        _viewHolder.progressView.setPosition(pos / 1000);
      }
      refreshPosDuration();
      FirebaseManager.logButtonEvent("now_playing", "forward");
    } else if (id == R.id.nextButton) {
      PodcastManager mgr = PodcastManager.getInstance(getContext());
      // Passes whether playback is running, so moving to the next episode can keep the current
      // playing state.
      mgr.playNext(player.isPlaying());
      FirebaseManager.logButtonEvent("now_playing", "next");
    } else if (id == R.id.prevButton) {
      PodcastManager mgr = PodcastManager.getInstance(getContext());
      mgr.playPrevious(player.isPlaying());
      FirebaseManager.logButtonEvent("now_playing", "previous");
    } else if (id == R.id.queueButton) {
      showActivePlaylist();
    } else if (id == R.id.settingsButton) {
      // Opens the settings for the playing show when there is one, and the app-wide settings
      // otherwise. onOptionsItemSelected does the same for the show settings menu item.
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = mgr.getPlay();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_show");
        intent.putExtra("show", play.episode.showUid);
        startActivity(intent);
      } else {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_app");
        startActivity(intent);
      }
      FirebaseManager.logButtonEvent("now_playing", "settings");
    } else if (id == R.id.timerButton) {
      // A short press toggles the sleep timer: it stops a running timer, or starts one with 0. A
      // custom duration needs the long-press dialog.
      if (player.isSleepTimerRunning()) {
        player.stopSleepTimer();
      } else {
        player.startSleepTimer(0);
      }
      refreshStatusLabel();
      refreshTimerButton();
      FirebaseManager.logButtonEvent("now_playing", "timer");
    } else if (id == R.id.speedButton) {
      showPlaybackRateMenu(view);
      FirebaseManager.logButtonEvent("now_playing", "rate");
    } else if (id == R.id.bookmarkButton) {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = mgr.getPlay();
        ProgressHistory bookmarks = play.episode.getBookmarks();
        // Converted to whole seconds so it matches the units of isBookmarked and the bookmark
        // history.
        long mediaPos = play.episode.mediaPos / 1000;
        // Toggles the mark: inside an existing window it removes the mark using the same window
        // length, otherwise it adds a mark at the current second. refreshView then redraws the
        // heart icon.
        if (isBookmarked(mediaPos)) {
          bookmarks.removeMark(mediaPos, bookmarkLength());
        } else {
          bookmarks.addMark(mediaPos);
        }
        refreshView();
      }
      FirebaseManager.logButtonEvent("now_playing", "bookmark");
    } else if (id == R.id.infoButton) {
      // Opens the episode detail screen with the show and episode ids. Nothing happens if no
      // episode is playing.
      PodcastManager mgr = PodcastManager.getInstance(getContext());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = mgr.getPlay();
        Bundle args = new Bundle();
        args.putString("showUid", play.episode.showUid);
        args.putString("episodeUid", play.episode.uid);
        NavController navController =
            NavHelper.findNavController(getActivity(), R.id.fragment_container);
        NavHelper.navigateTo(navController, R.id.action_nowplaying_episode, args, null);
      }
      FirebaseManager.logButtonEvent("now_playing", "info");
    }
  }

  /**
   * Work that must outlive the view lives here: cast setup, the player callback listener (removed
   * in onDestroy), and the restored theme color.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    setupGoogleCast();

    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    player.addPlayerCallbackListener(_playerReceiver);

    Bundle args = getArguments();
    // Saved state takes precedence over the fragment arguments, so a color picked from the artwork
    // survives recreation. With neither, 0 selects the theme default.
    if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_THEME_COLOR)) {
      _themeImageColor = savedInstanceState.getInt(ARGS_THEME_COLOR, 0);
    } else if (args != null && args.containsKey(ARGS_THEME_COLOR)) {
      _themeImageColor = args.getInt(ARGS_THEME_COLOR, 0);
    } else {
      _themeImageColor = 0;
    }
  }

  /**
   * Inflates the now-playing menu, attaches the cast button when casting is available, and
   * disables show settings for episodes that have no real subscription.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.now_playing_menu, menu);

    if (_castHelper != null) {
      _castHelper.registerCastButton(menu, R.id.castMenuItem);
    }

    // Figure out whether we should disable the subscription if this is an external file
    {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = (PodcastPlay) mgr.getPlay();
        // Shows with the uid "external" have no subscription to configure, so the show settings
        // item is greyed out. The same check disables the info button in refreshView.
        boolean enabled = !play.show.uid.equals("external");
        MenuItem subscription = menu.findItem(R.id.showSettingsMenuItem);
        subscription.setEnabled(enabled);
      }
    }
  }

  /**
   * Builds the view: it caches the views, creates the theme-dependent tints, wires clicks, long
   * presses, gestures, scrubbing and artwork color extraction, and attaches the player to the
   * video view.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_nowplaying, container, false);
    _viewHolder = new ViewHolder(v);

    // Pads the whole screen's bottom and all sides of the info area, so controls are not drawn
    // under system bars.
    EdgeUtils.setSafePadding(_viewHolder.root, EdgeUtils.Sides.BOTTOM, false);
    EdgeUtils.setSafePadding(_viewHolder.infoGroup, EdgeUtils.Sides.ALL_SIDES);

    // The filters must exist before the buttons below are tinted. refreshTimerButton,
    // refreshRepeat and updateBookmarkButton reuse them later.
    _bookmarkFilter =
        new PorterDuffColorFilter(
            ThemeUtils.getColor(getActivity(), R.color.bookmarkAccent), PorterDuff.Mode.SRC_ATOP);

    _accentFilter =
        new PorterDuffColorFilter(
            ThemeUtils.getColorAccent(getActivity()), PorterDuff.Mode.SRC_ATOP);

    // Foreground color for the action icons: white on the night theme and black otherwise.
    int action_fg_color =
        ThemeUtils.isNightModeEnabled(getActivity()) ? Color.WHITE : Color.BLACK;

    _themeFilter =
        new PorterDuffColorFilter(action_fg_color, PorterDuff.Mode.SRC_ATOP);

    _viewHolder.queueButton.setColorFilter(_themeFilter);
    _viewHolder.queueButton.setOnClickListener(this);

    _viewHolder.timerButton.setColorFilter(_themeFilter);
    _viewHolder.timerButton.setOnClickListener(this);

    // The speed label sits on a badge background whose variant matches the theme.
    _viewHolder.speedLabel.setBackgroundResource(
        ThemeUtils.isNightModeEnabled(getActivity())
            ? R.drawable.bg_badge_dark
            : R.drawable.bg_badge_light);
    _viewHolder.speedButton.setOnClickListener(this);

    _viewHolder.bookmarkButton.setColorFilter(_themeFilter);
    _viewHolder.bookmarkButton.setOnClickListener(this);

    _viewHolder.infoButton.setColorFilter(_themeFilter);
    _viewHolder.infoButton.setOnClickListener(this);

    _viewHolder.seekNextButton.setColorFilter(_themeFilter);
    _viewHolder.seekNextButton.setOnClickListener(this);

    _viewHolder.seekBackButton.setColorFilter(_themeFilter);
    _viewHolder.seekBackButton.setOnClickListener(this);

    _viewHolder.nextButton.setColorFilter(_themeFilter);
    _viewHolder.nextButton.setOnClickListener(this);

    _viewHolder.prevButton.setColorFilter(_themeFilter);
    _viewHolder.prevButton.setOnClickListener(this);

    // Play and pause icons are picked per theme, because they are drawn without a tint filter.
    _playImageId = ThemeUtils.isNightModeEnabled(getActivity()) ? R.drawable.ic_play_circle_dark_24dp : R.drawable.ic_play_circle_24dp;
    _pauseImageId = ThemeUtils.isNightModeEnabled(getActivity()) ? R.drawable.ic_pause_circle_dark_24dp : R.drawable.ic_pause_circle_24dp;

    _viewHolder.playPauseButton.setImageResource(_playImageId);
    _viewHolder.playPauseButton.setOnClickListener(this);
    // A long press on play/pause opens the repeat-mode dialog, which is also reachable from the
    // options menu.
    _viewHolder.playPauseButton.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View button) {
            showRepeatMenu();
            return true;
          }
        });

    // A long press on the timer opens the duration dialog only when no timer is running. Returning
    // false otherwise leaves the long press unconsumed.
    _viewHolder.timerButton.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View button) {
            boolean showing = false;

            PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
            if (player.isSleepTimerRunning()) {
              return false;
            }

            showing = showSleepTimerMenu(button);
            return showing;
          }
        });

    // Turns flings and taps that start inside the info area into screen actions. Both handlers
    // ignore gestures while the progress bar is being dragged, so a scrub cannot close the screen.
    _gestures =
        new GestureDetectorCompat(
            getContext(),
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (_viewHolder == null) {
                  return false;
                }
                if (_scrubbing) {
                  Log.i(TAG, "Ignoring fling gesture while scrubbing.");
                  return true;
                }
                // The fling is judged by where it started (e1), so a swipe that begins on the
                // artwork counts even if it ends elsewhere.
                int x = (int) e1.getX();
                int y = (int) e1.getY();
                Rect infoRect = new Rect();
                _viewHolder.infoGroup.getHitRect(infoRect);

                if (infoRect.contains(x, y)) {
                  // GestureDetector reports velocity in pixels per second. A positive velocityY is
                  // a downward fling, which closes the screen. A fast upward fling opens
                  // fullscreen video for video episodes, or the play queue otherwise.
                  int threshold = 3000;
                  if (velocityY >= threshold) {
                    finishActivity();
                    return true;
                  } else if (velocityY <= -threshold) {
                    // Go to playlist or fullscreen video if it exists

                    PodcastManager mgr = PodcastManager.getInstance(getActivity());
                    PodcastPlay play = mgr.getPlay();
                    if (play != null && play.valid() && play.episode.hasFlag(PodcastFlags.VIDEO)) {
                      toggleDescriptionOrVideo();
                    } else {
                      showActivePlaylist();
                    }
                    return true;
                  }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
              }

              @Override
              public boolean onSingleTapUp(MotionEvent e) {
                if (_viewHolder == null) {
                  return false;
                }
                if (_scrubbing) {
                  Log.i(TAG, "Ignoring single tap up gesture while scrubbing.");
                  return true;
                }
                int x = (int) e.getX();
                int y = (int) e.getY();
                Rect infoRect = new Rect();
                _viewHolder.infoGroup.getHitRect(infoRect);

                // A tap on the info area toggles between artwork and description, or opens
                // fullscreen for local video. Other taps go to the default handling.
                if (infoRect.contains(x, y)) {
                  if (toggleDescriptionOrVideo()) {
                    return true;
                  }
                }
                return super.onSingleTapUp(e);
              }
            });

    // Ensure the entire window redirects touch gestures
    _viewHolder.root.setClickable(true);
    // Every touch on the root goes to the gesture detector first. An unconsumed ACTION_UP still
    // calls performClick, so accessibility services see a click.
    _viewHolder.root.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent event) {
            if (_gestures != null && _gestures.onTouchEvent(event)) {
              return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
              view.performClick();
              return true;
            }
            return false;
          }
        });

    // Layout change listener to finally figure out the maximum number of lines for the
    // description windows
    _viewHolder.longDescriptionLabel.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            // Each relayout changes the label's height, so the number of visible lines is
            // recomputed to keep the ellipsis on the last line that fits.
            TextView textView = _viewHolder.longDescriptionLabel;
            resetDescriptionMaxLines(textView);
          }
        });
    _viewHolder.shortDescriptionLabel.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            TextView textView = _viewHolder.shortDescriptionLabel;
            resetDescriptionMaxLines(textView);
          }
        });

    // Clears any old state before the theme styling and listener are applied. refreshView fills in
    // real progress on its first tick.
    _viewHolder.progressView.reset();
    ThemeUtils.setupProgressView(_viewHolder.progressView, false);
    // Handles a drag of the progress bar. At the start, playback pauses and scrubbing is flagged.
    // Each move snaps the position to nearby marks without seeking. At the end, the player seeks
    // once and resumes if it had been playing.
    _viewHolder.progressView.setListener(
        new ProgressView.ProgressViewListener() {
          // Whether playback was running when the current drag began. It belongs to this single
          // listener, so only one drag is tracked at a time.
          boolean _wasPlaying = false;

          private void updateProgress(ProgressView view, boolean seekPlayer) {
            // The bar works in seconds and the player in milliseconds. Example: a bar at 61 gives
            // 61000. If a bookmark at 60 s is within the padding, _newPos becomes 60000 and the
            // bar jumps back to 60.
            long pos = view.getPosition() * 1000;
            _newPos = snapPosToBookmark(pos);
            if (_newPos != pos) {
              view.setPosition(_newPos / 1000);
            }
            if (seekPlayer) {
              PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
              player.seek(_newPos);
            }
          }

          @Override
          public void onPositionUpdateEnded(ProgressView view) {
            _scrubbing = false;
            updateProgress(view, true);
            PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
            // Playback resumes only if it ran before the drag and has not started again meanwhile.
            // Clearing _scrubIgnoreRewind here keeps the next play press on the normal play()
            // path.
            if (_wasPlaying && !player.isPlaying()) {
              _wasPlaying = false;
              _scrubIgnoreRewind = false;
              player.playWithRewind(false);
            } else {
              // With no resume, the buffering status is cleared so the label does not stay stuck
              // after the seek.
              _buffering = false;
            }
            refreshView();
          }

          @Override
          public void onPositionUpdateStarted(ProgressView view) {
            _scrubbing = true;
            _scrubIgnoreRewind = true;
            PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
            _wasPlaying = player.isPlaying();
            if (_wasPlaying) {
              player.pause();
            }
            updateProgress(view, false);
            refreshView();
          }

          @Override
          public void onPositionUpdated(ProgressView view, long fills) {
            updateProgress(view, false);
            refreshView();
          }
        });

    // Colors the info area and action bar from the artwork, or resets both to the theme when the
    // image is cleared. The chosen color is kept in _themeImageColor so it survives recreation.
    _viewHolder.albumArtworkView.setArtworkLoadedListener(
        (view, bitmap, imageCleared) -> {
          if (_viewHolder == null) {
            return;
          }

          if (imageCleared) {
            _themeImageColor = 0;
            setBackgroundColor(0);
            resetActionBarTint();
          } else {
            int color = 0;
            PodcastPlay play = PodcastManager.getInstance(PodcastApp.getAppContext()).getPlay();
            // External episodes always use a fixed dark grey instead of the image's color.
            if (play.valid() && play.episode.showUid.equals("external")) {
              color = ColorUtils.hexToColor("#404040");
            } else {
              color = view.getImageColor();
            }

            _themeImageColor = color;
            setBackgroundColor(color);
            setActionBarTint(color);
          }
        });

    // The video view is display-only: there are no built-in controls, because this screen draws
    // its own. Buffering is always shown, and the last frame is dropped when the player resets.
    _viewHolder.videoView.setControllerAutoShow(false);
    _viewHolder.videoView.setUseController(false);
    _viewHolder.videoView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
    _viewHolder.videoView.setKeepContentOnPlayerReset(false);
    // Attaches the shared player to this view's surface. onDestroyView detaches it, and casting or
    // fullscreen temporarily move it elsewhere.
    PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
    player.setVideoView(_viewHolder.videoView);

    registerForContextMenu(_viewHolder.playPauseButton);

    ActionBar act = getActionBar();
    if (act != null) {
      // Set back arrow icon
      Drawable back = ContextCompat.getDrawable(act.getThemedContext(), R.drawable.ic_back_angle);
      act.setHomeAsUpIndicator(back);
      act.setDisplayHomeAsUpEnabled(true);
    }

    // Applies the restored or default color right away, before any artwork has loaded.
    setBackgroundColor(_themeImageColor);
    return v;
  }

  @Override
  public void onDestroy() {
    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    player.removePlayerCallbackListener(_playerReceiver);
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    _showDescription = false;
    _episodeLoaded = false;
    _shortDescription = null;
    _longDescription = null;

    // Now safe to release any views
    PodcastPlayer player = PodcastPlayer.sharedInstance(PodcastApp.getAppContext());
    // The player must not keep a surface from a destroyed view, so the player is detached before
    // the ViewHolder is dropped.
    player.setVideoView(null);
    if (_viewHolder != null) {
      _viewHolder.albumArtworkView.reset();
      _viewHolder = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.shareMenuItem) {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = (PodcastPlay) mgr.getPlay();
        ShareUtils.showShareSheet(getActivity(), play.show, play.episode);
      } else {
        ShareUtils.shareApp(getActivity());
      }

      FirebaseManager.logButtonEvent("now_playing", "share");
      // Only share reports the item as handled here. The other items start their screens and then
      // still pass through to the superclass.
      return true;
    } else if (item.getItemId() == R.id.showSettingsMenuItem) {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      if (mgr.hasPlayingEpisode()) {
        PodcastPlay play = (PodcastPlay) mgr.getPlay();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_show");
        intent.putExtra("show", play.episode.showUid);
        startActivity(intent);
      } else {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_app");
        startActivity(intent);
      }
      FirebaseManager.logButtonEvent("now_playing", "show_settings");
    } else if (item.getItemId() == R.id.appSettingsMenuItem) {
      Intent intent = new Intent(getActivity(), SettingsActivity.class);
      intent.putExtra("settings_screen", "settings_app");
      startActivity(intent);
      FirebaseManager.logButtonEvent("now_playing", "app_settings");
    } else if (item.getItemId() == R.id.repeatMenuItem) {
      showRepeatMenu();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    setKeepScreenOn(false);

    // Commit current play states to disk
    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    PodcastPlayer player = mgr.getPlayer();
    player.save();
  }

  @Override
  public void onResume() {
    super.onResume();
    setKeepScreenOn(true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(ARGS_THEME_COLOR, _themeImageColor);
  }

  @Override
  public void onStart() {
    super.onStart();

    startRefreshTimer();
    refreshSkipButtons();
    refreshPlaybackRate();
    refreshTimerButton();
    refreshRepeat();

    if (_castHelper != null) {
      _castHelper.addSessionListener(this);
      _castHelper.startDiscovery();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    stopRefreshTimer();

    if (_castHelper != null) {
      _castHelper.removeSessionListener(this);
      _castHelper.stopDiscovery();
    }
  }

  /**
   * Shows the pause icon while playing and the play icon otherwise.
   */
  private void refreshPlayButton() {
    if (_viewHolder == null) {
      return;
    }
    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    int imageId;
    if (player.isPlaying()) {
      imageId = _pauseImageId;
    } else {
      imageId = _playImageId;
    }
    _viewHolder.playPauseButton.setImageResource(imageId);
  }

  /**
   * Whole rates drop the decimal part and other rates print as the float does. Example: 1.0 shows
   * "1x" and 1.5 shows "1.5x".
   */
  private void refreshPlaybackRate() {
    if (_viewHolder == null) {
      return;
    }
    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    float rate = player.getPlaybackRate();
    String speedText = "";
    if (rate % 1 == 0) {
      speedText += ((int) rate);
    } else {
      speedText += rate;
    }
    speedText += "x";
    _viewHolder.speedLabel.setText(speedText);
  }

  /**
   * Both labels are filled only when position and duration are known. Otherwise both are blank, so
   * a half-filled pair is never shown.
   */
  private void refreshPosDuration() {
    if (_viewHolder == null) {
      return;
    }
    long currentPos = getCurrentPos();
    long duration = getDuration();
    String posText = "";
    String durText = "";
    if (currentPos >= 0 && duration >= 0) {
      posText = Utils.convertTimeToString(currentPos / 1000);
      durText = Utils.convertTimeToString(duration / 1000);
    }
    _viewHolder.positionLabel.setText(posText);
    _viewHolder.durationLabel.setText(durText);
  }

  /**
   * While dragging, the bar is left to the user's finger. The bookmark icon is still updated from
   * the scrub position, so it lights up as a mark is approached.
   */
  private void refreshProgress() {
    if (_viewHolder != null) {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      PodcastPlay play = mgr.getPlay();
      if (play != null && play.valid()) {
        if (!_scrubbing) {
          mgr.updateProgressView(_viewHolder.progressView, play.episode, true);
        }

        // Update Bookmark state
        long mediaPos = getCurrentPos() / 1000;
        updateBookmarkButton(mediaPos);
      }
    }
  }

  /**
   * Shows the repeat badge for the queue's repeat mode. Mode 0 hides the badge but keeps its space
   * in the layout, so the controls do not shift.
   */
  private void refreshRepeat() {
    if (_viewHolder == null) {
      return;
    }
    PodcastManager mgr = PodcastManager.getInstance(getContext());
    int repeatMode = mgr.getQueueRepeatMode();

    int resId = 0;
    // Mode 1 uses the repeat one badge and 2 the repeat all badge, as in the repeat dialog. Any
    // other mode gets no image.
    switch (repeatMode) {
      case 1:
        resId = R.drawable.icon_repeat_one_badged;
        break;
      case 2:
        resId = R.drawable.icon_repeat_all_badged;
        break;
      default:
        break;
    }

    _viewHolder.repeatStatus.setImageResource(resId);
    _viewHolder.repeatStatus.setColorFilter(_themeFilter);

    _viewHolder.repeatStatus.setVisibility(
        repeatMode != 0 ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Labels the seek buttons with their step in seconds for the current play. Without a valid play,
   * the old labels stay.
   */
  private void refreshSkipButtons() {
    if (_viewHolder == null) {
      return;
    }

    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    PodcastPlay play = mgr.getPlay();
    if (play == null || !play.valid()) {
      return;
    }

    int nextSecs = mgr.getSeekForwardSeconds(play);
    int backSecs = mgr.getSeekBackSeconds(play);
    _viewHolder.seekBackLabel.setText(String.valueOf(backSecs));
    _viewHolder.seekNextLabel.setText(String.valueOf(nextSecs));
  }

  /**
   * Picks one status by priority: buffering, sleep countdown, streaming (local or cast), local
   * text-to-speech, cast text. Otherwise the label is empty.
   */
  private void refreshStatusLabel() {
    if (_viewHolder == null) {
      return;
    }
    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    if (_buffering) {
      setStatusText(R.string.home_now_playing_buffering);
    } else if (player.isSleepTimerRunning()) {
      int left = player.sleepTimeLeft();
      String fmt = getString(R.string.home_now_playing_sleep);
      // The remaining sleep time is formatted into the localized sleep template.
      String str = java.lang.String.format(fmt, new Object[] {Utils.convertTimeToString(left)});
      setStatusText(str);
    } else if (player.isPlaying() && player.isStreaming()) {
      if (isGoogleCasting()) {
        setStatusText(getString(R.string.home_now_playing_streaming_cc));
      } else {
        setStatusText(R.string.home_now_playing_streaming_local);
      }
    } else if (player.isSpeaking()) {
      setStatusText(R.string.home_now_playing_speaking_local);
    } else if (isGoogleCasting()) {
      PodcastManager mgr = PodcastManager.getInstance(getActivity());
      PodcastPlay play = mgr.getPlay();
      if (play.valid() && play.episode.isText()) {
        setStatusText(R.string.home_now_playing_speaking_cc);
      } else {
        setStatusText("");
      }
    } else {
      setStatusText("");
    }
  }

  /**
   * A running sleep timer gets the filled icon in the accent tint, and an idle one the outline
   * icon in the theme tint.
   */
  private void refreshTimerButton() {
    if (_viewHolder == null) {
      return;
    }

    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    boolean sleepTimerEnabled = player.isSleepTimerRunning();

    int imageId;
    if (sleepTimerEnabled) {
      imageId = R.drawable.ic_timer_24dp;
    } else {
      imageId = R.drawable.ic_timer_outline_24dp;
    }

    _viewHolder.timerButton.setImageResource(imageId);
    _viewHolder.timerButton.setColorFilter(sleepTimerEnabled ? _accentFilter : _themeFilter);
  }

  /**
   * Central refresh, called each second by the timer, on player callbacks and after user actions.
   * It exits when the fragment has no view or is detached, because the timer and callbacks can
   * outlive the view.
   */
  private void refreshView() {
    if (getView() == null || !isAdded()) {
      return;
    }

    PodcastManager mgr = PodcastManager.getInstance(getContext());

    // The artwork/description toggle is re-applied every time, so it stays correct after a new
    // view is built.
    _viewHolder.artworkGroup.setVisibility(_showDescription ? View.GONE : View.VISIBLE);
    _viewHolder.longInfoGroup.setVisibility(_showDescription ? View.VISIBLE : View.GONE);

    if (mgr.hasPlayingEpisode()) {
      PodcastPlay play = mgr.getPlay();
      // Done once per episode, because building the description text is too costly for every tick.
      // The episode-changed callback clears the flag through resetView.
      if (!_episodeLoaded) {
        boolean hasVideo = play.episode.hasFlag(PodcastFlags.VIDEO);
        // Local video is shown only when not casting. While casting, a video episode shows its
        // artwork.
        if (hasVideo && !isGoogleCasting()) {
          _viewHolder.albumArtworkView.setVisibility(View.GONE);
          _viewHolder.videoView.setVisibility(View.VISIBLE);
        } else {
          _viewHolder.albumArtworkView.setVisibility(View.VISIBLE);
          _viewHolder.videoView.setVisibility(View.GONE);
        }

        CharSequence title = "";
        if (play.show != null) {
          title = play.show.title;
        }
        setActivityTitleIfChanged(title);

        int paragraphSpacing = 18;
        boolean isLandscape = Utils.isLandscape(getActivity());
        _shortDescription =
            mgr.buildEpisodeText(play.episode, paragraphSpacing, -1, false, false, false, false, false);
        _longDescription =
            mgr.buildEpisodeText(play.episode, paragraphSpacing, 0, false, false, false, false, false);
        // In landscape, the short label takes the long text, because the separate long description
        // area is not used there.
        _viewHolder.shortDescriptionLabel.setText(isLandscape ? _longDescription : _shortDescription);
        _viewHolder.longDescriptionLabel.setText(_longDescription);

        refreshPlaybackRate();
        refreshSkipButtons();

        _episodeLoaded = true;
      }

      // Must run before the two blocks below. setControlsEnabled turns the info and speed controls
      // on, and the later calls narrow that for external shows and text episodes.
      setControlsEnabled(!play.busy);

      // Enable buttons that can be used to the subscription
      {
        boolean infoEnabled = !play.busy;
        if (play.show.uid.equals("external")) {
          infoEnabled = false;
        }

        setViewEnabled(_viewHolder.infoButton, infoEnabled);
      }

      // Playback rate does not apply to text episodes
      {
        boolean enabled = !play.busy && !play.episode.isText();
        setViewEnabled(_viewHolder.speedButton, enabled);
        setViewEnabled(_viewHolder.speedLabel, enabled);
      }

      // The artwork URL is set on every tick. ArtworkView's listener then drives the background
      // color.
      String imageUrl = ImageUtils.preferredImageUrl(getActivity(), play);
      _viewHolder.albumArtworkView.setImageUrl(imageUrl);

      refreshStatusLabel();
      refreshPlayButton();
      refreshPosDuration();
      refreshProgress();
      refreshTimerButton();
    } else {
      // With no playing episode, the screen shows a buffering-style placeholder with dashes and
      // disables every control.
      String infoText = getString(R.string.home_now_playing_buffering);
      _viewHolder.statusLabel.setText(infoText);
      _viewHolder.positionLabel.setText("-");
      _viewHolder.durationLabel.setText("-");
      _viewHolder.progressView.reset();
      _viewHolder.seekBackLabel.setText("");
      _viewHolder.seekNextLabel.setText("");
      _viewHolder.longDescriptionLabel.setText("");
      _viewHolder.shortDescriptionLabel.setText("");

      setControlsEnabled(false);
    }
  }

  /**
   * Fits the text to the label's current height. Example: height 300, padding 20, line height 40
   * gives 7 lines, with an ellipsis at the end. A zero line height or empty text leaves the label
   * unchanged.
   */
  private void resetDescriptionMaxLines(TextView textView) {
    if (textView == null) {
      return;
    }
    CharSequence text = textView.getText();
    int lineHeight = textView.getLineHeight();
    if (lineHeight > 0 && !TextUtils.isEmpty(text)) {
      int padding = textView.getPaddingTop() + textView.getPaddingBottom();
      int maxHeight = textView.getHeight();
      int maxLines = (maxHeight - padding) / lineHeight;
      int minLines = textView.getMinLines();
      // Never go below the minimum line count
      if (maxLines < minLines) {
        maxLines = minLines;
      }
      textView.setMaxLines(maxLines);
      textView.setEllipsize(TextUtils.TruncateAt.END);
      // Setting the same text again makes the label apply the new line limit and ellipsis.
      textView.setText(text);
    }
  }

  /**
   * Called when the episode changes. It clears the artwork, colors and loaded flag, so refreshView
   * rebuilds everything for the new episode.
   */
  private void resetView() {
    if (_viewHolder != null) {
      _viewHolder.albumArtworkView.reset();
    }
    setBackgroundColor(0);
    resetActionBarTint();
    _episodeLoaded = false;
    _buffering = false;
  }

  /**
   * Sets the activity title only when it differs, which avoids needless work on each one-second
   * refresh.
   */
  private void setActivityTitleIfChanged(CharSequence title) {
    if (title == null || !isAdded()) {
      return;
    }
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (!title.equals(activity.getTitle())) {
      activity.setTitle(title);
    }
  }

  /**
   * Paints the info area in the given color, or in the theme's gradient color when it is 0. The
   * video view always gets a fixed half-transparent grey backdrop.
   */
  private void setBackgroundColor(int color) {
    if (_viewHolder == null) {
      return;
    }
    if (color == 0) {
      color = ThemeUtils.getColor(getActivity(), R.color.windowBackgroundColorGradient);
    }
    int gradientEnd = color;

    _viewHolder.infoGroup.setBackgroundColor(gradientEnd);

    // Translucent backdrop behind the video
    int translucentColor = Color.argb(128, 128, 128, 128);
    _viewHolder.videoView.setBackgroundColor(translucentColor);
  }

  /**
   * Enables or disables the controls together. Next and previous also need the play to report a
   * following or preceding episode.
   */
  private void setControlsEnabled(boolean enabled) {
    PodcastManager mgr = PodcastManager.getInstance(getContext());
    PodcastPlay play = mgr.getPlay();
    boolean enableNext = play != null && play.valid() && play.hasNext();
    boolean enablePrev = play != null && play.valid() && play.hasPrev();

    setViewEnabled(_viewHolder.playPauseButton, enabled);
    setViewEnabled(_viewHolder.nextButton, enabled && enableNext);
    setViewEnabled(_viewHolder.prevButton, enabled && enablePrev);
    setViewEnabled(_viewHolder.seekNextButton, enabled);
    setViewEnabled(_viewHolder.seekBackButton, enabled);
    setViewEnabled(_viewHolder.queueButton, enabled);
    setViewEnabled(_viewHolder.timerButton, enabled);
    setViewEnabled(_viewHolder.speedButton, enabled);
    setViewEnabled(_viewHolder.bookmarkButton, enabled);
    setViewEnabled(_viewHolder.infoButton, enabled);
    setViewEnabled(_viewHolder.progressView, enabled);
  }

  /**
   * Turning the flag off always clears it, whatever the setting is.
   */
  private void setKeepScreenOn(boolean enabled) {
    if (enabled) {
      // The "screen_lock" setting allows the screen to sleep during playback
      JsonSettings settings = PodcastSettings.sharedInstance(PodcastApp.getAppContext());
      boolean overrideSleep = settings.getBool("screen_lock");
      Utils.setKeepScreenOn(getActivity(), !overrideSleep);
    } else {
      Utils.setKeepScreenOn(getActivity(), false);
    }
  }

  private void setStatusText(int res) {
    if (_viewHolder == null) {
      return;
    }
    _viewHolder.statusLabel.setText(res);
  }

  private void setStatusText(String status) {
    if (_viewHolder == null) {
      return;
    }
    _viewHolder.statusLabel.setText(status);
  }

  /**
   * Disabled views are drawn at half opacity, so the state is visible as well as enforced.
   */
  private void setViewEnabled(View button, boolean enabled) {
    if (button == null) return;
    button.setEnabled(enabled);
    button.setAlpha(enabled ? 1.0f : 0.5f);
  }

  /**
   * Looks up the cast receiver id by resource name at runtime, so builds without that string still
   * run, just without casting. A missing or empty id stops setup.
   */
  private void setupGoogleCast() {
    String app_id = "google_cast_id";
    int id = getResources().getIdentifier(app_id, "string", getContext().getPackageName());
    if (id == 0) {
      failGoogleCastSetup(
          "App id not found. Ensure cast_app_id string is configured in resource values.");
      return;
    }

    String appId = getString(id);
    if (appId == null || appId.length() == 0) {
      failGoogleCastSetup(
          "Invalid app id. Ensure cast_app_id string is configured in resource values.");
      return;
    }

    _castHelper = GoogleCastHelper.sharedInstance(getContext());
    _castHelper.init(appId);

    Intent launchIntent = new Intent();
    String pkgName = getContext().getPackageName();
    // The notification intent opens the app's main activity, built from the package name.
    launchIntent.setClassName(pkgName, pkgName + ".MainActivity");
    _castHelper.registerNotificationIntent(launchIntent);
  }

  /**
   * Navigates to the play queue. It does nothing if no navigation controller is found.
   */
  private void showActivePlaylist() {
    NavController navController = NavHelper.findNavController(getActivity(), R.id.fragment_container);
    if (navController == null) {
      return;
    }
    NavHelper.navigateTo(navController, R.id.action_nowplaying_playlist, null, null);
    FirebaseManager.logButtonEvent("now_playing", "playlist");
  }

  /**
   * Opens a slider for the playback rate, with bounds, step and labels from the playback_rate
   * setting. The slider works in hundredths of the rate.
   */
  private boolean showPlaybackRateMenu(View v) {
    if (v == null) {
      return false;
    }

    boolean showing = false;

    JsonSettings settings = PodcastSettings.sharedInstance(getActivity());
    JsonSettings.Setting setting = settings.getSetting("playback_rate");

    PodcastPlayer player = PodcastPlayer.sharedInstance(getContext());
    // Converts the rate to the slider's integer scale. Example: 1.25 becomes 125.
    int curRate = (int) Math.ceil((player.getPlaybackRate() * 100));

    SeekBarDialog.Builder builder = new SeekBarDialog.Builder(getActivity());
    builder
        .setTitle(setting.title)
        .setMessage(setting.description)
        .setMaxProgress(setting.max)
        .setMinProgress(setting.min)
        .setProgressStep(setting.step)
        .setProgress(curRate)
        .setOkButton(R.string.ok_text)
        .setProgressValueFormatter(PreferenceHelper.getPlaybackRateFormatter())
        .setSeekBarCallback(
            value -> {
              if (value < setting.min) {
                value = setting.min;
              } else if (value > setting.max) {
                value = setting.max;
              }

              // Applies each slider change right away, converted back to a rate. Example: 150
              // becomes 1.5. Out-of-range values are clamped to the setting's bounds first.
              player.setPlaybackRate((float) value / 100.0f);

              refreshPlaybackRate();
            });

    Dialog dialog = builder.create();
    dialog.show();

    showing = true;
    return showing;
  }

  /**
   * Single-choice dialog whose item index equals the repeat mode: 0 is off, 1 is one and 2 is all.
   * The current mode is preselected.
   */
  private void showRepeatMenu() {
    PodcastManager manager = PodcastManager.getInstance(getContext());
    int mode = manager.getQueueRepeatMode();
    CharSequence items[] =
        new CharSequence[] {
          getString(R.string.menu_repeat_off),
          getString(R.string.menu_repeat_one),
          getString(R.string.menu_repeat_all),
        };

    new AlertDialog.Builder(getContext())
        .setTitle(R.string.menu_repeat)
        .setSingleChoiceItems(
            items,
            mode,
            (dialog, which) -> {
              // Only indexes 0 to 2 are stored. Any choice closes the dialog.
              if (which >= 0 && which <= 2) {
                manager.setQueueRepeatMode(which);
                refreshRepeat();
              }
              dialog.dismiss();
            })
        .setNegativeButton(R.string.cancel_text, null)
        .create()
        .show();

    FirebaseManager.logButtonEvent("now_playing", "repeat");
  }

  /**
   * Slider dialog for the sleep timer, starting at the saved default. The timer starts only when
   * the start button is pressed.
   */
  private boolean showSleepTimerMenu(View v) {
    if (v == null) {
      return false;
    }

    boolean showing = false;

    JsonSettings settings = PodcastSettings.sharedInstance(getActivity());
    JsonSettings.Setting setting = settings.getSetting("sleep_timer");
    int defaultValue = settings.getInt("sleep_timer");

    SeekBarDialog.Builder builder = new SeekBarDialog.Builder(getActivity());

    builder
        .setTitle(setting.title)
        .setMessage(setting.description)
        .setMaxProgress(setting.max)
        .setMinProgress(setting.min)
        .setProgressStep(setting.step)
        .setProgress(defaultValue)
        .setOkButton(R.string.start_text)
        .setCancelButton(R.string.cancel_text)
        .setSeekBarDialogCallback(
            (which, value) -> {
              // Cancel does nothing. Start clamps the value to the setting's bounds, starts the
              // timer and refreshes the screen, so the status countdown appears.
              if (which == DialogInterface.BUTTON_POSITIVE) {
                if (value < setting.min) {
                  value = setting.min;
                } else if (value > setting.max) {
                  value = setting.max;
                }
                PodcastPlayer.sharedInstance(getContext()).startSleepTimer(value);
                refreshView();
              }
            })
        .setProgressValueFormatter(PreferenceHelper.getSleepTimerFormatter());

    Dialog dialog = builder.create();
    dialog.show();

    showing = true;
    return showing;
  }

  /**
   * Any earlier timer is stopped first, so repeated starts never leave two timers running.
   */
  private void startRefreshTimer() {
    stopRefreshTimer();
    // TimerTask runs on a background thread, so each tick is posted to the main looper, where
    // views may be touched.
    final Handler handler = new Handler(Looper.getMainLooper());
    _refreshTimer = new Timer();
    _refreshTimer.scheduleAtFixedRate(
        new TimerTask() {
          @Override
          public void run() {
            handler.post(() -> refreshView());
          }
        },
        0,
        1000);
  }

  private void stopRefreshTimer() {
    if (_refreshTimer != null) {
      _refreshTimer.cancel();
      _refreshTimer = null;
    }
  }

  /**
   * Snaps a scrub position in milliseconds to a nearby mark. Bookmarks are tried first with the
   * normal padding and no fudge. Then the listening history is tried with double the padding and a
   * fudge of 5. A snap returns the mark in whole seconds times 1000. With no match, pos comes back
   * unchanged.
   */
  private long snapPosToBookmark(long pos) {
    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    if (mgr.hasPlayingEpisode()) {
      PodcastPlay play = mgr.getPlay();
      // Truncates to whole seconds for the history lookups. Example: 61500 becomes 61.
      long newPos = pos / 1000;
      long bookmarkFudge = 0;
      long bookmarkPadding = bookmarkPadding();
      long historyBookmark;
      ProgressHistory history = play.episode.getBookmarks();
      historyBookmark = history.getMark(newPos, bookmarkPadding, bookmarkFudge);
      if (historyBookmark >= 0) {
        return historyBookmark * 1000;
      }

      bookmarkPadding *= 2;
      bookmarkFudge = 5;
      history = play.episode.getProgressHistory();
      historyBookmark = history.getMark(newPos, bookmarkPadding, bookmarkFudge);
      if (historyBookmark >= 0) {
        return historyBookmark * 1000;
      }
    }
    return pos;
  }

  /**
   * Returns true when the gesture was handled. Local video goes fullscreen. Anything else,
   * including video while casting, toggles between artwork and long description.
   */
  private boolean toggleDescriptionOrVideo() {
    if (_viewHolder == null) {
      return false;
    }
    if (!isAdded()) {
      return false;
    }
    PodcastManager mgr = PodcastManager.getInstance(getActivity());
    PodcastPlay play = mgr.getPlay();
    if (play == null || !play.valid()) {
      return false;
    }

    if (play.episode.hasFlag(PodcastFlags.VIDEO) && !isGoogleCasting()) {
      goFullScreen();
      return true;
    }

    _showDescription = !_showDescription;
    if (_showDescription) {
      _viewHolder.artworkGroup.setVisibility(View.GONE);
      _viewHolder.longInfoGroup.setVisibility(View.VISIBLE);
    } else {
      _viewHolder.artworkGroup.setVisibility(View.VISIBLE);
      _viewHolder.longInfoGroup.setVisibility(View.GONE);
    }

    return true;
  }

  /**
   * Called on each progress refresh with the position in seconds. It shows a filled, accent-tinted
   * heart inside a bookmark window and an empty, theme-tinted one otherwise.
   */
  private void updateBookmarkButton(long mediaPos) {
    if (_viewHolder == null) {
      return;
    }

    int resId = 0;
    ColorFilter filter = null;
    if (isBookmarked(mediaPos)) {
      resId = R.drawable.ic_favorite_24dp;
      filter = _bookmarkFilter;
    } else {
      resId = R.drawable.ic_favorite_empty_24dp;
      filter = _themeFilter;
    }

    _viewHolder.bookmarkButton.setImageResource(resId);
    _viewHolder.bookmarkButton.setColorFilter(filter);
  }

  /**
   * Receives player broadcasts for as long as the fragment exists, from onCreate to onDestroy.
   * Action names are compared ignoring case.
   */
  private PodcastPlayer.PlayerBroadcastListener _playerReceiver =
      new PodcastPlayer.PlayerBroadcastListener() {
        @Override
        public void onReceivePlayerCallback(Context context, Intent intent) {
          String action = intent.getAction();
          if (action == null) {
            return;
          }

          if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
            // A missing state extra counts as stopped, which clears the keep-screen-on flag.
            int state = intent.getIntExtra(PodcastPlayer.EXTRA_PLAYBACK_STATE, PodcastPlayer.PLAYBACK_STATE_STOPPED);
            _buffering = (state == PodcastPlayer.PLAYBACK_STATE_BUFFERING);
            refreshView();
            // The screen stays awake only while playing. Stopping or ending releases it, and other
            // states leave it as it is.
            if (state == PodcastPlayer.PLAYBACK_STATE_STOPPED || state == PodcastPlayer.PLAYBACK_STATE_ENDED) {
              Log.d(TAG, "Removing keepScreenOnFlag since the player has stopped.");
              setKeepScreenOn(false);
            } else if (state == PodcastPlayer.PLAYBACK_STATE_PLAYING) {
              Log.d(TAG, "Adding keepScreenOnFlag since the player is playing.");
              setKeepScreenOn(true);
            }
          } else if (action.equalsIgnoreCase("NOTIFY_EPISODE_CHANGED")) {
            resetView();
            refreshView();
          }
        }
      };
}
