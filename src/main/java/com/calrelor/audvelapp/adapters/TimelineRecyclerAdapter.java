/*
 * Feeds a RecyclerView timeline from a list of PodcastAndEpisodeObject entries, in which each null
 * entry marks a banner ad slot and every other entry is an episode row. getItemViewType picks the
 * row kind from that null test, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it in. Episode rows wire taps to the player, the podcast screen, a popup
 * menu and a description popup, passing data through Intent extras with episodes serialized to
 * JSON by Gson. Ad rows share the adapter's measured ad width, last ad position and refresh flag,
 * so whether an ad loads depends on the order in which rows are bound.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.calrelor.audvelapp.DescriptionPopActivity;
import com.calrelor.audvelapp.DownloadPopActivity;
import com.calrelor.audvelapp.EpisodeActivity;
import com.calrelor.audvelapp.PlayerActivity;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Jsoup;

public class TimelineRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private int screenWidth;
    private int defaultAdWidth=0;
    /**
     * Position of the last ad slot that got a fresh AdView; binding that same position again does
     * not load another ad.
     */
    private int lastAdPosition=0;
    /**
     * Set by callers to make the next ad bind skip loading; that skipped bind resets it to false,
     * so the flag covers one ad bind only.
     */
    private boolean justRefreshing;
    private final int TYPE_TIMELINE=0;
    private final int TYPE_AD=1;
    /**
     * Row data in display order; null elements are ad slots rather than missing data and are
     * handled only by the TYPE_AD path.
     */
    public ArrayList<PodcastAndEpisodeObject> objects;

    public TimelineRecyclerAdapter(Context context){
        this.context=context;
        // Starts empty so getItemCount works before any data arrives.
        objects =new ArrayList<>();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list, including
     * those made by addObjectsBottom, change the adapter's rows. A null argument is ignored, and
     * neither method notifies the RecyclerView, so the caller must.
     */
    public void updateObjects(ArrayList<PodcastAndEpisodeObject> objects){
        if(objects!=null) {
            this.objects= objects;
        }
    }

    public void addObjectsBottom(ArrayList<PodcastAndEpisodeObject> objects){
        if(objects!=null) {
            this.objects.addAll(objects);
        }
    }

    public void setJustRefreshing(boolean justRefreshing){
        this.justRefreshing=justRefreshing;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes an ad row; any non-null entry becomes a timeline row.
        return objects.get(position) != null ? TYPE_TIMELINE : TYPE_AD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case TYPE_TIMELINE:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline, parent, false);
                vh = new ViewHolder(v);
                break;
            case TYPE_AD:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline_ad, parent, false);
                vh = new NativeAdsViewHolder(v);
                break;
            // getItemViewType only returns the two types above, so this branch is not reached; it
            // falls back to a timeline row.
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline, parent, false);
                vh = new ViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        switch (vh.getItemViewType()) {
            case TYPE_AD:
                NativeAdsViewHolder adHolder = (NativeAdsViewHolder) vh;
                // Ad loading is skipped while justRefreshing is set or when this position already
                // got the last ad; both skipped cases clear justRefreshing in the else branch.
                if(!justRefreshing && position!=lastAdPosition) {
                    lastAdPosition=position;
                    // The ad width is unknown until the slot is laid out, so the first ad posts a
                    // Runnable that runs after layout. It reads the slot's width, converts it with
                    // TheHelper.dpFromPx and stores it for every later ad.
                    if (defaultAdWidth == 0) {
                        adHolder.adLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                adHolder.adLayout.removeAllViews();

                                defaultAdWidth = (int)TheHelper.dpFromPx(context, adHolder.adLayout.getWidth());
                                AdView adView = new AdView(context);
                                // The ad is given the slot's stored width and a height of 132 dp,
                                // so it fills the row horizontally.
                                adView.setAdSize(new AdSize(defaultAdWidth, 132));
                                adView.setAdUnitId(TheHelper.ADMOB_AD_UNIT_U3);
                                adHolder.adLayout.addView(adView);

                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                            }
                        });
                    } else {
                        // Later ads reuse the stored width directly; removing old views first
                        // keeps a recycled slot from holding two AdViews.
                        adHolder.adLayout.removeAllViews();

                        AdView adView = new AdView(context);
                        adView.setAdSize(new AdSize(defaultAdWidth, 132));
                        adView.setAdUnitId(TheHelper.ADMOB_AD_UNIT_U3);
                        adHolder.adLayout.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                }else{
                    justRefreshing=false;
                }
                break;
            case TYPE_TIMELINE:
                final ViewHolder holder = (ViewHolder) vh;
                final PodcastAndEpisodeObject podcastAndEpisodeObject= objects.get(position);
                final PodcastObject podcastObject = podcastAndEpisodeObject.getPodcastObject();
                final EpisodeObject episodeObject=podcastAndEpisodeObject.getEpisodeObject();
                // Download status is read once per bind and captured, so the popup menu reflects
                // the status at bind time until the row is rebound.
                final int status= TheHelper.getFileStatus(context, episodeObject.getEnclosureUrl());

                holder.episodeTitle.setText(episodeObject.getTitle());
                holder.podcastTitle.setText(podcastObject.getTitle());
                // Shows the relative publish time at minute precision, then a bullet separator and
                // the formatted duration, e.g. "2 hours ago ∙ 01:30:45".
                holder.episodeDate.setText(DateUtils.getRelativeTimeSpanString
                        (episodeObject.getPubDate(),
                                (new Date()).getTime(),
                                DateUtils.MINUTE_IN_MILLIS)
                                + "  \u2219  "
                                + formatDuration(episodeObject.getDuration()));
                if(episodeObject.isExplicit()){
                    holder.explicit.setVisibility(View.VISIBLE);
                }else{
                    holder.explicit.setVisibility(View.GONE);
                }

                Glide.with(context)
                        .load(podcastObject.getImage())
                        .override(100, 100)
                        .placeholder(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.podcastImage);
                // A separate, larger episode image is shown only when its URL differs from the
                // podcast artwork, so the same picture does not appear twice.
                if(!episodeObject.getImage().equals(podcastObject.getImage())){
                    holder.episodeImage.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(episodeObject.getImage())
                            .override(300, 300)
                            .placeholder(R.drawable.placeholder)
                            .centerCrop()
                            .into(holder.episodeImage);
                }else{holder.episodeImage.setVisibility(View.GONE);}

                if (episodeObject.getDescription() != null) {
                    String desc;
                    // Descriptions over 215 characters are cut to their first 210 raw characters
                    // before Jsoup strips the HTML, then get "..." appended. For a 300-character
                    // description, characters 0 to 209 are parsed. Because the cut is made on
                    // markup, the visible text can be shorter than 210 characters.
                    if(episodeObject.getDescription().length()>215){
                        desc = Jsoup.parse(episodeObject.getDescription().substring(0, 210)).text() + "...";
                    }else{
                        desc=Jsoup.parse(episodeObject.getDescription()).text();
                    }
                    holder.episodeDescription.setText(desc);
                } else {
                    holder.episodeDescription.setText("");
                }

                // Loading an empty string through Glide leaves the placeholder drawable in the
                // view, so each status shows its icon. A status matching none of the three leaves
                // whatever icon the recycled view already had.
                if(status==TheHelper.STATUS_COMPLETED){
                    Glide.with(context)
                            .load("")
                            .placeholder(R.drawable.ic_download)
                            .into(holder.statusIcon);
                    holder.statusIcon.setContentDescription("Status: Downloaded");
                }else if(status==TheHelper.STATUS_QUEUED){
                    Glide.with(context)
                            .load("")
                            .placeholder(R.drawable.ic_hourglass_empty)
                            .into(holder.statusIcon);
                    holder.statusIcon.setContentDescription("Status: Queued for download");
                }else if(status==TheHelper.STATUS_NOT_QUEUED){
                    Glide.with(context)
                            .load("")
                            .placeholder(R.drawable.ic_public)
                            .into(holder.statusIcon);
                    holder.statusIcon.setContentDescription("Status: Not downloaded");
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<EpisodeObject> episodes=new ArrayList<>();
                        episodes.add(episodeObject);

                        // Builds a short play queue: the tapped episode, then the next three
                        // entries, skipping ad slots, but only when more than four rows exist from
                        // this one onward. With 10 rows, tapping position 5 (10 > 9) queues rows
                        // 6, 7 and 8, while tapping position 6 queues only the tapped episode.
                        if(objects.size()>position+4){
                            if(objects.get(position+1)!=null){
                                episodes.add(objects.get(position+1).getEpisodeObject());
                            }
                            if(objects.get(position+2)!=null){
                                episodes.add(objects.get(position+2).getEpisodeObject());
                            }
                            if(objects.get(position+3)!=null){
                                episodes.add(objects.get(position+3).getEpisodeObject());
                            }
                        }

                        Intent intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("episodes", new Gson().toJson(episodes));
                        // The tapped episode is element 0 of the queue, so the player is told to
                        // start there.
                        intent.putExtra("position",0);
                        context.startActivity(intent);
                    }
                });

                holder.podcastLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context, EpisodeActivity.class);
                        intent.putExtra("description", podcastObject.getDescription());
                        intent.putExtra("title",podcastObject.getTitle());
                        intent.putExtra("author",podcastObject.getAuthor());
                        intent.putExtra("image",podcastObject.getImage());
                        intent.putExtra("link",podcastObject.getLink());
                        context.startActivity(intent);
                    }
                });

                holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rotateButton(holder.optionsButton,true);
                        PopupMenu menu = new PopupMenu(context, view);
                        // Menu labels come from the captured status and the current bookmark
                        // state. The click listener matches on those exact titles, so a label
                        // change must be made in both places.
                        if(status==TheHelper.STATUS_NOT_QUEUED) {
                            menu.getMenu().add("Download episode");
                        }
                        if(!TheHelper.isBookmarked(episodeObject.getEnclosureUrl())){
                            menu.getMenu().add("Bookmark");
                        }else{
                            menu.getMenu().add("Remove bookmark");
                        }
                        menu.getMenu().add("Share podcast");
                        menu.show();
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getTitle().equals("Download episode")) {

                                    SettingsHelper settingsHelper = new SettingsHelper(context);
                                    if (!settingsHelper.isStoragePermissionEnabled()) {
                                        Snackbar.make(holder.itemView, "Need storage permission", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent(context, DownloadPopActivity.class);
                                        intent.putExtra("episode", new Gson().toJson(episodeObject));
                                        context.startActivity(intent);
                                    }
                                }else if(item.getTitle().equals("Share podcast")){
                                    TheHelper.sharePodcast(context,podcastObject);
                                }else if(item.getTitle().equals("Bookmark") || item.getTitle().equals("Remove bookmark")){
                                    // Both bookmark labels call setBookmark with the episode, and
                                    // notifyDataSetChanged then rebinds every row.
                                    TheHelper.setBookmark(context,episodeObject);
                                    notifyDataSetChanged();
                                }
                                return false;
                            }
                        });
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                // Turns the button back when the menu closes, whether or not an
                                // item was chosen.
                                rotateButton(holder.optionsButton,false);
                            }
                        });
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Intent intent=new Intent(context,DescriptionPopActivity.class);
                        intent.putExtra("episode", new Gson().toJson(episodeObject));
                        intent.putExtra("showPlay",true);
                        context.startActivity(intent);
                        // Returning true consumes the long press, so the row's normal click does
                        // not also open the player.
                        return true;
                    }
                });
                break;
        }
    }

    /**
     * setFillAfter keeps the final rotation after the animation ends. The button therefore stays
     * turned while the menu is open, until rotateButton(false) plays the reverse animation.
     */
    private void rotateButton(ImageButton button,boolean rotate180){
        if(rotate180){
            Animation animRotate = AnimationUtils.loadAnimation(context, R.anim.rotate180);
            animRotate.setFillAfter(true);
            button.startAnimation(animRotate);
        }else{
            Animation animRotate = AnimationUtils.loadAnimation(context, R.anim.rotate0);
            animRotate.setFillAfter(true);
            button.startAnimation(animRotate);
        }
    }

    /**
     * Values that already contain ":" are returned as they are. Colon-free values are read as
     * packed two-digit fields, so "0130" becomes "01:30" and "013045" becomes "01:30:45". Null, or
     * any other length such as "125", becomes "00:00:00".
     */
    private String formatDuration(String duration){
        if(duration!=null){
            if(!duration.contains(":")){
                if(duration.length()==4){
                    String hh=duration.substring(0,2);
                    String mm=duration.substring(2,4);
                    duration=hh+":"+mm;
                }else if(duration.length()==6){
                    String hh=duration.substring(0,2);
                    String mm=duration.substring(2,4);
                    String ss=duration.substring(4,6);
                    duration=hh+":"+mm+":"+ss;
                }else{duration="00:00:00";}
            }
        }else{
            duration="00:00:00";
        }
        return duration;
    }

    @Override
    public int getItemCount() { return objects.size(); }

    /**
     * Holds the item_timeline views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView podcastImage,episodeImage,explicit,statusIcon;
        TextView podcastTitle, episodeTitle,episodeDate,episodeDescription;
        ImageButton optionsButton;
        LinearLayout podcastLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            podcastImage = (ImageView) itemView.findViewById(R.id.podcastImage);
            episodeImage = (ImageView) itemView.findViewById(R.id.episodeImage);
            explicit = (ImageView) itemView.findViewById(R.id.explicit);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
            podcastTitle = (TextView) itemView.findViewById(R.id.podcastTitle);
            episodeTitle = (TextView) itemView.findViewById(R.id.episodeTitle);
            episodeDate = (TextView) itemView.findViewById(R.id.date);
            episodeDescription = (TextView) itemView.findViewById(R.id.episodeDescription);
            optionsButton = (ImageButton) itemView.findViewById(R.id.optionsButton);
            podcastLayout=(LinearLayout)itemView.findViewById(R.id.podcastLayout);
        }
    }

    /**
     * Holds the container that receives a newly built AdView on each ad bind that loads an ad.
     */
    public static class NativeAdsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout adLayout;

        public NativeAdsViewHolder(View itemView) {
            super(itemView);
            adLayout = (RelativeLayout) itemView.findViewById(R.id.adView);
        }
    }
}
