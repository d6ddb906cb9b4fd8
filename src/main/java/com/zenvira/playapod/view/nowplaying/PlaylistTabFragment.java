/*
 * Builds two episode list tabs, Queue and My Playlist. Each is an EpisodeListFragment told which
 * list to load through its "show" argument, with zero limit, zero filter flags and empty filter
 * JSON. When the fragment has arguments, their "queue" value picks the starting tab.
 */
package com.zenvira.playapod.view.nowplaying;

import android.os.Bundle;

import com.zenvira.playapod.view.episodes.EpisodeListFragment;
import com.zenvira.playapod.view.shared.TabHostFragment;

public class PlaylistTabFragment extends TabHostFragment {

    public static final String TAG = "PlaylistTabFragment";

    /**
     * A null show id becomes an empty string, so the "show" key is always present.
     */
    private Bundle getEpisodeArgs(String showUid) {
        if (null == showUid) {
            showUid = "";
        }

        Bundle args = new Bundle();
        args.putInt("limit", 0);
        args.putInt("filter_flags", 0);
        args.putString("filter_json", "");
        args.putString("show", showUid);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addTab(EpisodeListFragment.class.getName(), "Queue", getEpisodeArgs("queue"));
        addTab(EpisodeListFragment.class.getName(), "My Playlist", getEpisodeArgs("playlist"));

        // If we were launched from somewhere else, check which tab to select
        Bundle args = getArguments();
        if (null != args) {
            String queue = args.getString("queue", "");
            if (null == queue || queue.length() == 0) {
                queue = "queue";
            }

            // For example, "playlist" selects index 1, while "queue", any other value or an empty
            // one selects index 0. With no arguments no tab is selected here.
            if ("playlist".equals(queue)) {
                selectTab(1);
            } else {
                selectTab(0);
            }
        }
    }
}
