/*
 * Builds a tab group from a JSON array passed in the arguments, adding one FeaturedFragment tab
 * per entry that has a name. Each tab gets the entry's type and subtype plus the group title, and
 * the tab at the start index is selected after all tabs are added.
 */
package com.zenvira.playapod.view.featured;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.view.shared.TabHostFragment;

/**
 * Manages a tab group used to display specific types of feeds
 */
public class FeaturedTabFragment extends TabHostFragment {
    public static final String TAG = "FeaturedTabFragment";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(FeaturedFragment.EXTRA_NAME);
            if (title != null && title.length() > 0) {
                setActivityTitle(title);
            }

            JsonArray items = JsonHelper.arrayFromString(args.getString(FeaturedFragment.EXTRA_TABS, ""));
            int defaultTabs = args.getInt(FeaturedFragment.EXTRA_TABS_START, 0);
            if (items != null) {

                for (int i = 0, e = items.size(); i < e; ++i) {
                    JsonObject entry = JsonHelper.getJsonObjectFromArray(items, i);
                    if (entry == null) {
                        continue;
                    }

                    String id = JsonHelper.getStringForKey(entry, "name", "");
                    // Entries without a name are skipped; the name serves as the tab's id.
                    if (id.length() > 0) {
                        Bundle extras = new Bundle();
                        // Every tab carries the group title as its name, so FeaturedFragment uses
                        // that title rather than the subtype.
                        extras.putString(FeaturedFragment.EXTRA_NAME, title);
                        extras.putString(FeaturedFragment.EXTRA_TYPE, JsonHelper.getStringForKey(entry, "type", ""));
                        extras.putString(FeaturedFragment.EXTRA_SUBTYPE, JsonHelper.getStringForKey(entry, "subtype", ""));
                        addTab(FeaturedFragment.class.getName(), id, extras);
                    }
                }

                // Selects the index from EXTRA_TABS_START, or 0 if absent, and only once all tabs
                // exist.
                selectTab(defaultTabs);
            }
        }
    }
}
