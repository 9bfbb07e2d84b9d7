/*
 * Pages through a list of episodes in a ViewPager, with one square artwork image per page loaded
 * as a bitmap through Glide. Each loaded bitmap is turned into a Palette asynchronously and stored
 * under the episode's enclosure URL. After each palette is stored, the whole accumulated map is
 * handed to the optional OnRetrivedImage listener. getItemPosition always answers POSITION_NONE,
 * so any notifyDataSetChanged rebuilds every page.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.SquareImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomPagerAdapter extends PagerAdapter
{

	/**
	 * Optional; it stays null until setOnEventListener is called, and palettes generated before
	 * then are only collected in the map.
	 */
	@Nullable
	private OnRetrivedImage onRetrivedImage;

	private Context                     context;
	private ArrayList<EpisodeObject>    episodes;
	private LayoutInflater              mLayoutInflater;
	/**
	 * Keyed by enclosure URL. It grows as pages load and is never cleared, so later callbacks also
	 * include palettes from earlier pages.
	 */
	private Map<String, Palette>        paletteMap;

	public CustomPagerAdapter(Context context, ArrayList<EpisodeObject> episodes)
	{
		this.context = context;
		this.episodes = episodes;

		mLayoutInflater = LayoutInflater.from(context);

		paletteMap = new HashMap<>();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View itemView = mLayoutInflater.inflate(R.layout.item_pager, container, false);
		// The page must be added to the container and returned as its own key, because
		// isViewFromObject matches a view to its key by equality.
		container.addView(itemView);

		final EpisodeObject episodeObject = episodes.get(position);

		final SquareImageView image = (SquareImageView) itemView.findViewById(R.id.image);

		Glide.with(context)
			.load(episodeObject.getImage())
			.asBitmap()
			.override(400, 400)
			.placeholder(R.drawable.placeholder)
			.centerCrop()
			.into(new SimpleTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
				{
					// The bitmap is set on the view by hand, since a SimpleTarget only receives
					// the image and does not display it.
					image.setImageBitmap(resource);

					Palette.from(resource).generate(new Palette.PaletteAsyncListener()
					{
						@Override
						public void onGenerated(Palette palette)
						{
							paletteMap.put(episodeObject.getEnclosureUrl(), palette);

							if (onRetrivedImage != null)
							{
								onRetrivedImage.onImageColor(paletteMap);
							}
						}
					});
				}
			});

		return itemView;
	}

	public void setOnEventListener(OnRetrivedImage listener)
	{
		this.onRetrivedImage = listener;
	}

	@Override
	public int getCount()
	{
		return (episodes != null ) ? episodes.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	public interface OnRetrivedImage
	{
		void onImageColor(Map<String, Palette> paletteMap);
	}
}
