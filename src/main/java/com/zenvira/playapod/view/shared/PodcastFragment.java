/*
 * Provides the base behaviour for the app's fragments. Between onStart and onStop each fragment is
 * registered with the shared player, the podcast manager, the transfers manager and a local
 * broadcast receiver for config refreshes, and all four registrations are removed in onStop. The
 * listener callbacks are empty defaults that subclasses override for the events they need. The
 * remaining helpers reach into the host activity for tabs, the action bar, the title and the
 * now-playing bar, and each becomes a no-op or returns null or empty when the fragment has no
 * activity. PodcastActivity consults onBackPressed before its own navigation.
 */
package com.zenvira.playapod.view.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.PodcastManager;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.firebase.FirebaseManager;
import com.zenvira.playapod.lib.webclient.TransfersManager;
import com.zenvira.playapod.model.PodcastPlayer;
import com.zenvira.playapod.utils.ThemeUtils;

import java.util.Map;

/**
 * Base class for all podcast fragments
 */

public abstract class PodcastFragment extends Fragment implements PodcastManager.PodcastUpdateListener, PodcastPlayer.PlayerBroadcastListener, TransfersManager.TransferListener {
    public static final String TAG = "PodcastFragment";

    /**
     * Non-null only while registered. The register and unregister helpers check it, so the
     * receiver is never added twice or removed when it was not added.
     */
    private AppNotificationReceiver _appReceiver = null;
    /**
     * Forwards the config-refreshed local broadcast to onAppConfigRefreshed. A null context, a
     * null intent and a null or empty action are all ignored.
     */
    public class AppNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(context != null && intent != null) {
                String action = intent.getAction();
                if (action != null && action.length() != 0) {
                    if("com.zenvira.playapod.APP_CONFIG_REFRESHED".equals(action)) {
                        // Configuration was updated
                        onAppConfigRefreshed();
                    }
                }
            }
        }
    }

    /**
     * Registers on the LocalBroadcastManager of the application context, which is the same
     * instance unregisterAppReceiver uses. Repeated calls register only once because of the null
     * check.
     */
    protected void registerAppReceiver() {
        if(_appReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenvira.playapod.APP_CONFIG_REFRESHED");

            // Register a local broadcast receiver for app config refreshes
            _appReceiver = new AppNotificationReceiver();
            LocalBroadcastManager.getInstance(PodcastApp.sharedInstance()).registerReceiver(_appReceiver,filter);
        }
    }
    protected void unregisterAppReceiver() {
        if(_appReceiver != null) {
            LocalBroadcastManager.getInstance(PodcastApp.sharedInstance()).unregisterReceiver(_appReceiver);
            _appReceiver = null;
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onAppConfigRefreshed() {}

    /**
     * Runs on every resume. Unless a subclass overrides getAnalyticsName, a null name is passed;
     * the class part is the simple name of the runtime subclass.
     */
    protected void setAnalyticsScreen() {
        FirebaseManager.setCurrentScreen(getAnalyticsName(),getAnalyticsClass());
    }

    protected String getAnalyticsName() {
        return null;
    }

    protected String getAnalyticsClass() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        setAnalyticsScreen();
    }

    /**
     * Each registration here is matched by a removal in onStop, and the receiver helper guards
     * against double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        PodcastPlayer inst = PodcastPlayer.sharedInstance(getContext());
        inst.addPlayerCallbackListener(this);
        PodcastManager manager = PodcastManager.getInstance(getContext());
        manager.addListener(this);
        TransfersManager transferManager = TransfersManager.sharedInstance(getActivity());
        transferManager.addTransferListener(this);
        registerAppReceiver();
    }

    /**
     * Removes exactly the registrations made in onStart, so a stopped fragment gets no callbacks
     * from these sources.
     */
    @Override
    public void onStop() {
        super.onStop();
        PodcastPlayer inst = PodcastPlayer.sharedInstance(getContext());
        inst.removePlayerCallbackListener(this);
        PodcastManager manager = PodcastManager.getInstance(getContext());
        manager.removeListener(this);
        TransfersManager transferManager = TransfersManager.sharedInstance(getActivity());
        transferManager.removeTransferListener(this);
        unregisterAppReceiver();
    }

    protected Intent getActivityIntent() {
        Activity activity = getActivity();
        if(activity != null) {
            return activity.getIntent();
        }
        return null;
    }

    protected TabLayout getActivityTabs() {
        Activity activity = getActivity();
        if(activity == null) {
            return null;
        }
        return (TabLayout)activity.findViewById(R.id.tabLayout);
    }

    protected void showActivityTabs() {
        View topTabs = getActivityTabs();
        if(topTabs != null) {
            topTabs.setVisibility(View.VISIBLE);
        }
    }

    protected void hideActivityTabs() {
        View topTabs = getActivityTabs();
        if(topTabs != null) {
            topTabs.setVisibility(View.GONE);
        }
    }

    protected void invalidateActivityOptionsMenu() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    protected void finishActivity() {
        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * Returns null when the host is not a PodcastActivity or the fragment is detached, so the
     * media bar helpers below do nothing in those cases.
     */
    protected PodcastActivity getPodcastActivity() {
        Activity activity = getActivity();
        if(activity instanceof PodcastActivity) {
            return (PodcastActivity)activity;
        }
        return null;
    }

    protected void showMediaBar() {
        PodcastActivity activity = getPodcastActivity();
        if(activity != null) {
            activity.showMediaBar();
        }
    }

    protected void hideMediaBar() {
        PodcastActivity activity = getPodcastActivity();
        if(activity != null) {
            activity.hideMediaBar();
        }
    }

    /**
     * A null activity passes the cast and yields null. A host that is not an AppCompatActivity
     * throws ClassCastException at the cast.
     */
    protected ActionBar getActionBar() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity == null) {
            return null;
        }
        return activity.getSupportActionBar();
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }
    }

    protected void showActionbar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.show();
        }
    }

    protected void setActionBarUpEnabled(boolean upEnabled) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(upEnabled);
        }
    }

    protected void setActionBarUpDrawable(int resourceId) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setHomeAsUpIndicator(resourceId);
        }
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Never returns null: without an action bar or a title it returns an empty string.
     */
    protected String getActionBarTitle() {
        ActionBar actionBar = getActionBar();
        if(actionBar == null) {
            return "";
        }
        CharSequence seq = actionBar.getTitle();
        if(seq == null) {
            return "";
        }
        return seq.toString();
    }

    protected void setActivityTitle(String title) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.setTitle(title);
        }
    }

    protected void setActionBarTint(int color) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Restores the theme's colorPrimary as the action bar background.
     */
    protected void resetActionBarTint() {
        setActionBarTint(ThemeUtils.getColorAttribute(getActivity(),R.attr.colorPrimary));
    }

    /**
     * Returning true tells PodcastActivity the press was consumed, which stops its fragment search
     * and navigation. The default false lets it continue.
     */
    public boolean onBackPressed() {
        return false;
    }

    // implementation of PodcastManager.PodcastUpdateListener
    @Override
    public void onPodcastUpdate(Map<String,Object> details) {

    }

    // implementation of PodcastPlayer.PlayerBroadcastListener
    @Override
    public void onReceivePlayerCallback(Context context, Intent intent) {

    }

    // implementation of TransfersManager.TransferListener
    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {

    }

    /**
     * Progress events arrive here for every transfer while the fragment is started, and they are
     * ignored unless a subclass overrides this method.
     */
    @Override
    public void onTransferProgress(TransfersManager.TransferTask task,float progress) {

    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {

    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {

    }

}
