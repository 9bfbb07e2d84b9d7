/*
 * Lists the collections returned by TheHelper.listAllCollections in a RecyclerView, with the mini
 * player below. The list is read once in onCreate, not on resume. A collection added or removed
 * elsewhere therefore shows up only after this screen is created again.
 */
package com.calrelor.audvelapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calrelor.audvelapp.adapters.UserCollectionRecyclerAdapter;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;

/**
 * Lists the user's stored collections.
 */
public class UserCollectionsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    UserCollectionRecyclerAdapter userCollectionRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_user_collections);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Collections");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        userCollectionRecyclerAdapter = new UserCollectionRecyclerAdapter(this);
        // The adapter needs its list before it is attached.
        userCollectionRecyclerAdapter.updateCollections(TheHelper.listAllCollections(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(userCollectionRecyclerAdapter);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The player is added only on a fresh start. After recreation, the fragment manager
        // restores the "player" fragment, and adding it again would put a second one in
        // playerFrame.
        if (savedInstanceState == null)
            transaction.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes this screen, returning to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
