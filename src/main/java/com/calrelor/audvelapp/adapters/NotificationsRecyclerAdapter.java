/*
 * Fills a RecyclerView with NotificationsRealm records, one row per notification showing
 * translated text, a relative time and an icon chosen by type. Callers hand a list to update,
 * which replaces the one the adapter reads. onCreateViewHolder inflates item_notification,
 * ViewHolder looks up its three views, and onBindViewHolder fills them and attaches a click
 * handler. A click routes by notification type to EpisodeActivity or PlayerActivity, passing the
 * stored link.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.calrelor.audvelapp.EpisodeActivity;
import com.calrelor.audvelapp.PlayerActivity;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.NotificationsRealm;

import java.util.ArrayList;
import java.util.Date;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<NotificationsRecyclerAdapter.ViewHolder>{

    /**
     * Used both for Glide requests and to start activities from row clicks.
     */
    Context context;
    /**
     * Starts empty, so getItemCount returns 0 before any update.
     */
    ArrayList<NotificationsRealm> notifications;

    public NotificationsRecyclerAdapter(Context context) {
        this.context = context;
        notifications = new ArrayList<>();
    }

    /**
     * Keeps the caller's list by reference rather than copying it; a null argument is ignored and
     * the previous list stays.
     */
    public void update(ArrayList<NotificationsRealm> notifications){
        if (notifications != null){
            this.notifications = notifications;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final NotificationsRealm notification = notifications.get(position);
        // The row text is built by TheHelper.notificationTranslator from the type, link and title
        // together.
        holder.text.setText(TheHelper.notificationTranslator(context, notification.getType(), notification.getLink(), notification.getTitle()));
        // getDate is read as epoch milliseconds and compared with the current time at minute
        // resolution, so a notification three hours old reads like "3 hours ago".
        holder.date.setText(DateUtils.getRelativeTimeSpanString(notification.getDate(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS));

        // Each recognised type picks its own icon drawable, which is passed to Glide as the
        // placeholder. DELETE and UNSUBSCRIBE share the close icon, and any other type sets no
        // icon in this method.
        if (notification.getType().equals(TheHelper.SUBSCRIBE)){
            Glide.with(context).load("").placeholder(R.drawable.ic_check_black_24dp).into(holder.icon);
        }
        else if (notification.getType().equals(TheHelper.UNSUBSCRIBE)){
            Glide.with(context).load("").placeholder(R.drawable.ic_close_black).into(holder.icon);
        }
        else if (notification.getType().equals(TheHelper.DOWNLOAD)){
            Glide.with(context).load("").placeholder(R.drawable.ic_download).into(holder.icon);
        }
        else if (notification.getType().equals(TheHelper.DELETE)){
            Glide.with(context).load("").placeholder(R.drawable.ic_close_black).into(holder.icon);
        }
        else if (notification.getType().equals(TheHelper.SYNC)){
            Glide.with(context).load("").placeholder(R.drawable.ic_sync_black_24dp).into(holder.icon);
        }
        else if (notification.getType().equals(TheHelper.EPISODE)){
            Glide.with(context).load("").placeholder(R.drawable.ic_publish).into(holder.icon);
        }

        // The listener captures this row's notification, so it is set again on every bind to match
        // the current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Podcast-level notifications open that podcast's episode list by link. DOWNLOAD
                // and DELETE have no branch, so clicking them does nothing.
                if (notification.getType().equals(TheHelper.SUBSCRIBE) || notification.getType().equals(TheHelper.UNSUBSCRIBE)
                        || notification.getType().equals(TheHelper.SYNC)){
                    Intent intent = new Intent(context,EpisodeActivity.class);
                    intent.putExtra("link", notification.getLink());
                    context.startActivity(intent);
                }
                else if (notification.getType().equals(TheHelper.EPISODE)) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    // PlayerActivity receives a one-element episode list serialized to JSON by
                    // Gson, built from the episode whose enclosure URL is the stored link.
                    EpisodeObject episodeObject = TheHelper.getEpisodeFromEnclosureUrl(context, notification.getLink());
                    ArrayList<EpisodeObject> episodeObjects = new ArrayList<>();
                    episodeObjects.add(episodeObject);
                    intent.putExtra("episodes", new Gson().toJson(episodeObjects));
                    intent.putExtra("link", notification.getLink());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the row's views once at creation, so each bind reuses them instead of searching the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView text, date;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
