/*
 * Starts the app through AppLauncher with no link and checks that the result is a MainActivity
 * whose nav host sits on web_podcast_layout_fragment, and that the drawer list shows every
 * expected action title. collectTexts walks a view tree depth-first and gathers the visible,
 * non-empty TextView strings; NavigationTest reuses it to find drawer rows by their title.
 */
package com.zenvira.playapod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Parent before children: a visible TextView with text adds its string, then a ViewGroup
     * recurses into each child in index order. Only the view's own visibility is checked, so a
     * visible TextView inside a GONE parent is still collected; duplicates are kept and empty text
     * is skipped.
     */
    public static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherOpensMainScreenWithDrawer() {
        Activity main = AppLauncher.launch(null);

        assertTrue(main instanceof MainActivity);
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        // With no subscriptions yet the main screen opens the directory's featured view.
        assertEquals(R.id.web_podcast_layout_fragment, nav.getCurrentDestination().getId());

        View drawerList = main.findViewById(R.id.navigation_list_view);
        assertNotNull(drawerList);
        List<String> items = new ArrayList<>();
        collectTexts(drawerList, items);
        // Each title is checked with contains, so row order and extra rows don't matter; the
        // failure message lists everything that was found.
        for (int id : new int[] { R.string.drawer_action_queue, R.string.drawer_action_featured,
                R.string.drawer_action_popular, R.string.drawer_action_categories,
                R.string.drawer_action_recommended, R.string.drawer_action_search,
                R.string.drawer_action_subscriptions, R.string.drawer_action_playlist,
                R.string.drawer_action_settings }) {
            assertTrue(items + " lacks " + main.getString(id), items.contains(main.getString(id)));
        }
    }
}
