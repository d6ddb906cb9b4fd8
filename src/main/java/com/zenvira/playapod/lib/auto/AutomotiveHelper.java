/*
 * Builds the browse tree that a MediaBrowserServiceCompat offers to car media clients, and checks
 * which callers may read it. The root holds four fixed menu nodes: now playing, playlist, recent
 * and podcasts. The podcasts node lists shows as browsable items, and each show lists its episodes
 * as playable items. canPopulate tells whether a parent id names one of these nodes, and
 * populateMediaItems builds that node's children and sends them through the service's Result.
 * isCallerAllowed keeps one shared package validator, created on the first call and reused for
 * every later call.
 */
package com.zenvira.playapod.lib.auto;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastFlags;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastShow;
import com.zenvira.playapod.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AutomotiveHelper {

    public static final String TAG = "AutomotiveHelper";

    public static final String ROOT_ID = "playapod";

    public static final String EMPTY_ID = "empty";

    public static final String NOW_PLAYING_ID = "active_queue";

    public static final String PLAYLIST_ID = "playlist";

    public static final String RECENT_ID = "recent";

    public static final String PODCASTS_ID = "podcasts";

    /**
     * Stays null until the first isCallerAllowed call. After that it keeps the Context from that
     * first call for the life of the process.
     */
    private static AutomotivePackageValidator _validator = null;

    private static void addShowItem(Context context, PodcastShow show, ArrayList<MediaBrowserCompat.MediaItem> list) {
        if (show == null || list == null) {
            return;
        }

        MediaBrowserCompat.MediaItem item = buildShowItem(context, show);
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * Uses the show uid as the media id, so browsing into this item sends that uid back as
     * parentId, where the last branch of populateMediaItems finds it with pm.hasShow. With no
     * image URL the icon is a 128x128 default bitmap, or no icon if that bitmap is null.
     */
    private static MediaBrowserCompat.MediaItem buildShowItem(Context context, PodcastShow show) {
        if (show == null) {
            return null;
        }

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(show.getDisplayTitle());
        builder.setMediaId(show.uid);
        String imageUrl = show.imageUrl;
        if (imageUrl == null || imageUrl.length() == 0) {
            Bitmap bitmap = ImageUtils.getDefaultShowBitmap(context, 128, 128);
            if (bitmap != null) {
                builder.setIconBitmap(bitmap);
            }
        } else {
            builder.setIconUri(Uri.parse(imageUrl));
        }

        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Menu nodes carry only a title and one of the fixed id constants. Those ids are what
     * populateMediaItems and canPopulate match on to route a browse request.
     */
    private static MediaBrowserCompat.MediaItem buildMenuItem(String uid, String title) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(title);
        builder.setMediaId(uid);
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private static void addEpisodeItem(Context context, PodcastShow show, PodcastEpisode episode, ArrayList<MediaBrowserCompat.MediaItem> list) {
        if (episode == null || list == null) {
            return;
        }

        MediaBrowserCompat.MediaItem item = buildEpisodeItem(context, show, episode);
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * Returns null when the show is null. In that case addEpisodeItem adds nothing, so an episode
     * whose show lookup fails is left out of every list.
     */
    private static MediaBrowserCompat.MediaItem buildEpisodeItem(Context context, PodcastShow show, PodcastEpisode episode) {
        if (episode == null || show == null) {
            return null;
        }

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(episode.getDisplayTitle(show.title));
        builder.setSubtitle(show.getDisplayTitle());
        builder.setDescription(episode.getDisplayDescription());
        // The id joins the show uid and the episode uid with a hyphen, for example show "abc" and
        // episode "42" give "abc-42".
        builder.setMediaId(episode.showUid + "-" + episode.uid);
        builder.setMediaUri(Uri.parse(episode.mediaUrl));

        // An empty episode image URL falls back to the show's image URL. If that is also null or
        // empty, the default bitmap is used, as for shows.
        String imageUrl = episode.imageUrl;
        if (imageUrl.length() == 0) {
            imageUrl = show.imageUrl;
        }
        if (imageUrl == null || imageUrl.length() == 0) {
            Bitmap bitmap = ImageUtils.getDefaultShowBitmap(context, 128, 128);
            if (bitmap != null) {
                builder.setIconBitmap(bitmap);
            }
        } else {
            builder.setIconUri(Uri.parse(imageUrl));
        }

        // DOWNLOADED is checked before FETCH, so an episode with both flags reports downloaded. An
        // episode with neither flag reports not downloaded.
        long downloadFlag = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED;
        if (episode.hasFlag(PodcastFlags.DOWNLOADED)) {
            downloadFlag = MediaDescriptionCompat.STATUS_DOWNLOADED;
        } else if (episode.hasFlag(PodcastFlags.FETCH)) {
            downloadFlag = MediaDescriptionCompat.STATUS_DOWNLOADING;
        }
        Bundle bundle = new Bundle();
        bundle.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, downloadFlag);
        builder.setExtras(bundle);

        // 0 = not played, 1 = partially played, 2 = played
        int playbackStatus = 0;
        // LISTENED takes priority. Otherwise any entry in the progress history marks the episode
        // as partially played, even a single one.
        if (episode.hasFlag(PodcastFlags.LISTENED)) {
            playbackStatus = 2;
        } else if (episode.getProgressHistory().size() > 0) {
            playbackStatus = 1;
        }
        bundle.putInt("android.media.extra.PLAYBACK_STATUS", playbackStatus);

        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns false for a null context. Otherwise it accepts the four menu ids, the root id, and
     * any id the PodcastManager knows as a show uid. Every other id, including EMPTY_ID, is
     * rejected.
     */
    public static boolean canPopulate(Context context, String parentId) {
        if (context == null) {
            return false;
        }

        PodcastManager pm = PodcastManager.getInstance(context);
        if (ROOT_ID.equals(parentId) || NOW_PLAYING_ID.equals(parentId) || PLAYLIST_ID.equals(parentId) ||
            RECENT_ID.equals(parentId) || PODCASTS_ID.equals(parentId) || pm.hasShow(parentId)) {
            return true;
        }

        return false;
    }

    /**
     * Calls result.sendResult once, synchronously, on every path. An unmatched parentId, a missing
     * play or an empty source all send an empty list rather than null.
     */
    public static void populateMediaItems(Context context, String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>();
        PodcastManager pm = PodcastManager.getInstance(context);
        // The root always lists the same four menu nodes in this order: now playing, playlist,
        // recent, podcasts.
        if (ROOT_ID.equals(parentId)) {
            MediaBrowserCompat.MediaItem nowPlayingItem, playlistItem, recentItem, podcastsItem;
            nowPlayingItem = buildMenuItem(NOW_PLAYING_ID, context.getString(R.string.menu_air_now_playing));
            list.add(nowPlayingItem);

            playlistItem = buildMenuItem(PLAYLIST_ID, context.getString(R.string.menu_air_playlist));
            list.add(playlistItem);

            recentItem = buildMenuItem(RECENT_ID, context.getString(R.string.menu_air_recent_episodes));
            list.add(recentItem);

            podcastsItem = buildMenuItem(PODCASTS_ID, context.getString(R.string.menu_air_podcasts));
            list.add(podcastsItem);
        } else if (RECENT_ID.equals(parentId)) {
            // Each episode is paired with its show through showUid, because buildEpisodeItem needs
            // the show for its subtitle and its fallback image.
            List<PodcastEpisode> episodes = pm.getEpisodes(0, 0, 10);
            for (int i = 0; i < episodes.size(); i++) {
                PodcastEpisode episode = episodes.get(i);
                PodcastShow show = pm.getShow(episode.showUid);
                addEpisodeItem(context, show, episode, list);
            }
        } else if (NOW_PLAYING_ID.equals(parentId)) {
            PodcastPlay play = pm.getPlay();
            // With no play, or a play that is not valid, the now-playing node is sent empty.
            if (play != null && play.valid()) {
                List<PodcastEpisode> episodes = play.getActiveQueue();
                for (int i = 0; i < episodes.size(); i++) {
                    PodcastEpisode episode = episodes.get(i);
                    PodcastShow show = pm.getShow(episode.showUid);
                    addEpisodeItem(context, show, episode, list);
                }
            }
        } else if (PLAYLIST_ID.equals(parentId)) {
            PodcastPlay play = pm.getPlay();
            // The playlist node reads play.playlist directly, not the active queue, so its
            // contents can differ from the now-playing node.
            if (play != null && play.valid() && play.playlist.size() > 0) {
                for (int i = 0; i < play.playlist.size(); i++) {
                    PodcastEpisode episode = play.playlist.get(i);
                    PodcastShow show = pm.getShow(episode.showUid);
                    addEpisodeItem(context, show, episode, list);
                }
            }
        } else if (PODCASTS_ID.equals(parentId)) {
            List<PodcastShow> shows = pm.getAllShows();
            for (int i = 0; i < shows.size(); i++) {
                PodcastShow show = shows.get(i);
                addShowItem(context, show, list);
            }
        } else if (pm.hasShow(parentId)) {
            PodcastShow show = pm.getShow(parentId);
            List<PodcastEpisode> episodes = pm.queryEpisodes(parentId, 0, 0, 0);
            for (int i = 0; i < episodes.size(); i++) {
                PodcastEpisode episode = episodes.get(i);
                addEpisodeItem(context, show, episode, list);
            }
        }
        result.sendResult(list);
    }

    /**
     * Delegates to the validator, which is built from the allowed_media_browser_callers XML
     * resource and matches the calling package name together with its uid.
     */
    public static boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (_validator == null) {
            _validator = new AutomotivePackageValidator(context, R.xml.allowed_media_browser_callers);
        }

        return _validator.isKnownCaller(callingPackage, callingUid);
    }
}
