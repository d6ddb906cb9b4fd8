/*
 * Hosts the now playing fragment under its own toolbar. The toolbar's built-in title is turned
 * off, and the overridden setTitle writes the page title into a custom titleLabel text view
 * instead. onCreate sets the layout, the title and the toolbar, then hands a new
 * NowPlayingFragment to a support fragment transaction for fragmentContainer under the tag
 * "NowPlayingFragment". The action bar's home button closes the activity.
 */
package com.zenvira.playapod.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenvira.playapod.R;
import com.zenvira.playapod.view.fragment.NowPlayingFragment;

/*
   NowPlayingActivity.java
   Activity that shows a single now playing podcast.
 */
public class NowPlayingActivity extends BaseActivity {

    //*******************************************************************************************
    // Creation / Initialization
    //*******************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // Runs after setContentView so the overridden setTitle can find titleLabel in the inflated
        // layout.
        setTitle(getString(R.string.podcast));

        // Set support toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // The toolbar's own title is hidden because titleLabel shows the title instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Setup now playing fragment
        NowPlayingFragment fragment = NowPlayingFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().a();
        transaction.b(R.id.fragmentContainer, fragment, "NowPlayingFragment");
        transaction.d();
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes an empty string, so the base setTitle and the label both receive a
        // non-null value.
        if(title == null) {
            title = "";
        }

        super.setTitle(title);

        // Update custom title
        TextView titleTextView = (TextView)findViewById(R.id.titleLabel);
        // The lookup returns null if the layout has no titleLabel, and then only the window title
        // changes.
        if(titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    //*******************************************************************************************
    // Events
    //*******************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;

        // Action bar back button pressed
        if(item.getItemId() == android.R.id.home) {
            finish();

        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }
}
