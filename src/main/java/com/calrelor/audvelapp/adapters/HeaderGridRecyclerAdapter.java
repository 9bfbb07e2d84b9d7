/*
 * Binds a grid of either podcast search results or podcast categories, chosen once by the type
 * string given at construction. Items are kept in an untyped list that addObjects replaces, so
 * each element must be a PodcastSearchObject for "search" or a PodcastCategoryObject for
 * "categories", or the cast during binding fails. A search tile opens EpisodeActivity for that
 * podcast; a category tile opens SearchActivity with the category name as the search term.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calrelor.audvelapp.EpisodeActivity;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.SearchActivity;
import com.calrelor.audvelapp.audvelWebApi.PodcastCategoryObject;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearchObject;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;

public class HeaderGridRecyclerAdapter extends RecyclerView.Adapter<HeaderGridRecyclerAdapter.ViewHolder> {
    Context context;
    ArrayList objects;
    String type;

    public HeaderGridRecyclerAdapter(Context context, String type) {
        this.context = context;
        this.type = type;
        objects = new ArrayList();
    }

    /**
     * Replaces the list without notifying the RecyclerView; null keeps the current items.
     */
    public void addObjects(ArrayList objects) {
        if(objects!= null) {
            this.objects = objects;
        }
    }

    // Distinct view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView podcastImage;
        TextView podcastTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView)itemView.findViewById(R.id.cv);
            podcastImage = (ImageView)itemView.findViewById(R.id.podcastImage);
            podcastTitle = (TextView)itemView.findViewById(R.id.podcastTitle);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_grid, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Any type other than "search" or "categories" binds nothing, leaving the row as it was
        // inflated or recycled.
        if(type.equals("search")) {
            final PodcastSearchObject podcastSearchObject = (PodcastSearchObject) objects.get(position);
            holder.podcastTitle.setText(podcastSearchObject.getTitle());
            // asBitmap loads a still image, sized to 200x200 and center-cropped, with a
            // placeholder shown until it arrives.
            Glide.with(context).load(podcastSearchObject.getImage()).asBitmap().placeholder(R.drawable.placeholder).override(200, 200).centerCrop().into(holder.podcastImage);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EpisodeActivity.class);
                    // EpisodeActivity receives the podcast's link, title, image and author as
                    // extras.
                    intent.putExtra("link", podcastSearchObject.getLink());
                    intent.putExtra("title", podcastSearchObject.getTitle());
                    intent.putExtra("image", podcastSearchObject.getImage());
                    intent.putExtra("author", podcastSearchObject.getAuthor());
                    context.startActivity(intent);
                }
            });

        } else if(type.equals("categories")) {

            final PodcastCategoryObject categoryObject = (PodcastCategoryObject) objects.get(position);

            // The icon is a drawable resource id, used both as the load source and as the
            // placeholder.
            Glide.with(context).load(Integer.valueOf(categoryObject.getIcon())).placeholder(categoryObject.getIcon()).into(holder.podcastImage);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.podcastImage.getLayoutParams();
            // A 30dp margin on each side shrinks the icon inside the card, and a 50dp corner
            // radius with a dark translucent background restyles the tile; no branch resets these
            // on the holder.
            lp.setMargins((int)TheHelper.pxFromDp(context, 30), (int)TheHelper.pxFromDp(context, 30), (int)TheHelper.pxFromDp(context, 30), (int)TheHelper.pxFromDp(context, 30));
            holder.podcastImage.setLayoutParams(lp);
            // The title is kept to one line, and long names are ellipsized in marquee style.
            holder.podcastTitle.setSingleLine();
            holder.podcastTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            holder.cardView.setRadius(TheHelper.pxFromDp(context, 50));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.darkTransparentColor));

            holder.podcastTitle.setText(categoryObject.getTitle());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    // The term carries extra query text after the title; for example, the category
                    // "Comedy" sends "Comedy&explicit=no&limit=100&".
                    intent.putExtra("term", categoryObject.getTitle() + "&explicit=no&limit=100&");
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }
}
