/*
 * Shows a swipe-dismissable popup with one episode's details. It reads the episode and podcast as
 * JSON from the intent extras "episode" and "podcast", and if the podcast is missing or untitled
 * it looks it up by the episode's podcast link. It then fills in the title, HTML description,
 * relative publish date, formatted duration and artwork. Header and button colours come from a
 * colour stored for the podcast link; when none is stored, the artwork's dominant Palette colour
 * is used and saved. Play hands a one-episode list to PlayerActivity, Open passes the podcast link
 * to EpisodeActivity, and tapping mainLayout closes the popup.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liuguangqiang.swipeback.SwipeBackActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.customs.SquareImageView;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;

import java.util.ArrayList;
import java.util.Date;

public class DescriptionPopActivity extends SwipeBackActivity {

    /**
     * Kept as fields so the click listeners and the image callback below use the same deserialized
     * objects.
     */
    EpisodeObject episodeObject;
    PodcastObject podcastObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeSetter.setThemePopup(this);

        setContentView(R.layout.activity_description_pop);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        final TextView title = (TextView) findViewById(R.id.title);
        final TextView description = (TextView) findViewById(R.id.description);
        final TextView duration = (TextView) findViewById(R.id.duration);
        final TextView date = (TextView) findViewById(R.id.date);
        final ImageView image = (ImageView) findViewById(R.id.image);
        final SquareImageView episodeImage = (SquareImageView) findViewById(R.id.episodeImage);
        final CardView play = (CardView) findViewById(R.id.play);
        final CardView open = (CardView) findViewById(R.id.open);
        final RelativeLayout themeColor = (RelativeLayout) findViewById(R.id.themeColor);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // setOnScrollChangeListener exists only from API 23; on older versions no listener is set
        // and the drag edge is left as configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Dragging from the top edge is enabled only at scroll offset 0; while the
                    // text is scrolled down the edge is cleared with null.
                    if (scrollY == 0) {
                        setDragEdge(SwipeBackLayout.DragEdge.TOP);
                    } else {
                        setDragEdge(null);
                    }
                }
            });
        }

        String jsonEpisodeObject = getIntent().getStringExtra("episode");
        String jsonPodcastObject = getIntent().getStringExtra("podcast");

        // The TypeToken gives Gson the concrete target type for each JSON extra.
        episodeObject = new Gson().fromJson(jsonEpisodeObject, new TypeToken<EpisodeObject>() {
        }.getType());
        podcastObject = new Gson().fromJson(jsonPodcastObject, new TypeToken<PodcastObject>() {
        }.getType());

        // Falls back to the locally known podcast when the extra is absent or arrived without a
        // title.
        if (podcastObject == null || podcastObject.getTitle() == null) {
            podcastObject = TheHelper.getPodcastFromLink(this, episodeObject.getPodcastLink());
        }

        // A stored colour of 0 means none has been saved yet; the image callback below branches on
        // that.
        final int color = TheHelper.getLinkColor(this, "podcast", podcastObject.getLink());

        // Play is shown only when the caller explicitly passes showPlay as true; the default is
        // false.
        boolean showPlay = getIntent().getBooleanExtra("showPlay", false);

        if (!showPlay) {
            play.setVisibility(View.GONE);
        }

        // Open is hidden when there is no podcast link to hand to EpisodeActivity, including an
        // empty string.
        if (podcastObject == null || podcastObject.getLink() == null || podcastObject.getLink().length() <= 0) {
            open.setVisibility(View.GONE);
        } else {
            open.setVisibility(View.VISIBLE);
        }

        title.setText(episodeObject.getTitle());
        // The description is cleaned, then parsed as HTML: with FROM_HTML_MODE_LEGACY on API 24
        // and above, with the one-argument form below that. LinkMovementMethod makes its links
        // tappable.
        if (episodeObject.getDescription() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                description.setText(Html.fromHtml(TheHelper.cleanHtml(episodeObject.getDescription()), Html.FROM_HTML_MODE_LEGACY));
            } else {
                description.setText(Html.fromHtml(TheHelper.cleanHtml(episodeObject.getDescription())));
            }
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Episodes without their own image hide the square view; otherwise the image is loaded at
        // 400 by 400 with a centre crop.
        if (episodeObject.getImage() == null) {
            episodeImage.setVisibility(View.GONE);
        } else {
            Glide.with(this)
                    .load(episodeObject.getImage())
                    .asBitmap()
                    .override(400, 400)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(episodeImage);
        }

        // The publish date is rendered relative to now at minute resolution, for example
        // "published 5 minutes ago".
        date.setText("published " + DateUtils.getRelativeTimeSpanString(episodeObject.getPubDate(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS));

        duration.setText(formatDuration(episodeObject.getDuration()));

        // The artwork goes into a SimpleTarget rather than straight into the view so that the
        // bitmap is available for Palette when no colour is stored.
        Glide.with(this)
                .load(podcastObject.getImage())
                .asBitmap()
                .override(200, 200)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        image.setImageBitmap(resource);

                        // A stored colour is reused directly; both buttons get the same colour
                        // darkened with factor 0.8.
                        if (color != 0) {
                            themeColor.setBackgroundColor(color);

                            play.setCardBackgroundColor(TheHelper.darker(color, 0.8f));
                            open.setCardBackgroundColor(TheHelper.darker(color, 0.8f));
                        } else {
                            // Palette runs asynchronously; the dominant colour falls back to
                            // colorPrimary, and the result is saved with setLinkColor so later
                            // popups for this podcast skip this step.
                            Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {

                                    final int newColor = palette.getDominantColor(ContextCompat.getColor(DescriptionPopActivity.this, R.color.colorPrimary));
                                    themeColor.setBackgroundColor(newColor);

                                    play.setCardBackgroundColor(TheHelper.darker(newColor, 0.8f));
                                    open.setCardBackgroundColor(TheHelper.darker(newColor, 0.8f));

                                    TheHelper.setLinkColor(DescriptionPopActivity.this, "podcast", podcastObject.getLink(), newColor);
                                }
                            });
                        }
                    }
                });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //put episode in array list
                ArrayList<EpisodeObject> episodes = new ArrayList<>();
                // PlayerActivity takes a JSON list plus a start index, so the single episode is
                // wrapped in a list and played from index 0.
                episodes.add(episodeObject);
                //open player
                Intent intent = new Intent(DescriptionPopActivity.this, PlayerActivity.class);
                intent.putExtra("episodes", new Gson().toJson(episodes));
                intent.putExtra("position", 0);
                startActivity(intent);
                // The popup finishes after launching the player so it does not remain underneath.
                finish();
            }
        });

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DescriptionPopActivity.this, EpisodeActivity.class);
                intent.putExtra("link", podcastObject.getLink());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Normalises a duration string. Examples: null gives "00:00:00", a value containing ":" is
     * returned unchanged, "1234" gives "12:34", "012345" gives "01:23:45", and any other length
     * without a colon, such as "360", gives "00:00:00".
     */
    private String formatDuration(String duration) {
        if (duration != null) {
            if (!duration.contains(":")) {
                if (duration.length() == 4) {
                    String firstPart = duration.substring(0, 2);
                    String secondPart = duration.substring(2, 4);
                    duration = firstPart + ":" + secondPart;
                } else if (duration.length() == 6) {
                    String firstPart = duration.substring(0, 2);
                    String secondPart = duration.substring(2, 4);
                    String thirdPart = duration.substring(4, 6);
                    duration = firstPart + ":" + secondPart + ":" + thirdPart;
                } else {
                    duration = "00:00:00";
                }
            }
        } else {
            duration = "00:00:00";
        }
        return duration;
    }

}
