/*
 * Shows the user's collections as cards, each read from a CollectionsRealm whose podcast URLs are
 * stored as a JSON string list and decoded on every bind. The decoded list gives the count text.
 * Its first URL is resolved through TheHelper.getPodcastFromLink to an image, which Glide loads as
 * a bitmap before Palette tints the card. updateCollections must be called before the RecyclerView
 * asks for the item count, because collections starts unset.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.CollectionsRealm;

import java.util.ArrayList;
import java.util.List;

public class UserCollectionRecyclerAdapter extends RecyclerView.Adapter<UserCollectionRecyclerAdapter.ViewHolder> {
    Context context;
    ArrayList<CollectionsRealm> collections;

    public UserCollectionRecyclerAdapter(Context context){
        this.context=context;
    }

    /**
     * Stores the given list itself and does not notify the RecyclerView.
     */
    public void updateCollections(ArrayList<CollectionsRealm> collections){
        this.collections=collections;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_collection, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CollectionsRealm collection = collections.get(position);
        // Gson yields null when the stored JSON is null, and then nothing in the row is set, so a
        // recycled card keeps its previous title, count and image.
        final ArrayList<String> podcastUrlsList = new Gson().fromJson(collection.getPodcastUrlsList(), new TypeToken<List<String>>(){}.getType());
        System.out.println(collection.getPodcastUrlsList());
        if(podcastUrlsList !=null) {
            holder.collectionTitle.setText(collection.getTitle());
            holder.collectionCount.setText(podcastUrlsList.size() + " podcasts");

            // The first podcast's image stands for the collection, and an empty list shows the
            // layout's folder icon and colour. getPodcastFromLink is dereferenced directly.
            if(podcastUrlsList.size()>0) {
                Glide.with(context)
                        .load(TheHelper.getPodcastFromLink(context,podcastUrlsList.get(0)).getImage())
                        .asBitmap()
                        .override(100, 100)
                        .placeholder(R.drawable.placeholder)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                holder.collectionImage.setImageBitmap(resource);
                                // Palette runs asynchronously and tints the card with the image's
                                // dominant colour. When no dominant colour is found it falls back
                                // to colorPrimary, the same colour used for an empty collection.
                                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                    public void onGenerated(Palette palette) {
                                        int color = palette.getDominantColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                        holder.mainCv.setCardBackgroundColor(color);
                                    }
                                });
                            }
                        });
            } else {
                holder.collectionImage.setImageResource(R.drawable.ic_folder);
                holder.mainCv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView mainCv;
        TextView collectionTitle,collectionCount;
        ImageView collectionImage;
        public ViewHolder(View itemView) {
            super(itemView);
            mainCv=(CardView)itemView.findViewById(R.id.mainCv);
            collectionTitle=(TextView)itemView.findViewById(R.id.title);
            collectionCount=(TextView)itemView.findViewById(R.id.count);
            collectionImage=(ImageView)itemView.findViewById(R.id.image);
        }
    }
}
