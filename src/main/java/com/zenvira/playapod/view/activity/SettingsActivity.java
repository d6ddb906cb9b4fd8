/*
 * Shows one of several settings screens, chosen by the "settings_screen" intent extra, by swapping
 * framework fragments into fragmentContainer. The app screen also shows a bottom navigation bar
 * whose two tabs switch between the app settings fragment and the show list fragment. The show and
 * notification screens hide that bar. Each show method creates its fragment on first use, keeps it
 * in a field and reuses it later. launchSettings starts two instances, so the show settings sit on
 * top of the app settings and going back reveals the show list tab.
 */
package com.zenvira.playapod.view.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zenvira.playapod.R;
import com.zenvira.playapod.PrefSummaryHelper;
import com.zenvira.playapod.view.fragment.SettingsAppFragment;
import com.zenvira.playapod.view.fragment.SettingsNotificationsFragment;
import com.zenvira.playapod.view.fragment.SettingsShowFragment;
import com.zenvira.playapod.view.fragment.SettingsShowListFragment;

/*
   SettingsActivity.java
   Activity that shows app / show settings in a tabbed format.
 */
public class SettingsActivity extends BaseActivity {

    //*******************************************************************************************
    // Properties
    //*******************************************************************************************
    private SettingsShowListFragment showListFragment;
    /**
     * These stay null until their show method first runs; switching tabs back and forth then
     * reuses the same instances.
     */
    private SettingsShowFragment showFragment;
    private SettingsAppFragment appFragment;
    private SettingsNotificationsFragment notificationsFragment;

    //*******************************************************************************************
    // Creation / Initialization
    //*******************************************************************************************
    public static void launchSettings(Context context, String showUid) {

        // Launch app settings on the show list tab
        Intent appIntent = new Intent(context, SettingsActivity.class);
        // This first activity opens the app screen, and its start_tab extra selects the show list
        // tab instead of the default app tab.
        appIntent.putExtra("settings_screen", "settings_app");
        appIntent.putExtra("start_tab", R.id.showItem);
        context.startActivity(appIntent);

        // Launch the show settings on top of it
        Intent intent = new Intent(context, SettingsActivity.class);
        // Started second, this activity lands above the first; its show extra carries the uid that
        // showShowSettings passes on to the fragment.
        intent.putExtra("settings_screen", "settings_show");
        intent.putExtra("show", showUid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Set support toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find out which settings screen to show, default to app if not set
        String settingsScreen = getIntent().getStringExtra("settings_screen");
        // A missing or empty extra falls back to the app screen, so a plain launch with no extras
        // shows app settings with navigation.
        if(settingsScreen == null || settingsScreen.length() == 0) {
            settingsScreen = "settings_app";
        }

        boolean showNavigation = false;
        String titleText = getString(R.string.settings);
        // Matching ignores case. A value that matches none of the three names leaves the container
        // empty, the title as Settings and the navigation hidden.
        if(settingsScreen.equalsIgnoreCase("settings_app")) {
            showNavigation = true;
            titleText = getString(R.string.settings);
            showAppSettings();

        } else if(settingsScreen.equalsIgnoreCase("settings_show")) {
            titleText = getString(R.string.show_settings);
            String uid = getIntent().getStringExtra("show");
            // A missing show extra becomes an empty uid rather than null before it goes into the
            // fragment arguments.
            if(uid == null) {
                uid = "";
            }
            showShowSettings(uid);

        } else if(settingsScreen.equalsIgnoreCase("settings_notifications")) {
            titleText = getString(R.string.notification_settings);
            showNotificationSettings();
        }

        // Setup action bar and navigation bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(titleText);
        }

        // Bottom navigation is only shown for the app settings screen
        BottomNavigationView bottomNavView = (BottomNavigationView)findViewById(R.id.bottomNavView);
        // GONE rather than INVISIBLE, so on the show and notification screens the bar takes no
        // layout space.
        bottomNavView.setVisibility(showNavigation ? View.VISIBLE : View.GONE);

        if(showNavigation) {

            // Handle item selection
            bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Returning false for any other item tells the view not to mark it as
                    // selected.
                    boolean itemSelected = true;

                    // Set screen for selected item
                    if(menuItem.getItemId() == R.id.appItem) {
                        showAppSettings();

                    } else if(menuItem.getItemId() == R.id.showItem) {
                        showShowList();

                    } else {
                        itemSelected = false;
                    }

                    return itemSelected;
                }
            });

            // Setup navigation items
            int startTab = getIntent().getIntExtra("start_tab", R.id.appItem);
            // This runs after the listener is attached, so selecting the start tab also swaps in
            // that tab's fragment. With start_tab set to showItem, the app fragment added earlier
            // is replaced by the show list.
            bottomNavView.setSelectedItemId(startTab);
            // The icon tint follows the night mode setting, using the night or the light color
            // state list.
            if(PrefSummaryHelper.isNightMode(this)) {
                bottomNavView.setItemIconTintList(PrefSummaryHelper.getColorStateList(this, R.color.navigation_item_background_night));
            } else {
                bottomNavView.setItemIconTintList(PrefSummaryHelper.getColorStateList(this, R.color.navigation_item_background_light));
            }
        }
    }

    private void showAppSettings() {
        if(appFragment == null) {
            appFragment = new SettingsAppFragment();
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in the container, so only one settings screen is
        // attached at a time.
        fragmentTransaction.replace(R.id.fragmentContainer, appFragment, "SettingsAppFragment");
        // commitAllowingStateLoss lets the swap go through even after the activity state was
        // saved, but such a change may not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showShowList() {
        if(showListFragment == null) {
            showListFragment = new SettingsShowListFragment();
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, showListFragment, "SettingsShowListFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showShowSettings(String uid) {
        if(showFragment == null) {
            showFragment = new SettingsShowFragment();
        }

        // Set uid for show so fragment can read it in onCreate
        Bundle args = new Bundle();
        args.putString("show", uid);
        // The arguments are set before the transaction commits, so the fragment can read the show
        // uid when it is created.
        showFragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, showFragment, "SettingsShowFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showNotificationSettings() {
        if(notificationsFragment == null) {
            notificationsFragment = new SettingsNotificationsFragment();
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, notificationsFragment, "SettingsNotificationsFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    //*******************************************************************************************
    // Events
    //*******************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes only this instance; when started by launchSettings, the app settings
        // instance below it remains.
        boolean eventHandled = true;

        // Action bar back button pressed, close settings
        if(item.getItemId() == android.R.id.home) {
            finish();

        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }
};
