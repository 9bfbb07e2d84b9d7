/*
 * Shows the notifications that TheHelper.listAllNotifications returns in a RecyclerView, with the
 * mini player below. When the list is empty, a text label is shown instead. The list is read in
 * onResume rather than onCreate, so coming back to this screen always reloads it.
 */
package com.calrelor.audvelapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calrelor.audvelapp.adapters.NotificationsRecyclerAdapter;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;
import com.calrelor.audvelapp.realms.NotificationsRealm;

import java.util.ArrayList;

/**
 * Lists the stored notifications, newest first.
 */
public class NotificationsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    TextView noNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Notifications");

        noNotifications = (TextView) findViewById(R.id.noNotifications);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter starts empty here and gets its data in onResume, which runs after onCreate
        // on every start.
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(notificationsRecyclerAdapter);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The player is added only on a fresh start. After recreation, the fragment manager
        // restores the "player" fragment itself, and adding it again would stack a second copy in
        // playerFrame.
        if (savedInstanceState == null)
            transaction.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<NotificationsRealm> notifications = TheHelper.listAllNotifications(this);
        notificationsRecyclerAdapter.update(notifications);
        notificationsRecyclerAdapter.notifyDataSetChanged();
        // The empty label is switched on each resume, so it also hides again once notifications
        // appear.
        if (notifications.size() > 0) {
            noNotifications.setVisibility(View.GONE);
        } else {
            noNotifications.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes this screen, returning to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
