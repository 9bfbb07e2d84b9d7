/*
 * Shows podcasts as rows of cover image, title and author, and tints the text strip with a colour
 * taken from the cover. addPodcasts swaps in the list that getItemCount and onBindViewHolder read.
 * Each bind first applies a colour that TheHelper has stored for the podcast link, then loads the
 * cover with Glide. Once the bitmap is ready, Palette works out a darkened dominant colour in the
 * background and repaints the strip. Tapping a row opens EpisodeActivity with the podcast's
 * details, and a long press adds the podcast to a collection.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calrelor.audvelapp.EpisodeActivity;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.SquareImageView;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;

public class PodcastsRecyclerAdapter extends RecyclerView.Adapter<PodcastsRecyclerAdapter.ViewHolder>{

    /**
     * Needed for Glide, resource colour lookups, TheHelper calls and starting activities.
     */
    Context context;
    ArrayList<PodcastObject> podcasts;

    public PodcastsRecyclerAdapter(Context context) {
        this.context = context;
        podcasts = new ArrayList<>();
    }

    /**
     * Replaces the list reference without copying it; null leaves the current list in place.
     */
    public void addPodcasts(ArrayList<PodcastObject> podcastObjects){
        if (podcastObjects != null){
            this.podcasts = podcastObjects;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_podcast, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Ids equal positions, so an item's id changes whenever the list order shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final PodcastObject podcastObject = podcasts.get(position);

        // Clears any image a recycled holder still shows from its previous row before the new load
        // starts.
        holder.podcastImage.setImageBitmap(null);

        // A stored colour of 0 counts as none. In that case the title and author keep their
        // current colours until the palette callback sets them.
        int color = TheHelper.getLinkColor(context, "podcast", podcastObject.getLink());
        if (color != 0){
            holder.podcastTitle.setBackgroundColor(color);
            holder.podcastAuthor.setBackgroundColor(color);
            holder.podcastTitle.setTextColor(Color.WHITE);
            holder.podcastAuthor.setTextColor(Color.WHITE);
        }

        // Decoded as a bitmap so Palette can read its pixels. override(300, 300) fixes the decode
        // size, and the placeholder shows while loading.
        Glide.with(context)
                .load(podcastObject.getImage())
                .asBitmap()
                .override(300, 300)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves handling of the failure to Glide's default
                        // behaviour for the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // Palette.generate with a listener computes colours in the background and
                        // later calls onGenerated on the main thread.
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                // colorPrimary is the fallback when the palette has no dominant
                                // swatch. The result is passed through TheHelper.darker with
                                // factor 0.7, and both text views then get that background with
                                // white text.
                                int color = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(context,R.color.colorPrimary)),0.7f);
                                holder.podcastTitle.setBackgroundColor(color);
                                holder.podcastAuthor.setBackgroundColor(color);
                                holder.podcastTitle.setTextColor(Color.WHITE);
                                holder.podcastAuthor.setTextColor(Color.WHITE);
                            }
                        });

                        // Returning false lets Glide still place the bitmap into podcastImage.
                        return false;
                    }
                })
                .into(holder.podcastImage);

        holder.podcastTitle.setText(podcastObject.getTitle());
        holder.podcastAuthor.setText(podcastObject.getAuthor());

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press puts the podcast into a collection named "title", creating that
                // collection first; returning true consumes it, so the normal click does not also run.
                TheHelper.createCollectionWithTitle(context, "title");
                TheHelper.addPodcastToCollection(context, "title", podcastObject);
                System.out.println("got it");
                return true;
            }
        });

        // EpisodeActivity receives the link, title, author, description and image as string
        // extras.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EpisodeActivity.class);
                intent.putExtra("link", podcastObject.getLink());
                intent.putExtra("title", podcastObject.getTitle());
                intent.putExtra("author", podcastObject.getAuthor());
                intent.putExtra("description", podcastObject.getDescription());
                intent.putExtra("image", podcastObject.getImage());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    /**
     * Holds the cover view and the two text views, found once when the row is inflated.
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
