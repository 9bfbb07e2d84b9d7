/*
 * Shows a compact playback bar that mirrors the latest PlayerEvent posted on the EventBus and
 * sends play, pause and stop commands back through TheHelper.makeAction. It registers with the bus
 * in onCreate and unregisters in onDestroy, so events can arrive while no view exists.
 * onMessageEvent ignores them until onViewCreated has bound the views, and onViewCreated then
 * replays the sticky event itself. Every update goes through updateItems, which shows or hides the
 * bar, refreshes title, cover, progress and button state, recolours the bar, and rebinds the click
 * listeners to the event it was given. The closing flag is set by the close button and cleared
 * when its slide-down animation ends, and while it is set incoming events do not redraw the bar.
 */
package com.calrelor.audvelapp.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calrelor.audvelapp.PlayerActivity;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.PlayerEvent;
import com.calrelor.audvelapp.customs.TheHelper;
import com.wnafee.vector.MorphButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MiniPlayerFragment extends Fragment {

    RelativeLayout mainView;
    TextView title, time;
    MorphButton playPause;
    ImageView image, closeButton;
    ProgressBar progressBar;
    String currentImage;
    boolean closing;

    public static MiniPlayerFragment newInstance() {
        return new MiniPlayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onViewCreated means a sticky PlayerEvent can be
        // delivered before the views exist, which is why onMessageEvent checks mainView for null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mini_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainView = (RelativeLayout) view.findViewById(R.id.mainView);
        title = (TextView) view.findViewById(R.id.titleText);
        time = (TextView) view.findViewById(R.id.timeText);
        image = (ImageView) view.findViewById(R.id.coverImage);
        playPause = (MorphButton) view.findViewById(R.id.playPause);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        closeButton = (ImageView) view.findViewById(R.id.closePlayer);

        // Fetches the last posted event so the bar shows current playback as soon as the view
        // appears, since any delivery made at registration time was skipped while the views were
        // unbound.
        PlayerEvent stickyEvent = EventBus.getDefault().getStickyEvent(PlayerEvent.class);
        if (stickyEvent == null) {
            updateItems(null);
        } else {
            updateItems(stickyEvent);
        }
    }

    /**
     * Runs on the main thread because updateItems touches views; being sticky, it also receives
     * the latest event right after registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event) {
        if (mainView != null) {
            if (!closing) {
                updateItems(event);
            }
        }
    }

    /**
     * A null event, a missing episode name, a detached fragment or an event flagged isMpNull all
     * take the branch that hides the bar. The click listeners are recreated on every call so they
     * capture this event, which is how playPause decides between pause and play.
     */
    private void updateItems(final PlayerEvent event) {
        if (event == null || event.isPreparing()) {
            playPause.setVisibility(View.GONE);
        }
        closing = false;
        // The button stays disabled until the event turns out to be a non-preparing one further
        // down.
        playPause.setEnabled(false);

        if (event != null && event.getEpisodeName() != null && getContext() != null && !event.isMpNull()) {

            // Slides the bar in only when it was hidden, so repeated progress events do not replay
            // the animation.
            if (mainView.getVisibility() == View.GONE && !closing) {
                mainView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                animation.setDuration(50);
                mainView.startAnimation(animation);
            }

            // Title and cover are refreshed when the shown text is empty or does not equal the
            // episode name.
            if (title.getText() == null || title.getText().length() == 0 || !title.getText().equals(event.getEpisodeName())) {
                title.setText(event.getEpisodeName());


                if (currentImage == null || (event.getEpisodeImage() != null && !currentImage.equals(event.getEpisodeImage()))) {
                    // The cover is requested as an 80 by 80 centre crop, with the placeholder
                    // drawable shown until the image arrives.
                    Glide.with(getContext())
                            .load(event.getEpisodeImage())
                            .override(80, 80)
                            .placeholder(R.drawable.placeholder)
                            .centerCrop()
                            .into(image);
                }
            }

            // Max is set before progress because ProgressBar clamps progress to the current max.
            progressBar.setMax(event.getEpisodeDuration());
            progressBar.setProgress(event.getEpisodeCurrentPosition());

            // START is shown while playing and END while paused, and the content description
            // follows the same mapping. The state is only changed when it differs from the current
            // one.
            if (event.isPlaying() && playPause.getState() == MorphButton.MorphState.END) {
                playPause.setState(MorphButton.MorphState.START, false);
                playPause.setContentDescription("Play");
            } else if (!event.isPlaying() && playPause.getState() == MorphButton.MorphState.START) {
                playPause.setState(MorphButton.MorphState.END, false);
                playPause.setContentDescription("Pause");
            }

            // While preparing, the button is hidden and disabled so no play or pause command can
            // be sent.
            if (event.isPreparing()) {
                playPause.setVisibility(View.GONE);
                playPause.setEnabled(false);
            } else {
                playPause.setVisibility(View.VISIBLE);
                playPause.setEnabled(true);
            }

            // A non-zero colour for this episode's enclosure URL becomes the bar background with
            // white icons and title. Zero falls back to a white bar with a black foreground.
            int color = TheHelper.getLinkColor(getContext(), "episode", event.getEnclosureUrl());
            if (color != 0) {
                mainView.setBackgroundColor(color);
                playPause.setForegroundColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                closeButton.setColorFilter(Color.WHITE);
                title.setTextColor(Color.WHITE);
            } else {
                mainView.setBackgroundColor(Color.WHITE);
                playPause.setForegroundColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                closeButton.setColorFilter(Color.BLACK);
                title.setTextColor(Color.BLACK);
            }
        } else {
            // The bar is left alone while closing so the running slide-down animation can finish
            // and hide it itself.
            if (!closing) {
                mainView.setVisibility(View.GONE);
            }
        }

        // Opens PlayerActivity only when the captured event named an episode, so tapping a bar
        // built from a null event does nothing.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null && event.getEpisodeName() != null) {
                    Intent intent = new Intent(getContext(), PlayerActivity.class);
                    getContext().startActivity(intent);
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the stop command so events arriving during the slide-down are ignored
                // by onMessageEvent.
                closing = true;
                TheHelper.makeAction(getContext(), "stop");
                Animation animation = AnimationUtils.loadAnimation(MiniPlayerFragment.this.getContext(), R.anim.slide_down);
                animation.setDuration(150);
                // fillAfter holds the bar at its slid-down position until onAnimationEnd hides it,
                // so it does not jump back into view for a frame.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The bar is hidden and closing cleared here, after the 150 ms slide has
                        // finished.
                        mainView.setVisibility(View.GONE);
                        closing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mainView.startAnimation(animation);
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses pause or play from the isPlaying value of the event captured at the last
                // updateItems call.
                if (event != null) {
                    if (event.isPlaying()) {
                        TheHelper.makeAction(getContext(), "pause");
                    } else {
                        TheHelper.makeAction(getContext(), "play");
                    }
                }

            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate so the bus stops delivering to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
