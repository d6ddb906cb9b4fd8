/*
 * Hosts a single EpisodeListFragment under a toolbar with an up button. The fragment is built from
 * three intent extras: the show id string under "show" and the integers under "filter" and
 * "limit", each of which is 0 when absent.
 */
package com.zenvira.playapod.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.zenvira.playapod.R;
import com.zenvira.playapod.view.fragment.EpisodeListFragment;

public class EpisodeListActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_template);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		String showId = intent.getStringExtra("show");
		int showFilter = intent.getIntExtra("filter", 0);
		int showListType = intent.getIntExtra("limit", 0);

		EpisodeListFragment listFragment = EpisodeListFragment.newInstance(showId, showFilter, showListType);
		// The transaction calls below put the fragment into fragmentContainer with the tag
		// EpisodeListFragment. They run on every onCreate, including when savedInstanceState is
		// not null.
		FragmentTransaction transaction = getSupportFragmentManager().a();
		transaction.b(R.id.fragmentContainer, listFragment, "EpisodeListFragment");
		transaction.d();
	}
}
