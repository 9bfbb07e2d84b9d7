/*
 * Shows the user's downloaded episodes in a vertical RecyclerView backed by
 * DownloadRecyclerAdapter, with a mini player fragment in the playerFrame container. onCreate sets
 * up the toolbar, the list and an empty-state view. onResume then decides whether that empty-state
 * view is shown, based on how many entries TheHelper.getDownloads returns. Tapping the empty-state
 * view opens LocalSearchActivity preset to the "status:downloaded" search term.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.calrelor.audvelapp.adapters.DownloadRecyclerAdapter;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;

public class DownloadManagerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    DownloadRecyclerAdapter downloadRecyclerAdapter;
    LinearLayout noDownloads;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the views inflated from the layout pick it
        // up.
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_download_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just called
        // with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Downloads");

        noDownloads = (LinearLayout) findViewById(R.id.noDownloads);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this);
        downloadRecyclerAdapter = new DownloadRecyclerAdapter(this);

        recyclerView.setAdapter(downloadRecyclerAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        noDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("clicked!!");
                Intent i = new Intent(DownloadManagerActivity.this, LocalSearchActivity.class);
                i.putExtra("term", "status:downloaded");
                startActivity(i);
            }
        });

        // The mini player is added only on first creation. After a configuration change the
        // fragment manager restores the "player" fragment itself, and adding it again would put a
        // second copy in playerFrame.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player").commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, not once in onCreate, so coming back to this screen
        // refreshes the empty state: any entry hides the placeholder, and zero entries show it.
        if (TheHelper.getDownloads(this, false).size() > 0) {
            noDownloads.setVisibility(View.GONE);
        } else {
            noDownloads.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the call still falls through to super for its
        // return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
