/*
 * Hosts the now playing screens in a navigation container under an edge-to-edge toolbar. The
 * toolbar is wired to the NavController with podcastTabsFragment as the top-level destination, and
 * navigating up past it falls back to handleBackNavigation. A true "show_queue" extra jumps
 * straight to nowPlayingPodcastTabsFragment and passes all of the intent's extras as its
 * arguments.
 */
package com.zenvira.playapod.view.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.NavHelper;
import com.zenvira.playapod.lib.utils.EdgeUtils;
import com.zenvira.playapod.utils.ThemeUtils;
import com.zenvira.playapod.view.shared.PodcastActivity;

public class NowPlayingActivity extends PodcastActivity {

    public static final String TAG = "NowPlayingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(ThemeUtils.getThemeId(this));
        setContentView(R.layout.activity_nowplaying);

        // Set the activity title
        setTitle(getString(R.string.now_playing));

        // Enable edge to edge layout
        EdgeUtils.enableEdgeToEdge(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add padding to the toolbar for edge to edge layouts
        EdgeUtils.setSafePadding(toolbar, EdgeUtils.Sides.ALL_BUT_BOTTOM);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // The built-in title is hidden. setTitle below writes the text into the layout's own
            // title_label instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Find our nav controller and appbar configuration
        NavController navController = NavHelper.findNavController(this, R.id.fragment_container);

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(R.id.podcastTabsFragment)
                .setFallbackOnNavigateUpListener(() -> {
                    handleBackNavigation();
                    return true;
                }).build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        // Check how we were launched
        Intent intent = getIntent();
        // The extra is removed even when it is false, so later reads of this intent do not trigger
        // the queue navigation again.
        if (intent.hasExtra("show_queue")) {
            boolean showQueue = intent.getBooleanExtra("show_queue", false);
            if (showQueue) {
                // Navigate to queue
                NavHelper.navigateTo(navController, R.id.nowPlayingPodcastTabsFragment, intent.getExtras(), null);
            }

            // Clear the extra
            intent.removeExtra("show_queue");
        }

    }

    /**
     * A null title becomes an empty string. The text is copied into title_label only when the
     * layout has one, which is why onCreate calls setTitle after setContentView.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (null == title) {
            title = "";
        }

        super.setTitle(title);

        // Set the title label
        TextView titleLabel = findViewById(R.id.title_label);
        if (null != titleLabel) {
            titleLabel.setText(title);
        }
    }
}
