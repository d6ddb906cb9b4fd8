/*
 * Gives activities hooks for app-wide state changes. Each instance registers a local broadcast
 * receiver in onCreate for the six CoreApp actions and removes it in onDestroy. The receiver maps
 * each action to an overridable no-op method, so the hooks fire across the whole span from
 * creation to destruction, including while the activity is stopped.
 */
package com.zenvira.playapod.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class CoreActivity extends AppCompatActivity {

    private class AppStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Intents without an action are ignored; matching is case-insensitive, and unknown
            // actions do nothing.
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(CoreApp.ACTION_APP_LAUNCHED)) {
                onAppLaunched();
            } else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_BACKGROUND)) {
                onAppEnteredBackground();
            } else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_FOREGROUND)) {
                onAppEnteredForeground();
            } else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_UPGRADE_STARTED)) {
                onAppUpgradeStarted();
            } else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_UPGRADE_COMPLETE)) {
                onAppUpgradeComplete();
            } else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_CONFIG_REFRESHED)) {
                onRemoteConfigRefreshed();
            }

        }
    }

    private AppStateReceiver _appStateReceiver = null;

    protected void onAppEnteredBackground() {
        // Optional override from child classes.
    }

    protected void onAppEnteredForeground() {
        // Optional override from child classes.
    }

    protected void onAppLaunched() {
        // Optional override from child classes.
    }

    protected void onAppUpgradeComplete() {
        // Optional override from child classes.
    }

    protected void onAppUpgradeStarted() {
        // Optional override from child classes.
    }

    /**
     * Subclasses must call super.onCreate here, or no hooks are delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        // A new receiver for each activity instance, so each live activity gets its own callbacks.
        _appStateReceiver = new AppStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CoreApp.ACTION_APP_LAUNCHED);
        filter.addAction(CoreApp.ACTION_APP_BACKGROUND);
        filter.addAction(CoreApp.ACTION_APP_FOREGROUND);
        filter.addAction(CoreApp.ACTION_APP_UPGRADE_STARTED);
        filter.addAction(CoreApp.ACTION_APP_UPGRADE_COMPLETE);
        filter.addAction(CoreApp.ACTION_APP_CONFIG_REFRESHED);
        lbm.registerReceiver(_appStateReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check stops a second onDestroy from unregistering twice; clearing the field
        // marks the receiver as unregistered.
        if (_appStateReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(_appStateReceiver);
            _appStateReceiver = null;
        }
    }

    protected void onRemoteConfigRefreshed() {
        // Optional override from child classes.
    }

}
