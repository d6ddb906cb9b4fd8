/*
 * Hosts all settings screens in one navigation host, swapping among separate navigation graphs for
 * app settings, subscriptions, a single show's settings and filters. A bottom bar switches between
 * the app and subscription graphs. The start screen comes from the intent's EXTRA_SETTINGS_SCREEN
 * extra, or after recreation from the saved graph id, which setupOrRestoreView maps back to a
 * screen key. onDestinationChanged tracks the open show uid and the open app-settings child so
 * that tab switches and restores can reopen them. onSaveInstanceState writes these fields, and
 * onCreate reads them back before setupOrRestoreView runs.
 */
package com.zenvira.playapod.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastActivity;

public class SettingsActivity extends PodcastActivity implements NavController.OnDestinationChangedListener {
    public static final String EXTRA_SCREEN_APP = "settings_app";
    public static final String EXTRA_SCREEN_NOTIFICATIONS = "settings_notifications";
    public static final String EXTRA_SCREEN_SUBS = "settings_subs";
    public static final String EXTRA_SCREEN_SHOW = "settings_show";
    public static final String EXTRA_SCREEN_FILTERS = "settings_filters";

    public static final String EXTRA_SETTINGS_SCREEN = "settings_screen";

    public static final String TAG = "SettingsActivity";
    /**
     * Graph id saved before recreation; zero means a fresh start that reads the intent instead.
     */
    private int _restoredGraphId = 0;
    /**
     * Uid of the show whose settings are open, passed as the "show" argument; empty means none.
     */
    private String _showUid = "";
    /**
     * True once show settings were opened as their own root graph, so the subscriptions tab
     * reopens that graph instead of the subscriptions list.
     */
    private boolean _showSettingsAsRoot = false;
    /**
     * Last destination opened under the app settings start node, or zero when at the start, so
     * setAppSettingsGraph can return to it.
     */
    private int _currentAppTabChildId = 0;
    /**
     * Previous destination id, compared in onDestinationChanged to tell when the user has popped
     * back from a child screen.
     */
    private int _currentNavigationId = 0;

    /**
     * Pops the back stack down to startId (kept, since inclusive is false) before pushing, so
     * repeated calls leave only the start node and one child; single-top avoids stacking a second
     * copy of the same destination.
     */
    private void navigateTo(int destinationId, int startId, Bundle args) {
        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        NavOptions options = new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim)
                .setPopUpTo(startId, false)
                .build();

