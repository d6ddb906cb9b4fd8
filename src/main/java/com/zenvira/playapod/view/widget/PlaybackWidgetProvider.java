/*
 * Renders the home-screen playback widget and routes its button taps. sendWidgetUpdateRequest
 * broadcasts the standard update action with the placed widget ids. onReceive hands that broadcast
 * to AppWidgetProvider, which calls onUpdate. onUpdate builds one RemoteViews from
 * PodcastManager's current play and PodcastPlayer's state and pushes it to every id. Broadcasts
 * whose action starts with the app's package name are treated as widget button actions instead and
 * passed to SimpleRemoteControlReceiver.
 */
package com.zenvira.playapod.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.PendingIntentCompat;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.media.SimpleRemoteControlReceiver;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastPlayer;

/**
 * Home-screen widget showing the playing episode, its show and artwork, with a play/pause button.
 */
public class PlaybackWidgetProvider extends AppWidgetProvider {

    public static final String TAG = "PlaybackWidgetProvider";

    /**
     * Asks every placed widget to redraw. Nothing is sent when no widget is placed.
     */
    public static void sendWidgetUpdateRequest(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, PlaybackWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return;
        }

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // An explicit component means only this provider receives the update broadcast.
        intent.setComponent(new ComponentName(context, PlaybackWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Button actions carry the package name prefix and go to the remote control handling as
        // coming from the widget; everything else is a widget broadcast.
        String action = intent.getAction();
        // The standard widget actions start with android.appwidget, not the package name, so they
        // reach super and, for updates, onUpdate.
        if (action != null && action.startsWith(context.getPackageName())) {
            SimpleRemoteControlReceiver.handleIntent(context, intent, true);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PodcastManager manager = PodcastManager.getInstance(context);
        // When no episode is playing, play is null and the else branch shows the app name and
        // default artwork.
        PodcastPlay play = manager.hasPlayingEpisode() ? manager.getPlay() : null;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_playback);
        PendingIntent contentIntent;
        if (play != null) {
            views.setTextViewText(R.id.widget_title, play.episode.getDisplayTitle(""));
            views.setTextViewText(R.id.widget_subtitle, play.show.getDisplayTitle());
            Bitmap artwork = play.artwork.bitmap();
            // An episode without loaded artwork falls back to the default drawable instead of
            // keeping the previous image.
            if (artwork != null) {
                views.setImageViewBitmap(R.id.widget_artwork, artwork);
            } else {
                views.setImageViewResource(R.id.widget_artwork, R.drawable.default_artwork);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
            // each update points the tap at the current play's back stack. Request code 21 keeps
            // it apart from the button's code 20.
            contentIntent = PendingIntentCompat.getStackIntent(Utils.buildNowPlayingBackStack(context, play), 21, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_subtitle, "");
            views.setImageViewResource(R.id.widget_artwork, R.drawable.default_artwork);
            contentIntent = PendingIntentCompat.getActivity(context, 21, Utils.buildAppContentIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // With no play the button always shows play, whatever the player reports.
        boolean playing = play != null && PodcastPlayer.sharedInstance(context).isPlaying();
        views.setImageViewResource(R.id.widget_play_pause, playing ? R.drawable.ic_pause_circle_24dp : R.drawable.ic_play_circle_24dp);
        views.setOnClickPendingIntent(R.id.widget_play_pause, SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetProvider.class, 20, "ACTION_PLAY_PAUSE"));
        views.setOnClickPendingIntent(R.id.widget_root, contentIntent);

        Log.d(TAG, "Updating " + appWidgetIds.length + " widget(s), playing: " + playing);
        // One RemoteViews goes to all ids, so every placed widget shows the same content.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
