/*
 * Lists podcast search results, one row each with cover image, title and author. addPodcasts
 * replaces the list that getItemCount and onBindViewHolder read. Each bind loads the cover with
 * Glide and wires a click that opens EpisodeActivity for that result.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calrelor.audvelapp.EpisodeActivity;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearchObject;
import com.calrelor.audvelapp.customs.SquareImageView;

import java.util.ArrayList;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.ViewHolder>{

    Context context;
    ArrayList<PodcastSearchObject> podcasts;

    public SearchRecyclerAdapter(Context context) {
        this.context = context;
        podcasts = new ArrayList<>();
    }

    /**
     * Keeps the given list by reference; null is ignored, so the previous results stay.
     */
    public void addPodcasts(ArrayList<PodcastSearchObject> podcastObjects){
        if (podcastObjects != null){
            this.podcasts = podcastObjects;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final PodcastSearchObject podcastSearch = podcasts.get(position);

        // Decodes covers at 200 by 200 and centre-crops them into the square view, showing the
        // placeholder until the load finishes.
        Glide.with(context)
                .load(podcastSearch.getImage())
                .override(200, 200)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(holder.podcastImage);

        holder.podcastTitle.setText(podcastSearch.getTitle());
        holder.podcastAuthor.setText(podcastSearch.getAuthor());

        // Unlike the podcast list, no description extra is sent, so EpisodeActivity gets only the
        // link, title, image and author from a search result.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EpisodeActivity.class);
                intent.putExtra("link", podcastSearch.getLink());
                intent.putExtra("title", podcastSearch.getTitle());
                intent.putExtra("image", podcastSearch.getImage());
                intent.putExtra("author", podcastSearch.getAuthor());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    /**
     * Caches the cover and the two text views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        SquareImageView podcastImage;
        TextView podcastTitle, podcastAuthor;

        public ViewHolder(View itemView) {
            super(itemView);

            podcastImage = (SquareImageView) itemView.findViewById(R.id.podcastImage);
            podcastTitle = (TextView) itemView.findViewById(R.id.podcastTitle);
            podcastAuthor = (TextView) itemView.findViewById(R.id.podcastAuthor);
        }
    }
}
