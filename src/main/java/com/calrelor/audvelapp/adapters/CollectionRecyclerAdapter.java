/*
 * Shows each CollectionObject as a card with a title, a description and three thumbnails, and
 * opens PodcastListActivity with a search term when a card is tapped. Each card first takes the
 * collection's own color string as its background. That color is then replaced by a darkened
 * dominant color from a Palette built from a small copy of the first thumbnail, fetched
 * asynchronously through Glide. Data arrives through addCollections, which replaces the list that
 * getItemCount and onBindViewHolder read.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.calrelor.audvelapp.PodcastListActivity;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.audvelWebApi.CollectionObject;
import com.calrelor.audvelapp.customs.SquareImageView;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;

public class CollectionRecyclerAdapter extends RecyclerView.Adapter<CollectionRecyclerAdapter.ViewHolder>
{
	Context context;
	/**
	 * Recreated on every bind, so after each bind it points only to the most recently bound card's
	 * palette loader.
	 */
	SimpleTarget<Bitmap> target;
	ArrayList<CollectionObject> collections;

	public CollectionRecyclerAdapter(Context context)
	{
		this.context = context;
		collections = new ArrayList<>();

	}

	/**
	 * Keeps the given list by reference and ignores null. It does not notify the adapter, so the
	 * caller must refresh the view afterwards.
	 */
	public void addCollections(ArrayList<CollectionObject> collections)
	{
		if (collections != null)
		{
			this.collections = collections;
		}
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position)
	{
		final CollectionObject collectionObject = collections.get(position);
		holder.title.setText(collectionObject.getTitle());
		holder.description.setText(collectionObject.getDescription());
		// Color.parseColor throws IllegalArgumentException if the collection's color string is not
		// a recognized format.
		holder.cv.setCardBackgroundColor(Color.parseColor(collectionObject.getColor()));

		// Each collection must have at least three thumbnails, otherwise get(2) throws
		// IndexOutOfBoundsException.
		String thumb1 = collectionObject.getThumbnails().get(0);
		String thumb2 = collectionObject.getThumbnails().get(1);
		String thumb3 = collectionObject.getThumbnails().get(2);

		Glide.with(context)
			.load(thumb1)
			.placeholder(R.drawable.placeholder)
			.override(350, 350)
			.centerCrop()
			.into(holder.thumb1);

		Glide.with(context)
			.load(thumb2)
			.placeholder(R.drawable.placeholder)
			.override(350, 350)
			.centerCrop()
			.into(holder.thumb2);

		Glide.with(context)
			.load(thumb3)
			.placeholder(R.drawable.placeholder)
			.override(350, 350)
			.centerCrop()
			.into(holder.thumb3);

		// Loads the first thumbnail at 50x50, which is enough for Palette sampling. The card color
		// becomes the dominant color, or the collection's own color if none is found, darkened by
		// the factor 0.6 through TheHelper.darker.
		target = new SimpleTarget<Bitmap>()
		{
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
			{
				Palette.from(resource).generate(new Palette.PaletteAsyncListener()
				{
					@Override
					public void onGenerated(Palette palette)
					{
						holder.cv.setCardBackgroundColor(TheHelper.darker(palette.getDominantColor(Color.parseColor(collectionObject.getColor())), 0.6f));
					}
				});
			}
		};

		Glide.with(context)
			.load(collectionObject.getThumbnails().get(0))
			.asBitmap()
			.placeholder(R.drawable.placeholder)
			.override(50, 50)
			.into(target);

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, PodcastListActivity.class);
				// The tapped collection's title, with special characters removed by TheHelper, is
				// passed as the "term" extra to the list screen.
				intent.putExtra("term", TheHelper.removeSpecialCharacters(collectionObject.getTitle()));
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return collections.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView title;
		TextView description;
		SquareImageView thumb1;
		SquareImageView thumb2;
		SquareImageView thumb3;
		ImageView background;
		CardView cv;

		public ViewHolder(View itemView)
		{
			super(itemView);
			this.title      = (TextView) itemView.findViewById(R.id.title);
			this.description      = (TextView) itemView.findViewById(R.id.description);
			this.thumb1      = (SquareImageView) itemView.findViewById(R.id.thumb1);
			this.thumb2      = (SquareImageView) itemView.findViewById(R.id.thumb2);
			this.thumb3      = (SquareImageView) itemView.findViewById(R.id.thumb3);
			this.background   = (ImageView) itemView.findViewById(R.id.background);
			this.cv = (CardView) itemView.findViewById(R.id.cv);
		}
	}
}
