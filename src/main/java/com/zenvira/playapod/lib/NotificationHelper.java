/*
 * NotificationHelper picks one of two builders in its constructor and hands it out through
 * getBuilder. Callers set fields on that BuilderInterface and then call build. On API 21 or higher
 * with isMediaStyle true, every call goes to a platform Notification.Builder carrying a
 * MediaStyle. Otherwise calls go to a support NotificationCompat.Builder, where the compact-view
 * and session-token calls do nothing. Both builders ignore a zero small icon and a null large
 * icon.
 */
package com.zenvira.playapod.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Provides a common interface to creating Media Style notifications for devices
 * that do not support it.
 */
@Deprecated
public class NotificationHelper {
    /**
     * Assigned only in the constructor, so one helper always feeds the same wrapped builder.
     */
    private BuilderInterface mBuilder;

    public NotificationHelper(Context context, boolean isMediaStyle) {
        // The media style path needs both a Lollipop or newer device and the caller's request. For
        // example, API 19 with isMediaStyle true still gets CompatBuilder, and API 23 with
        // isMediaStyle false gets it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isMediaStyle) {
            mBuilder = new MediaStyleBuilder(context);
        } else {
            mBuilder = new CompatBuilder(context);
        }
    }

    /**
     * Returns the same instance on every call, so settings made through separate getBuilder calls
     * add up until build.
     */
    public BuilderInterface getBuilder() {
        return mBuilder;
    }

    /**
     * The setters return void and cannot be chained. build returns a notification made from every
     * setting applied so far to the wrapped builder.
     */
    public interface BuilderInterface {
        void setContentTitle(CharSequence title);

        void setContentText(CharSequence text);

        void setSubText(CharSequence text);

        void setContentInfo(CharSequence info);

        void setContentIntent(PendingIntent intent);

        void setDeleteIntent(PendingIntent intent);

        void setWhen(long when);

        void setSmallIcon(int icon);

        void setLargeIcon(Bitmap b);

        void setPriority(int pri);

        void setOngoing(boolean ongoing);

        void addAction(int icon, String title, PendingIntent intent);

        void addExtras(Bundle extras);

        void setCategory(String category);

        void setVisibility(int visibility);

        void setShowActionsInCompactView(int... inCompactView);

        void setSessionToken(MediaSessionCompat.Token token);

        Notification build();
    }

    /**
     * Forwards each call to NotificationCompat.Builder. It is used below Lollipop or when media
     * style was not requested.
     */
    private class CompatBuilder implements BuilderInterface {
        private NotificationCompat.Builder mBuilder;
        public CompatBuilder(Context context) {
            mBuilder = new NotificationCompat.Builder(context);
        }

        @Override
        public void setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(CharSequence text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentInfo(CharSequence info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setSubText(CharSequence text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int icon) {
            // A zero resource id is skipped, so any icon set earlier stays in place.
            if (icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setLargeIcon(Bitmap b) {
            // A null bitmap is skipped, keeping any large icon set earlier.
            if (b != null) {
                mBuilder.setLargeIcon(b);
            }
        }

        @Override
        public void setPriority(int pri) {
            mBuilder.setPriority(pri);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        /**
         * Does nothing here. Compact-view indices only take effect in MediaStyleBuilder.
         */
        @Override
        public void setShowActionsInCompactView(int... inCompactView) {
        }

        /**
         * The token is dropped, so notifications built here are not linked to a media session.
         */
        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }
    }

    /**
     * The constructor only creates this class when SDK_INT is at least Lollipop, which makes the
     * platform MediaStyle and MediaSession types available.
     */
    @TargetApi(21)
    private class MediaStyleBuilder implements BuilderInterface {
        private Notification.Builder mBuilder;
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context context) {
            mBuilder = new Notification.Builder(context);
            // The style is kept in a field and attached once. Later setShowActionsInCompactView
            // and setSessionToken calls change this same object, so they still apply when build
            // runs.
            mMediaStyle = new Notification.MediaStyle();
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(CharSequence text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setSubText(CharSequence text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setContentInfo(CharSequence info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setSmallIcon(int icon) {
            if (icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setLargeIcon(Bitmap b) {
            if (b != null) {
                mBuilder.setLargeIcon(b);
            }
        }

        @Override
        public void setPriority(int pri) {
            mBuilder.setPriority(pri);
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setShowActionsInCompactView(int... inCompactView) {
            // The indices refer to actions in the order addAction was called. For example, after
            // three addAction calls, passing 0 and 2 shows the first and third actions in the
            // collapsed view.
            mMediaStyle.setShowActionsInCompactView(inCompactView);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            if (token != null) {
                // On API 21 and higher, getToken returns the framework token as a plain Object, so
                // it is cast for the platform MediaStyle. A null token leaves the style without a
                // session.
                MediaSession.Token t = (MediaSession.Token) token.getToken();
                mMediaStyle.setMediaSession(t);
            }
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }
    }
}