        NavHelper.navigateTo(controller, destinationId, args, options);
    }

    private void setAppSettingsGraph()
    {
        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        // Setting the graph resets the stack to its start node, so the remembered child must be
        // pushed again afterwards.
        NavHelper.setGraph(controller, R.navigation.nav_settings_app);
        if(_currentAppTabChildId != 0)
        {
            navigateTo(_currentAppTabChildId, R.id.node_settings_start, null);
        }
    }

    private void setFiltersGraph()
    {
        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        NavHelper.setGraph(controller, R.navigation.nav_settings_filters);
    }

    private void setSubscriptionsGraph()
    {
        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        NavHelper.setGraph(controller, R.navigation.nav_settings_subs);
        // Pushes the remembered show over the subscriptions list, so back returns to the list.
        if(_showUid != null && _showUid.length() > 0)
        {
            showShowSettings(_showUid, false);
        }
    }

    private void setupOrRestoreView() {
        int navItemId = 0;

        String startScreen = null;
        String title = getString(R.string.title_settings);

        // Maps the restored graph id back to a screen key; the subscriptions list graph gives
        // EXTRA_SCREEN_SUBS, and any id not listed, including the app graph, falls back to
        // EXTRA_SCREEN_APP.
        if(_restoredGraphId != 0)
        {
            switch(_restoredGraphId)
            {
                case R.id.node_settings_subsList:
                {
                    startScreen = EXTRA_SCREEN_SUBS;
                }
                break;
                case R.id.node_settings_filtersList:
                {
                    startScreen = EXTRA_SCREEN_FILTERS;
                }
                break;
                case R.id.node_settings_showNav:
                {
                    startScreen = EXTRA_SCREEN_SHOW;
                }
                break;
                default:
                    startScreen = EXTRA_SCREEN_APP;
            }
            // Cleared so that only the first setup after recreation uses the restored graph.
            _restoredGraphId = 0;
        }
        else {
            Intent intent = getIntent();
            startScreen = intent.getStringExtra(EXTRA_SETTINGS_SCREEN);
        }

        // A missing or empty extra opens app settings.
        if(startScreen == null || startScreen.length() == 0)
        {
            startScreen = EXTRA_SCREEN_APP;
        }

        if(startScreen.equalsIgnoreCase(EXTRA_SCREEN_APP))
        {
            title = getString(R.string.settings_app_title);
            setAppSettingsGraph();
            navItemId = R.id.node_tab_settings_app;
        }
        else if(startScreen.equalsIgnoreCase(EXTRA_SCREEN_SUBS))
        {
            title = getString(R.string.settings_subs_title);
            setSubscriptionsGraph();
            navItemId = R.id.node_tab_settings_subs;
        }
        else if(startScreen.equalsIgnoreCase(EXTRA_SCREEN_SHOW))
        {
            title = getString(R.string.settings_subs_title);

            // The uid always comes from the intent's "show" extra here, replacing any value
            // restored from saved state.
            Intent intent = getIntent();
            _showUid = intent.getStringExtra("show");
            if(_showUid == null) {
                _showUid = "";
            }

            _showSettingsAsRoot = true;

            // Opens the show graph as the root, with no subscriptions list beneath it.
            showShowSettings(_showUid, true);

            navItemId = R.id.node_tab_settings_subs;
        }
        else if(startScreen.equalsIgnoreCase(EXTRA_SCREEN_NOTIFICATIONS))
        {
            title = getString(R.string.title_settings_new_shows);
            setAppSettingsGraph();
            // The notification screen needs the app graph set first, because it is pushed over
            // that graph's start node.
            showNotificationSettings();
            navItemId = R.id.node_tab_settings_app;
        }
        else if(startScreen.equalsIgnoreCase(EXTRA_SCREEN_FILTERS))
        {
            title = getString(R.string.settings_filter_title);
            // navItemId stays zero for filters, so the bottom bar is hidden below.
            setFiltersGraph();
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(title);
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.nav_settings);
        bottomNavigationView.setVisibility((navItemId != 0 ? View.VISIBLE : View.GONE));
        if(navItemId != 0) {
            // The item is selected before the listener is attached, so this initial selection does
            // not set a graph a second time.
            bottomNavigationView.setSelectedItemId(navItemId);
            bottomNavigationView.setOnNavigationItemSelectedListener((MenuItem item) -> {
                if(item.getItemId() == R.id.node_tab_settings_app)
                {
                    setAppSettingsGraph();
                    return true;
                }
                else if(item.getItemId() == R.id.node_tab_settings_subs)
                {
                    // In show-as-root mode the subscriptions tab reopens the single show's graph
                    // rather than the list.
                    if(_showSettingsAsRoot && _showUid != null && _showUid.length() > 0)
                    {
                        showShowSettings(_showUid, true);
                    }
                    else{
                        setSubscriptionsGraph();
                    }
                    return true;
                }
                // Returning false for any other item leaves the selection unchanged.
                return false;
            });

            int colorResId = (ThemeUtils.isNightModeEnabled(this) ? R.color.colorAppContentTextSecondaryNight : R.color.colorAppContentTextSecondary);
            bottomNavigationView.setItemIconTintList(ThemeUtils.getColorList(this, colorResId));
        }
    }

    private void showNotificationSettings() {
        int startId = R.id.node_settings_start;
        int destId = R.id.node_settings_newshows;
        navigateTo(destId, startId, null);
    }

    /**
     * With asRoot the whole graph is replaced by the show graph, carrying the uid as its argument.
     * Otherwise the show destination is pushed over the subscriptions start node, so the
     * subscriptions graph must already be set.
     */
    private void showShowSettings(String show, boolean asRoot) {

        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);

        Bundle bundle = new Bundle();
        bundle.putString("show", show);

        if(asRoot)
        {
            NavHelper.setGraph(controller, R.navigation.nav_settings_show, bundle);
        }
        else {
            int startId = R.id.node_settings_subs_show_start;
            int destId = R.id.node_settings_subs_show;
            navigateTo(destId, startId, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to SettingsMediaHelper after the base class has seen them.
        SettingsMediaHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        EdgeUtils.enableEdgeToEdge(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);

        // Fields are restored before setupOrRestoreView runs, since it depends on them; a missing
        // app child id keeps its default of zero.
        if (savedInstanceState != null) {
            _restoredGraphId = savedInstanceState.getInt("graph_id", 0);
            _showUid = savedInstanceState.getString("show", "");
            _showSettingsAsRoot = savedInstanceState.getBoolean("show_as_root", false);
            _currentNavigationId = savedInstanceState.getInt("current_nav_id", 0);
            _currentAppTabChildId = savedInstanceState.getInt("current_app_child_id", _currentAppTabChildId);
        }

        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);

        if(controller != null) {
            // The listener is registered before setupOrRestoreView sets a graph, so the first
            // destinations are tracked too.
            controller.addOnDestinationChangedListener(this);
        }

        // These three nodes count as top level and show no up arrow; when up cannot navigate,
        // handleBackNavigation is called instead.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.node_settings_start,
                R.id.node_settings_subs_show_start,
                R.id.settings_filter)
                .setFallbackOnNavigateUpListener(() -> {
                    handleBackNavigation();
                    return true;
                })
                .build();

        NavigationUI.setupWithNavController(toolbar, controller, appBarConfiguration);

        setupOrRestoreView();
    }

    @Override
    public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        int graphId = controller.getGraph().getId();
        if(graphId == R.id.node_settings_subsList) {
            // Entering the show screen inside the subscriptions graph records which show is open.
            if(destination.getId() == R.id.node_settings_subs_show) {
                if(arguments != null) {
                    _showUid = arguments.getString("show", "");
                }
            }else if(destination.getId() == R.id.node_settings_subs_show_start){
                // Coming back from the show screen to the start node clears the uid, so a later
                // tab switch or restore does not reopen it.
                if(_currentNavigationId == R.id.node_settings_subs_show) {
                    _showUid = "";
                }
            }
        }
        else if(graphId == R.id.node_settings_appList) {
            // A child of app settings is remembered. On return to the start node it is forgotten
            // only if that child was the previous destination; for example, start to newshows sets
            // the child to newshows, and back to start clears it to zero.
            if(destination.getId() != R.id.node_settings_start) {
                _currentAppTabChildId = destination.getId();
            }else {
                if(_currentNavigationId == _currentAppTabChildId) {
                    _currentAppTabChildId = 0;
                }
            }
        }
        // Updated last, so the checks above still see the previous destination.
        _currentNavigationId = destination.getId();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed so the controller no longer holds this activity after it is
        // destroyed.
        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        if(controller != null) {
            controller.removeOnDestinationChangedListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        if(controller != null) {
            NavDestination currentGraph = controller.getGraph();
            // Only the graph id is saved, not the destination; setupOrRestoreView rebuilds the
            // screen from it.
            outState.putInt("graph_id", currentGraph.getId());
        }

        outState.putString("show", _showUid);
        outState.putBoolean("show_as_root", _showSettingsAsRoot);
        outState.putInt("current_nav_id", _currentNavigationId);
        outState.putInt("current_app_child_id", _currentAppTabChildId);
    }
}
