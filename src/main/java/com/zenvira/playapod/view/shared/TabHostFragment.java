/*
 * Shows a set of child fragments as swipeable pages in a ViewPager2, with their tabs drawn in the
 * activity's TabLayout from getActivityTabs. Subclasses register tabs with addTab, giving a
 * fragment class name, a title and optional arguments. The adapter creates each page on demand
 * through a fragment factory. The tab list stays across view recreation, while the pager, adapter
 * and mediator are built in onViewCreated and released in onDestroyView. A selectTab call made
 * before the view exists is stored and applied once the pager is attached.
 */
package com.zenvira.playapod.view.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for creating a tabbed fragment that keeps track and manages the lifecycle of it's child fragments. Subclasses must initialize the host and add the tabs.
 */
public abstract class TabHostFragment extends PodcastFragment {
    public static final String TAG = "TabHostFragment";

    /**
     * One tab entry: the class name handed to the fragment factory, the label shown on the tab,
     * and arguments that are set on the created fragment when not null.
     */
    protected static class TabItem {
        String title = "";
        String className = "";
        Bundle args;

        static TabItem newTab(String className, String name, Bundle args) {
            TabItem item = new TabItem();
            item.className = className;
            item.title = name;
            item.args = args;
            return item;
        }
    }

    /**
     * Tab entries in display order; the adapter and the mediator both index this list by page
     * position, and onDestroyView does not clear it.
     */
    private List<TabItem> _tabs = new ArrayList<>();
    private TabFragmentAdapter _hostAdapter;
    private ViewPager2 _hostPager;
    private TabLayout _tabLayout;
    private TabLayoutMediator _tabMediator;
    /**
     * Index from a selectTab call made while no pager existed; -1 means nothing is pending.
     */
    private int _startTab;

    public TabHostFragment() {
        _startTab = -1;
    }

    /**
     * Add a fragment to the current page.
     *
     * @param fragmentClassName Name of the Fragment class (class name, not title)
     */
    protected void addTab(String fragmentClassName, String title, Bundle args) {
        if(_tabs != null) {
            _tabs.add(TabItem.newTab(fragmentClassName, title, args));
            // Without a view there is no adapter yet, and the new tab is picked up when
            // onViewCreated builds one.
            if(_hostAdapter != null)
                _hostAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_host, container, false);
    }

    @Override
    public void onDestroyView() {
        // The mediator is detached first so the activity's TabLayout, which outlives this view,
        // stops following this pager.
        _tabMediator.detach();
        _tabMediator = null;

        _hostPager.setAdapter(null);

        _hostPager = null;
        _hostAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        _hostPager = v.findViewById(R.id.host_pager);
        _tabLayout = getActivityTabs();
        // Tab labels are copied from the tab list by position; a position outside the list leaves
        // that tab's text unset.
        _tabMediator = new TabLayoutMediator(_tabLayout, _hostPager, (tab, position) -> {
            if(position >= 0 && position < _tabs.size()) {
                tab.setText(_tabs.get(position).title);
            }
        });

        _hostAdapter = new TabFragmentAdapter(this);
        _hostPager.setAdapter(_hostAdapter);
        // Every page change invalidates the activity's options menu so its items can be rebuilt
        // for the new page.
        _hostPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                invalidateActivityOptionsMenu();
            }
        });
        _tabMediator.attach();
        // A pending index is applied only after attach so the tabs and pager agree; e.g.
        // selectTab(2) before the view exists stores 2, lands here, then resets to -1.
        if(_startTab >= 0) {
            selectTab(_startTab);
            _startTab = -1;
        }
    }

    /**
     * Select one of the tabs by index
     *
     * @param index Index of the tab to select
     */
    protected void selectTab(int index) {
        // Before the view exists the index is only remembered, and a later call overwrites an
        // earlier pending one.
        if(_hostAdapter == null || _hostPager == null) {
            _startTab = index;
        } else {
            // Out-of-range indices are ignored, and the jump is not animated.
            if(index >= 0 && index < _hostAdapter.getItemCount())
                _hostPager.setCurrentItem(index, false);
        }
    }

    private class TabFragmentAdapter extends FragmentStateAdapter {
        TabFragmentAdapter(Fragment f) {
            super(f);
        }

        @Override
        public Fragment createFragment(int position) {
            // A failed lookup or a thrown exception is logged and falls through to an empty
            // placeholder Fragment, so the pager always receives a page.
            try {
                // Grab the tab
                TabItem item = _tabs.get(position);

                // Create the fragment programmatically using the correct factory
                FragmentFactory factory = getFragmentFactory();
                if(factory != null) {
                    Fragment f = factory.instantiate(getClass().getClassLoader(), item.className);
                    // Add arguments if needed
                    if(item.args != null)
                        f.setArguments(item.args);
                    return f;
                } else {
                    Log.e(TAG, "Failed to instantiate fragment with class: " + item.className);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to create fragment: " + e.getMessage());
            }

            // Failsafe case
            return new Fragment();
        }

        FragmentFactory getFragmentFactory() {
            FragmentManager manager = getFragmentManager();
            if(manager == null)
                return null;
            return manager.getFragmentFactory();
        }

        FragmentManager getFragmentManager() {
            FragmentManager manager = null;

            // The child manager is tried first; the parent manager only if that throws, and null
            // is returned if both throw.
            try {
                return getChildFragmentManager();
            } catch(Exception e) {
                Log.e(TAG, "Failed to get child fragment manager: " + e.getMessage());
            }

            try {
                manager = getParentFragmentManager();
            } catch(Exception e) {
                Log.e(TAG, "Failed to get parent fragment manager: " + e.getMessage());
            }

            return manager;
        }

        @Override
        public int getItemCount() {
            return _tabs.size();
        }
    }
}
