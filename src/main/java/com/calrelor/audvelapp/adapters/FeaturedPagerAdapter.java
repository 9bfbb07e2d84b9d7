/*
 * Supplies ViewPager pages for featured items, each an inflated card showing the item's image,
 * text and subtext. Each page's key object is its own view: instantiateItem adds it to the
 * container, isViewFromObject matches by equality, and destroyItem removes it. Because
 * getItemPosition always answers POSITION_NONE, a notifyDataSetChanged after updateContent
 * rebuilds every page instead of keeping any.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.audvelWebApi.FeaturedObject;

import java.util.ArrayList;

public class FeaturedPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater mLayoutInflater;
    private ArrayList<FeaturedObject> featureds;


    public FeaturedPagerAdapter(Context context, ArrayList<FeaturedObject> featuredObjects) {
        this.context = context;
        this.featureds = featuredObjects;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the list reference; the pager shows the new items after notifyDataSetChanged is
     * called.
     */
    public void updateContent(ArrayList<FeaturedObject> objectArrayList ) {
        this.featureds = objectArrayList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
            view = mLayoutInflater.inflate(R.layout.item_pager2, container, false);
            container.addView(view);

            String imageUrl = featureds.get(position).getImage();
            String title = featureds.get(position).getText();
            String description = featureds.get(position).getSubtext();

            ImageView image = (ImageView)view.findViewById(R.id.image);
            TextView titleTV = (TextView)view.findViewById(R.id.title);
            TextView descriptionTV = (TextView)view.findViewById(R.id.description);

            titleTV.setText(title);
            descriptionTV.setText(description);
            // Images are loaded at 400x400 and center-cropped to fill the image view.
            Glide.with(context).load(imageUrl).override(400, 400).centerCrop().into(image);

        return view;
    }



    @Override
    public int getCount() {
        return featureds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
