/*
 * Lists the libraries the app credits, with repository names as the main items and their owners as
 * sub-items in a SimpleRecyclerAdapter. Tapping a row opens LicenseViewerActivity with that row's
 * author and repo, which that screen uses to fetch the license text. The two lists are paired by
 * index.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calrelor.audvelapp.adapters.SimpleRecyclerAdapter;
import com.calrelor.audvelapp.customs.ItemClickSupport;
import com.calrelor.audvelapp.customs.ThemeSetter;

import java.util.ArrayList;

public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_licenses);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Licenses");

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        final SimpleRecyclerAdapter simpleRecyclerAdapter = new SimpleRecyclerAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(simpleRecyclerAdapter);

        // repos and authors are parallel lists: entry i of one belongs with entry i of the other,
        // and each currently holds 13 names. A new library must be added to both at the same
        // position. Otherwise clicks open the wrong license, or get() throws
        // IndexOutOfBoundsException for a position past the shorter list.
        final ArrayList<String> repos = new ArrayList<>();
        repos.add("EventBus");
        repos.add("MaterialSearchView");
        repos.add("AppIntro");
        repos.add("AndroidUtilCode");
        repos.add("InfiniteCycleViewPager");
        repos.add("Confetti");
        repos.add("MaterialDateTimePicker");
        repos.add("SwipeBack");
        repos.add("Jsoup");
        repos.add("Glide");
        repos.add("MaterialDrawer");
        repos.add("mopub-android-sdk");
        repos.add("Bookends");

        final ArrayList<String> authors = new ArrayList<>();
        authors.add("greenrobot");
        authors.add("MiguelCatalan");
        authors.add("apl-devs");
        authors.add("Blankj");
        authors.add("Devlight");
        authors.add("jinatonic");
        authors.add("wdullaer");
        authors.add("liuguangqiang");
        authors.add("jhy");
        authors.add("bumptech");
        authors.add("mikepenz");
        authors.add("mopub");
        authors.add("tumblr");


        simpleRecyclerAdapter.setItems(repos);
        simpleRecyclerAdapter.setSubItems(authors);

        // The adapter was attached while still empty, so it is told to redraw once both lists are
        // set.
        simpleRecyclerAdapter.notifyDataSetChanged();

        // The clicked position indexes both lists; for position 0 the viewer receives "greenrobot"
        // and "EventBus".
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v)  {
                Intent intent = new Intent(LicensesActivity.this, LicenseViewerActivity.class);
                intent.putExtra("author", authors.get(position));
                intent.putExtra("repo", repos.get(position));
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the other screens, this one does not check the item id: any menu item selection
        // closes it.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
