/*
 * Supplies the Cast framework with its configuration: the receiver application id, and media
 * options that send both the cast media notification and the expanded controller to
 * NowPlayingActivity. The framework calls these methods itself rather than app code.
 */
package com.zenvira.playapod.lib.cast.v3;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.SessionProvider;
import com.zenvira.playapod.view.nowplaying.NowPlayingActivity;

import java.util.List;

/**
 * Provides cast options for the Cast SDK.
 */
public class GoogleCastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Tapping the cast media notification opens NowPlayingActivity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(NowPlayingActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(NowPlayingActivity.class.getName())
                .setNotificationOptions(notificationOptions)
                .build();
        // Stopping the receiver when a session ends matches GoogleCastHelper.disconnectSession,
        // which also asks for the receiver to be stopped.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setCastMediaOptions(mediaOptions)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    /**
     * No session providers beyond the default cast one are offered.
     */
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    /* You can add additional SessionProviders if your app is aware of different types of receiver
       applications. */
        return null;
    }
}
