/*
 * Shows a podcast's episodes in a RecyclerView and turns taps on a row into player, download,
 * bookmark and description actions. Episodes come in through addEpisodes or addEpisodesTop, which
 * skip any episode whose enclosure URL is already listed and then re-sort by publish date in the
 * order set by setDescending; updateEpisodes swaps the whole list without sorting. None of these
 * calls notify the RecyclerView, so callers refresh it themselves. Each bind reads the download
 * status once, and the row's menu and click handlers act on that snapshot and on the bind-time
 * position. In LocalSearchActivity, the refresh after a delete or a bookmark removal goes through
 * that activity's Bookends wrapper instead of this adapter.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.calrelor.audvelapp.DescriptionPopActivity;
import com.calrelor.audvelapp.DownloadPopActivity;
import com.calrelor.audvelapp.LocalSearchActivity;
import com.calrelor.audvelapp.PlayerActivity;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.TheHelper;
import com.tumblr.bookends.Bookends;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.jsoup.Jsoup;

public class EpisodesRecyclerAdapter extends RecyclerView.Adapter<EpisodesRecyclerAdapter.ViewHolder> {
    Context context;
    /**
     * descending starts true, so lists sort newest first until setDescending(false) is called;
     * handleBookmarks lets removing a bookmark also drop the row from the list.
     */
    boolean handleBookmarks, descending = true;
    public ArrayList<EpisodeObject> episodes;

    /**
     * Passed along to the description popup. It starts as an empty object and is replaced only by
     * a non-null argument to the add methods.
     */
    PodcastObject podcastObject;

    public EpisodesRecyclerAdapter(Context mContext) {
        context = mContext;
        episodes = new ArrayList<>();
        podcastObject = new PodcastObject();
    }

    /**
     * Merges new episodes and re-sorts. The incoming list is reversed in place, so the caller's
     * list comes back reversed. Each episode is checked against the enclosure URLs currently held,
     * and that set is rebuilt for every episode, so a URL repeated inside the incoming batch is
     * added only once. A null list leaves episodes untouched, but a non-null podcast is still
     * stored.
     */
    public void addEpisodes(ArrayList<EpisodeObject> episodesToAppend, PodcastObject mPodcastObject) {
        if(mPodcastObject != null) {
            podcastObject = mPodcastObject;
        }
        if(episodesToAppend != null) {
            // Reversing first and then inserting each episode at index 0 keeps the batch in its
            // own order at the front: [A,B,C] inserts C, then B before it, then A, giving A,B,C
            // ahead of the older entries.
            Collections.reverse(episodesToAppend);
            for(EpisodeObject episodeObject: episodesToAppend) {
                if(!getEnclosures(episodes).contains(episodeObject.getEnclosureUrl())) {
                    episodes.add(0, episodeObject);
                }
            }
            organizeEpisodes();
        }
    }

    /**
     * Same merge as addEpisodes, but it counts how many episodes were actually new. Duplicates by
     * enclosure URL are not counted, and a null list returns 0.
     */
    public int addEpisodesTop(ArrayList<EpisodeObject> episodesToAppend, PodcastObject mPodcastObject) {
        int num = 0;
        if(mPodcastObject != null) {
            podcastObject = mPodcastObject;
        }

        if(episodesToAppend != null) {
            Collections.reverse(episodesToAppend);
            for(EpisodeObject episodeObject: episodesToAppend) {
                if(!getEnclosures(episodes).contains(episodeObject.getEnclosureUrl())) {
                    num = num+1;
                    episodes.add(0, episodeObject);
                }
            }
            organizeEpisodes();
        }

        return num;
    }


    /**
     * Replaces the list reference outright: there is no deduplication and no sort, and null is
     * ignored.
     */
    public void updateEpisodes(ArrayList<EpisodeObject> newEpisodes) {
        if(newEpisodes != null) {
            episodes = newEpisodes;
        }
    }

    /**
     * Re-sorts at once; the comparator reads descending at compare time.
     */
    public void setDescending(boolean isDescending) {
        descending = isDescending;
        organizeEpisodes();
    }

    /**
     * Sorts by publish date, newest first when descending. Undated episodes (date 0) go after the
     * dated ones in either order; the sort is stable, so they keep their insertion order.
     */
    private void organizeEpisodes() {
        Collections.sort(episodes, new Comparator<EpisodeObject>() {
            @Override
            public int compare(EpisodeObject o1, EpisodeObject o2) {
                // If either date is 0, Boolean.compare puts the dated episode first. For example,
                // an undated o1 against a dated o2 gives compare(true,false) = 1, and two undated
                // episodes compare equal.
                if(o1.getPubDate() == 0 || o2.getPubDate() == 0)
                    return Boolean.compare(o1.getPubDate() == 0, o2.getPubDate() == 0);
                else
                if(descending)
                    return new Date(o2.getPubDate()).compareTo(new Date(o1.getPubDate()));
                else
                    return new Date(o1.getPubDate()).compareTo(new Date(o2.getPubDate()));
            }
        });
    }

    public void setHandleBookmarks(boolean doHandle) {
        handleBookmarks = doHandle;
    }

    /**
     * LocalSearchActivity's Bookends wrapper; null in any other activity or when it has none.
     */
    private Bookends getBookends() {
        if(context instanceof LocalSearchActivity) {
            LocalSearchActivity localSearchActivity = (LocalSearchActivity)context;
            if(localSearchActivity.bookends != null)
                return localSearchActivity.bookends;
            else
                return null;
        } else
            return null;
    }

    /**
     * Returns enclosure URLs in list order; the add methods use them as episode identity for
     * deduplication. A null list gives an empty result.
     */
    private ArrayList<String> getEnclosures(ArrayList<EpisodeObject> episodeObjectArrayList) {
        ArrayList<String> arrayList = new ArrayList<>();
        if(episodeObjectArrayList != null) {
            for(EpisodeObject episodeObject: episodeObjectArrayList) {
                arrayList.add(episodeObject.getEnclosureUrl());
            }
        }
        return arrayList;
    }

    /**
     * setFillAfter keeps the ImageView at the animation's end angle, so the menu button stays
     * flipped while the popup is open and turns back when it is dismissed.
     */
    private void rotateButton(ImageView imageView, boolean toFlip) {
        if(toFlip) {
            Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate180);
            rotate.setFillAfter(true);
            imageView.startAnimation(rotate);
        } else {
            Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate0);
            rotate.setFillAfter(true);
            imageView.startAnimation(rotate);
        }

    }


    // Distinct view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView episodeImage, statusIcon, explicit;
        TextView episodeDate, episodeTitle, episodeDescription, episodeDuration;
        ImageButton loadMore;


        /**
         * Looks up each row view once, so binding does no repeated searches.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            episodeImage = (ImageView)itemView.findViewById(R.id.episodeImage);
            statusIcon = (ImageView)itemView.findViewById(R.id.statusIcon);
            explicit = (ImageView)itemView.findViewById(R.id.explicit);
            episodeDate = (TextView)itemView.findViewById(R.id.episodeDate);
            episodeTitle = (TextView)itemView.findViewById(R.id.episodeTitle);
            episodeDescription = (TextView)itemView.findViewById(R.id.episodeDescription);
            episodeDuration = (TextView)itemView.findViewById(R.id.episodeDuration);
            loadMore = (ImageButton)itemView.findViewById(R.id.loadMore);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so an episode's id changes whenever the list is
        // re-sorted or grows at the front.
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final EpisodeObject episodeObject = episodes.get(position);
        // Status is read once per bind; the menu and its actions below use this value, not a fresh
        // lookup.
        final int status = TheHelper.getFileStatus(context, episodeObject.getEnclosureUrl());

        holder.episodeDescription.setText("");

            Glide.with(context).load(episodeObject.getImage()).override(200, 200).placeholder(R.drawable.placeholder).centerCrop().into(holder.episodeImage);

        if(episodeObject.isExplicit())
            holder.explicit.setVisibility(View.VISIBLE);
        else
            holder.explicit.setVisibility(View.GONE);

        holder.episodeTitle.setText(episodeObject.getTitle());

        if(episodeObject.getDescription() != null) {
            // Long descriptions are cut to their first 110 characters before Jsoup strips the
            // markup, then an ellipsis is added. For example, a 300-character description shows
            // the text of characters 0 to 109 plus "...". Descriptions of 120 characters or fewer
            // are shown whole as plain text.
            if(episodeObject.getDescription().length() > 120) {
                holder.episodeDescription.setText(Jsoup.parse(episodeObject.getDescription().substring(0, 110)).text() + "...");
            } else {
                holder.episodeDescription.setText(Jsoup.parse(episodeObject.getDescription()).text());
            }
        } else {
            holder.episodeDescription.setText("");
        }
        // The newline in the pattern stacks the month above the day, for example "Mar" above "07".
        holder.episodeDate.setText(convertDate(episodeObject.getPubDate(),"MMM\ndd"));

        if(episodeObject.getDuration() == null) {
            holder.episodeDuration.setVisibility(View.GONE);
        } else {
            holder.episodeDuration.setVisibility(View.VISIBLE);
            holder.episodeDuration.setText(formatDuration(episodeObject.getDuration()));
        }

        // Each known status sets its icon through Glide's placeholder and adds an accessibility
        // description; any other status leaves both as the recycled row last had them.
        if(status == TheHelper.STATUS_COMPLETED) {
            Glide.with(context).load("").placeholder(R.drawable.ic_download).into(holder.statusIcon);
            holder.statusIcon.setContentDescription("Status: Downloaded");
        } else if(status == TheHelper.STATUS_QUEUED) {
            Glide.with(context).load("").placeholder(R.drawable.ic_hourglass_empty).into(holder.statusIcon);
            holder.statusIcon.setContentDescription("Status: Queued for download");
        } else if(status == TheHelper.STATUS_NOT_QUEUED) {
            Glide.with(context).load("").placeholder(R.drawable.ic_public).into(holder.statusIcon);
            holder.statusIcon.setContentDescription("Status: Not downloaded");
        }



        holder.loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateButton(holder.loadMore, true);
                PopupMenu menu =  new PopupMenu(context, holder.loadMore);
                // Download is offered only for subscribed podcasts whose episode is neither queued
                // nor already downloaded.
                if(TheHelper.isSubscribed(context, episodeObject.getPodcastLink()) && status != TheHelper.STATUS_QUEUED && status != TheHelper.STATUS_COMPLETED)
                    menu.getMenu().add("Download episode");

                // The bookmark label is checked when the button is clicked, unlike status, so it
                // reflects bookmark changes made since the bind.
                if(!TheHelper.isBookmarked(episodeObject.getEnclosureUrl()))
                    menu.getMenu().add("Bookmark");
                else
                    menu.getMenu().add("Remove bookmark");

                if(status == TheHelper.STATUS_COMPLETED)
                    menu.getMenu().add("Delete");
                menu.getMenu().add("Share podcast");

                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their titles, so each string here must equal the
                        // one added to the menu above.
                        if(item.getTitle().equals("Download episode")) {
                            //check for permission
                            SettingsHelper settingsHelper = new SettingsHelper(context);
                            // Without storage permission only a Snackbar is shown; otherwise the
                            // episode is serialized to JSON with Gson and passed to
                            // DownloadPopActivity.
                            if (!settingsHelper.isStoragePermissionEnabled()) {
                                Snackbar.make(holder.itemView, "Need storage permission", Snackbar.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(context, DownloadPopActivity.class);
                                intent.putExtra("episode", new Gson().toJson(episodeObject));
                                context.startActivity(intent);
                            }

                        } else if(item.getTitle().equals("Share podcast")) {
                            TheHelper.shareEpisode(context, episodeObject);

                        } else if(item.getTitle().equals("Delete")) {
                            if(status == TheHelper.STATUS_COMPLETED) {
                                TheHelper.removeDownload(context, episodeObject.getEnclosureUrl());
                                // Inside LocalSearchActivity the Bookends wrapper is refreshed
                                // instead of this adapter; elsewhere this adapter refreshes
                                // itself.
                                if(getBookends() != null)
                                    getBookends().notifyDataSetChanged();
                                else
                                    notifyDataSetChanged();
                            }

                        } else if(item.getTitle().equals("Bookmark") || item.getTitle().equals("Remove bookmark")) {
                            // When an already-bookmarked episode is un-bookmarked and
                            // handleBookmarks is set, its row is removed at the bind-time position
                            // before setBookmark runs. This happens only where a Bookends wrapper
                            // exists, which means only in LocalSearchActivity.
                            if (TheHelper.isBookmarked(episodeObject.getEnclosureUrl())) {
                                if(handleBookmarks) {
                                    if (getBookends() != null) {
                                        episodes.remove(position);
                                        getBookends().notifyDataSetChanged();
                                    }
                                }
                            }
                            // Both bookmark menu items reach this same call with the same
                            // arguments.
                            TheHelper.setBookmark(context, episodeObject);

                        }
                        return false;
                    }
                });
                // Dismissing the popup, whether by choosing an item or tapping away, rotates the
                // button back.
                menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        rotateButton(holder.loadMore, false);
                    }
                });
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send the selected episode and the ones following it
                ArrayList<EpisodeObject> episodesToSend = new ArrayList<EpisodeObject>();

                // The player gets the tapped episode and up to five after it, because the loop
                // includes limit. At position 3 in a list of 20 it sends indices 3 to 8; at
                // position 18 it sends 18 and 19.
                int limit = position + 5;

                for(int i = position; i< episodes.size(); i++) {
                    if(i<=limit)
                        episodesToSend.add(episodes.get(i));
                    else
                        break;
                }

                Intent intent = new Intent(context, PlayerActivity.class);
                intent.putExtra("episodes", new Gson().toJson(episodesToSend));
                // Position is 0 because the tapped episode is first in the list sent.
                intent.putExtra("position", 0);
                context.startActivity(intent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the description popup with the episode as JSON, the podcast when one is
                // set, and the showPlay flag set to true.
                Intent intent = new Intent(context, DescriptionPopActivity.class);
                intent.putExtra("episode", new Gson().toJson(episodeObject));
                if(podcastObject != null) {
                    intent.putExtra("podcast", new Gson().toJson(podcastObject));
                }
                intent.putExtra("showPlay", true);
                context.startActivity(intent);
                // Returning true consumes the long press, so the click does not also fire.
                return true;
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Formats epoch milliseconds using the letters of Android's DateFormat patterns.
     */
    public String convertDate(long dateInMilliseconds,String dateFormat) {
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }

    /**
     * Durations that contain a colon pass through unchanged. Values without a colon are read as
     * fixed-width digits: 4 characters as hhmm, so "0130" becomes "01:30", and 6 characters as
     * hhmmss, so "013005" becomes "01:30:05". Any other length, or null, becomes "00:00:00".
     */
    private String formatDuration(String duration) {
        // get duration
        if (duration != null) {
            if (!duration.contains(":")) {
                if(duration.length() == 4) {
                    String hh, mm;
                    hh = duration.substring(0,2);
                    mm = duration.substring(2,4);
                    duration = hh + ":" + mm;
                } else if(duration.length() == 6) {
                    String hh, mm, ss;
                    hh = duration.substring(0,2);
                    mm = duration.substring(2,4);
                    ss = duration.substring(4,6);
                    duration = hh+":"+mm+":"+ss;
                } else {
                    duration = "00:00:00";
                }
            }
        } else {
            duration = "00:00:00";
        }
        return duration;
    }


    @Override
    public int getItemCount() {
        return episodes.size();
    }

}
