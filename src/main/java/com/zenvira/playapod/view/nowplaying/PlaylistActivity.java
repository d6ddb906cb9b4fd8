/*
 * Hosts the playlist screens in a navigation container with an edge-to-edge toolbar. When launched
 * with a "queue" extra, it resets the nav graph to nav_playlist with the intent extras as start
 * arguments. The toolbar treats episodeListFragment as the top level and falls back to
 * handleBackNavigation when up cannot go further. A destination listener shows a back arrow and
 * the activity tabs on the episode list, and hides the tabs on experimentalTabsFragment.
 */
package com.zenvira.playapod.view.nowplaying;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastActivity;

public class PlaylistActivity extends PodcastActivity {

    public static final String TAG = "NowPlayingQueueActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(ThemeUtils.getThemeId(this));
        setContentView(R.layout.activity_playlist);

        // Enable edge to edge layout
        EdgeUtils.enableEdgeToEdge(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add padding to the toolbar for edge to edge layouts
        EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);

        // Find our nav controller and appbar configuration
        NavController navController = NavHelper.findNavController(this, R.id.fragment_container);

        // If we were launched with the queue, show the queue fragment
        Bundle args = getIntent().getExtras();
        if (null != args) {
            if (args.containsKey("queue")) {
                // Without a "queue" key the container keeps its own graph and start arguments.
                navController.setGraph(R.navigation.nav_playlist, args);
            }
        }

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(R.id.episodeListFragment)
                .setFallbackOnNavigateUpListener(() -> {
                    handleBackNavigation();
                    return true;
                }).build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // The up arrow is turned on even at this top-level destination. Tapping it goes
            // through the fallback listener to handleBackNavigation. Destinations other than these
            // two leave the tabs as they are.
            if (destination.getId() == R.id.episodeListFragment) {
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.setDisplayHomeAsUpEnabled(true);

                    // Set the back arrow
                    Drawable d = ContextCompat.getDrawable(actionBar.getThemedContext(), R.drawable.ic_baseline_arrow_back_24);
                    actionBar.setHomeAsUpIndicator(d);
                }
                showActivityTabs();
            } else if (destination.getId() == R.id.experimentalTabsFragment) {
                hideActivityTabs();
            }
        });
    }
}
