/*
 * Shows a player screen for a list of podcast episodes and keeps it in step with the playing audio
 * service. The list and index come from a Gson JSON "episodes" extra and a "position" extra, or
 * from AudioPlayerService when the intent carries no list. A swipe on the cycling pager stops the
 * service and posts a delayed start intent carrying the list and new index. Sticky PlayerEvent
 * posts from EventBus drive the seek bar, times, play/pause state and loading indicator, and move
 * the pager when the service itself advances. The fields position, autoPlay and fireSlider are
 * shared by the page listener, playNext and setupPlayer.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.adapters.CustomPagerAdapter;
import com.calrelor.audvelapp.customs.NumberPickerDialog;
import com.calrelor.audvelapp.customs.PlayerEvent;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.wang.avi.AVLoadingIndicatorView;
import com.wnafee.vector.MorphButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Every per-episode lookup in this class reads episodes.get(position), so position must stay a
     * valid index into this list.
     */
    ArrayList<EpisodeObject> episodes;
    SeekBar seekBar;
    TextView firstTime, secondTime, episodeDescription;
    Toolbar toolbar;
    MorphButton playPause;
    ImageView replay, forward, speed, timer, podcastImage, moreOptions;
    LinearLayout podcastLayout, progressLayout,noDescription,controlsLayout;
    /**
     * Index of the shown episode in episodes; onCreate, a user page selection and playNext update
     * it.
     */
    int position;
    CustomPagerAdapter customPagerAdapter;
    HorizontalInfiniteCycleViewPager infiniteCycleViewPager;
    /**
     * Read from the static AudioPlayerService.getContext(), so it may be null until the service is
     * running; setupControls and the play/pause click fetch it again while it is null, and
     * onDestroy clears it.
     */
    AudioPlayerService audioPlayerService;
    TextView podcastTitle, podcastAuthor;
    /**
     * Starts the service with the whole list as JSON and the current index; setupPlayer posts it
     * with a delay and cancels any earlier post first, so three swipes within one second start
     * playback once, for the last page only.
     */
    Runnable playRunnable;
    Handler playHandler;
    /**
     * When false, the next setupPlayer call neither stops nor starts playback and sets it back to
     * true, so the skip covers one call only.
     */
    boolean autoPlay;
    CardView cvControls;
    RelativeLayout pagerLayout;
    CastContext castContext;
    /**
     * Set true during updateBackgroundColor when a saved colour was applied, so a palette colour
     * then only gets saved and does not recolour the views.
     */
    private boolean gotColor;
    /**
     * Replaced whenever the adapter reports a non-null map; updateBackgroundColor looks entries up
     * by episode enclosure URL.
     */
    Map<String, Palette> paletteMap;
    PodcastObject podcastObject;
    /**
     * True means a page change came from the user, so onPageSelected destroys the service and
     * reads the index from the pager; playNext clears it for a move made by the service, and each
     * onPageSelected sets it back to true.
     */
    boolean fireSlider;
    /**
     * Kept in a field so setupEpisode can put it back after removing it for episodes whose podcast
     * has no title.
     */
    View.OnClickListener descriptionListener;
    AVLoadingIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because a theme only affects views inflated after it is set.
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_player);
        // Starts true so that opening the screen with an episode list begins playback after
        // setupPlayer's delay.
        autoPlay = true;
        fireSlider=true;
        // Registering here delivers any sticky PlayerEvent to onMessageEvent straight away, before
        // the views below are looked up. setupControls therefore checks seekBar for null and skips
        // the view updates on that first delivery, and onMessageEvent does not move the pager while
        // it is still null.
        EventBus.getDefault().register(this);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        firstTime = (TextView) findViewById(R.id.firstTime);
        secondTime = (TextView) findViewById(R.id.secondTime);
        episodeDescription = (TextView) findViewById(R.id.episodeDescription);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        cvControls=(CardView) findViewById(R.id.cvControls);
        pagerLayout=(RelativeLayout) findViewById(R.id.pagerLayout);
        playPause = (MorphButton) findViewById(R.id.playPause);
        replay = (ImageView) findViewById(R.id.replay);
        forward = (ImageView) findViewById(R.id.forward);
        speed = (ImageView) findViewById(R.id.speed);
        timer = (ImageView) findViewById(R.id.timer);
        podcastImage = (ImageView) findViewById(R.id.podcastImage);
        moreOptions = (ImageView) findViewById(R.id.moreOptions);
        podcastTitle = (TextView) findViewById(R.id.podcastTitle);
        podcastAuthor = (TextView) findViewById(R.id.podcastAuthor);
        indicatorView = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        controlsLayout = (LinearLayout) findViewById(R.id.controlsLayout);
        podcastLayout= (LinearLayout) findViewById(R.id.podcastLayout);
        progressLayout= (LinearLayout) findViewById(R.id.progressLayout);
        noDescription= (LinearLayout) findViewById(R.id.noDescription);
        // Null whenever the service has not been created yet.
        audioPlayerService = (AudioPlayerService) AudioPlayerService.getContext();


        String strObject = getIntent().getStringExtra("episodes");
        // Null when the intent has no "episodes" extra, which leads to the resume branch below.
        episodes = new Gson().fromJson(strObject, new TypeToken<List<EpisodeObject>>() {
        }.getType());
        // Defaults to the first episode when no index is passed.
        position = getIntent().getIntExtra("position", 0);

        if(episodes!=null){
            // Uses the podcast link of the selected episode to load the podcast header shown by
            // setupEpisode.
            podcastObject=TheHelper.getPodcastFromLink(this,episodes.get(position).getPodcastLink());
        }

        // Resume case: the intent has no list, but the service holds a link. The list, index and
        // podcast come from the service, and autoPlay is cleared so that the episode already
        // playing is not stopped and restarted.
        if (episodes == null && audioPlayerService != null && audioPlayerService.getLink() != null) {
            autoPlay = false;//it is for resuming the service
            episodes = audioPlayerService.getEpisodes();
            position = audioPlayerService.getPosition();
            podcastObject=TheHelper.getPodcastFromLink(this,audioPlayerService.getLink());
        }

        if (episodes == null) {
            // Neither source gave a list, so the screen closes before any view setup; onDestroy
            // still unregisters from EventBus.
            finish();
            return;
        }

        playHandler = new Handler();
        playRunnable = new Runnable() {
            @Override
            public void run() {
                // The list is sent as JSON rather than as objects, the same form this activity
                // reads from its own intent.
                Intent playIntent = new Intent(PlayerActivity.this, AudioPlayerService.class);
                playIntent.putExtra("episodes", new Gson().toJson(episodes));
                playIntent.putExtra("position", position);
                startService(playIntent);
            }
        };



        //set up the controls from the last sticky player event, if any
        PlayerEvent playerEvent = EventBus.getDefault().getStickyEvent(PlayerEvent.class);
        if (playerEvent != null) {
            setupControls(playerEvent);
        }

        // Listeners are attached once here, while setupPlayer runs again on every page change.
        setupControlsCallBacks();


        // The adapter is built on the same list, so pager pages and list indexes match.
        customPagerAdapter = new CustomPagerAdapter(this, episodes);

        infiniteCycleViewPager = (HorizontalInfiniteCycleViewPager) findViewById(R.id.pager);


        infiniteCycleViewPager.setAdapter(customPagerAdapter);
        infiniteCycleViewPager.setScrollDuration(500);
        infiniteCycleViewPager.setMediumScaled(true);
        infiniteCycleViewPager.setMaxPageScale(0.8f);
        infiniteCycleViewPager.setMinPageScale(0.7f);
        // The start page is set before the change listener is added below, so this first selection
        // does not destroy the service; setupPlayer at the end of onCreate handles the start.
        infiniteCycleViewPager.setCurrentItem(position);
        infiniteCycleViewPager.setCenterPageScaleOffset(20f);
        infiniteCycleViewPager.setMinPageScaleOffset(5f);

        infiniteCycleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
              // For a swipe, the old episode's service is torn down and the index comes from
              // getRealItem; the callback's own position argument is not used.
              if(fireSlider){
                  if (audioPlayerService != null)
                      audioPlayerService.destroyService();

                  PlayerActivity.this.position = infiniteCycleViewPager.getRealItem();
              }
                // These steps run for both swipes and service-driven moves; setupPlayer then
                // either restarts playback or, after playNext cleared autoPlay, skips it once.
                podcastObject=TheHelper.getPodcastFromLink(PlayerActivity.this,episodes.get(PlayerActivity.this.position).getPodcastLink());
                updateBackgroundColor();
                setLoading(true);
                setupPlayer();
                // Restored so the next page change is treated as a user swipe again.
                fireSlider=true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        customPagerAdapter.setOnEventListener(new CustomPagerAdapter.OnRetrivedImage() {
            @Override
            public void onImageColor(Map<String, Palette> palettes) {
                // A null map keeps the previous palettes, but the colour is still refreshed.
                if (palettes != null)
                    paletteMap = palettes;

                updateBackgroundColor();
            }
        });

        // The listener is kept in the field as well as attached, so setupEpisode can attach it
        // again later.
        episodeDescription.setOnClickListener(descriptionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent descriptionIntent = new Intent(PlayerActivity.this, DescriptionPopActivity.class);
                // Reads position when clicked, so it always opens the episode shown at that
                // moment.
                descriptionIntent.putExtra("episode", new Gson().toJson(episodes.get(position)));
                startActivity(descriptionIntent);
            }
        });


        setSupportActionBar(toolbar);
        // The podcast title of the first episode is only a first title; setupEpisode replaces it
        // with the episode title when setupPlayer runs below.
        if (episodes.get(0).getPodcastTitle() != null)
            setTitle(episodes.get(0).getPodcastTitle());

        if ((getTitle() == null || getTitle().length() == 0)) {
            setTitle("Podcast");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The colour is applied before playback starts, using a saved colour if one exists;
        // palettes arrive later through the adapter callback.
        updateBackgroundColor();
        setupPlayer();
    }

    /**
     * setFillAfter keeps the view in its rotated end state; the rotate180 animation runs when the
     * options menu opens and rotate0 runs when it closes.
     */
    private void rotateButton(ImageView imageView, boolean isRotate) {

        if (isRotate) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate180);
            animation.setFillAfter(true);
            imageView.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate0);
            animation.setFillAfter(true);
            imageView.startAnimation(animation);
        }

    }

    /**
     * Being sticky and on the main thread, this receives the last posted PlayerEvent on
     * registration and then every later post.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayerEvent event) {
        setupControls(event);
        // Example: the pager shows index 2 and the service posts position 3 with canPlayNext true,
        // so playNext(3) moves the screen without touching the service; an event for index 2 only
        // refreshes the controls.
        if(infiniteCycleViewPager!=null && event.canPlayNext() && position!=event.getPosition()){//only when the service moved to another episode
            playNext(event.getPosition());
        }

    }

    /**
     * Clearing fireSlider and autoPlay before setCurrentItem stops onPageSelected from destroying,
     * stopping or restarting the service that is already playing the new episode.
     */
    private void playNext(int position){
        // Set before the pager moves, so onPageSelected, with fireSlider false, reads this index
        // and not the pager's.
        this.position=position;
        fireSlider=false;
        autoPlay=false;
        // Title, description and podcast header change at once instead of waiting for the page
        // animation.
        setupEpisode();
        updateBackgroundColor();
        // The smooth scroll runs the selection path with both flags cleared, so the pager reaches
        // the new page with no restart of playback.
        infiniteCycleViewPager.setCurrentItem(position,true);

    }

    private void setupPlayer() {
        // Cancels a start still pending from an earlier page, so only the latest selection reaches
        // the service.
        if (playHandler != null && playRunnable != null)
            playHandler.removeCallbacks(playRunnable);

        if (audioPlayerService != null && autoPlay) {
            // A stop is sent only when a service exists and a new start will follow.
            TheHelper.makeAction(this,"stop");
        }


        if (autoPlay) {
            // The one-second delay gives a swipe series time to settle before the service starts.
            playHandler.postDelayed(playRunnable, 1000);
        } else {
            // This skips auto-start only once, for the resume case in onCreate or a page change
            // made by the service. Every later page change starts playback again.
            autoPlay = true;
        }


        // A new listener replaces the old one on each call; only user drags seek the service, so
        // the setProgress calls in setupControls (fromUser false) leave playback where it is.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioPlayerService != null && fromUser) {
                    // Seek bar units match the service's milliseconds, since setupControls sets
                    // the max to the episode duration.
                    audioPlayerService.seekToPos(progress);
                    secondTime.setText(TheHelper.convertMillisecondsToHMmSs(audioPlayerService.getAudioDuration()));
                    firstTime.setText(TheHelper.convertMillisecondsToHMmSs(audioPlayerService.getAudioPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setupEpisode();
    }

    private void setupControls(PlayerEvent event) {

        if (seekBar != null) {
            // The max is set before the progress because SeekBar clamps progress to the current
            // max.
            seekBar.setMax(event.getEpisodeDuration());
            seekBar.setProgress(event.getEpisodeCurrentPosition());
            seekBar.setMax(event.getEpisodeDuration());

            secondTime.setText(TheHelper.convertMillisecondsToHMmSs(event.getEpisodeDuration()));
            firstTime.setText(TheHelper.convertMillisecondsToHMmSs(event.getEpisodeCurrentPosition()));

            // The button's checked state is kept as the opposite of playing: playing with checked
            // gives unchecked and "Play", stopped with unchecked gives checked and "Pause"; a
            // state that already matches is left alone.
            if (event.isPlaying() && playPause.isChecked()) {
                playPause.setChecked(false);
                playPause.setContentDescription("Play");
            } else if (!event.isPlaying() && !playPause.isChecked()) {
                playPause.setChecked(true);
                playPause.setContentDescription("Pause");
            }

         // While the service prepares, the loading indicator takes the place of the controls and
         // seeking is disabled.
         if(event.isPreparing()){
             setLoading(true);
             seekBar.setEnabled(false);
         }else{
             setLoading(false);
             seekBar.setEnabled(true);
         }
        }
        // Fetched again here because the service may start after this activity was created.
        if (audioPlayerService == null)
            audioPlayerService = (AudioPlayerService) AudioPlayerService.getContext();
    }

    private void setupControlsCallBacks() {

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service may have started since onCreate, so the reference is fetched again
                // before use.
                if (audioPlayerService == null)
                    audioPlayerService = (AudioPlayerService) AudioPlayerService.getContext();

                // The command follows the service's current state; with no service, neither branch
                // runs and nothing is sent.
                if (audioPlayerService != null && audioPlayerService.isPlaying()) {
                    TheHelper.makeAction(PlayerActivity.this, "pause");
                } else if (audioPlayerService != null && !audioPlayerService.isPlaying()) {
                    TheHelper.makeAction(PlayerActivity.this, "play");
                }

                if (playHandler != null) {
                    if (audioPlayerService != null) {
                        // When the service has no player yet, the start intent is posted at once
                        // rather than after the usual delay, sending the current list and index.
                        if (audioPlayerService.isMpNull())
                            playHandler.post(playRunnable);
                    }
                }
            }
        });


        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay and forward go to the service as named actions through
                // TheHelper.makeAction and do not call it directly.
                TheHelper.makeAction(PlayerActivity.this, "replay");

            }
        });



        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TheHelper.makeAction(PlayerActivity.this, "forward");
            }
        });

        forward.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press pauses playback, vibrates for 50 ms and opens a time picker seeded
                // with the seek bar's progress and max.
                TheHelper.makeAction(PlayerActivity.this, "pause");
                TheHelper.vibrate(PlayerActivity.this, 50);
                NumberPickerDialog newFragment = new NumberPickerDialog();

                if (seekBar != null) {
                    newFragment.setInitialTime(seekBar.getProgress());
                    newFragment.setTotalTime(seekBar.getMax());

                }

                newFragment.show(getSupportFragmentManager(), "");

                newFragment.setOnClickListener(new NumberPickerDialog.OnClickListener() {
                    @Override
                    public void onClick(int time) {
                        // Playback resumes on any choice, even 0, which leaves the position
                        // unchanged.
                        TheHelper.makeAction(PlayerActivity.this, "play");
                        if (time == 0)
                            return;
                        // The picker returns seconds: 90 becomes 90000 ms, and the seek is skipped
                        // if the episode is not longer than that.
                        int realTime = time * 1000;

                        if (audioPlayerService != null && realTime < audioPlayerService.getAudioDuration()) {
                            audioPlayerService.seekToPos(realTime);
                            secondTime.setText(TheHelper.convertMillisecondsToHMmSs(audioPlayerService.getAudioDuration()));
                            firstTime.setText(TheHelper.convertMillisecondsToHMmSs(audioPlayerService.getAudioPosition()));
                        }
                    }
                });
                // Returning true consumes the long press, so the ordinary click that sends
                // "forward" does not also fire.
                return true;
            }
        });

        timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent timerActivity = new Intent(PlayerActivity.this, TimerActivity.class);
                // Passes the episode's saved colour so the timer screen matches; it is 0 when no
                // colour has been saved yet.
                int mColor=TheHelper.getLinkColor(PlayerActivity.this,"episode",episodes.get(position).getEnclosureUrl());
                timerActivity.putExtra("color",mColor);
                startActivity(timerActivity);
            }
        });


        podcastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent episodesIntent = new Intent(PlayerActivity.this, EpisodeActivity.class);
                // This layout is only visible when podcastObject has a title (see setupEpisode),
                // so podcastObject is set whenever it can be clicked.
                episodesIntent.putExtra("link", podcastObject.getLink());
                startActivity(episodesIntent);
                // The player closes after opening the podcast's episode list.
                finish();
            }
        });

        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The episode and its file status are captured when the menu opens, and the item
                // handler below uses these copies.
                final EpisodeObject episodeObject = episodes.get(position);

                final int status = TheHelper.getFileStatus(PlayerActivity.this, episodeObject.getEnclosureUrl());

                rotateButton(moreOptions, true);

                PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, v);
                // "Download episode" is offered only for a subscribed podcast whose file is
                // neither queued nor completed.
                if (TheHelper.isSubscribed(PlayerActivity.this, episodeObject.getPodcastLink()))
                    if (status != TheHelper.STATUS_QUEUED && status != TheHelper.STATUS_COMPLETED)
                        popupMenu.getMenu().add("Download episode");


                if(!TheHelper.isBookmarked(episodeObject.getEnclosureUrl())){
                    popupMenu.getMenu().add("Bookmark");
                }else{
                    popupMenu.getMenu().add("Remove bookmark");
                }



                // "Delete" appears only for a finished download, and the handler checks the status
                // again.
                if (status == TheHelper.STATUS_COMPLETED)
                    popupMenu.getMenu().add("Delete");

                popupMenu.getMenu().add("Share podcast");
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are told apart by their title text, so these strings must match
                        // the ones added above.
                        if (item.getTitle().equals("Download episode")) {
                            TheHelper.downloadEpisode(PlayerActivity.this, episodeObject);

                            Intent downloadManagerActivity=new Intent(PlayerActivity.this,DownloadManagerActivity.class);
                            startActivity(downloadManagerActivity);
                            // After a download is queued, the download manager screen opens and
                            // the player closes.
                            finish();

                        } else if (item.getTitle().equals("Share podcast")) {
                            TheHelper.shareEpisode(PlayerActivity.this, episodeObject);
                        } else if (item.getTitle().equals("Delete")) {
                            if (status == TheHelper.STATUS_COMPLETED)
                                TheHelper.removeDownload(PlayerActivity.this, episodeObject.getEnclosureUrl());
                        }else if(item.getTitle().equals("Bookmark") || item.getTitle().equals("Remove bookmark")){
                            // The same call handles both bookmark items; the menu title was picked
                            // from the current bookmark state.
                            TheHelper.setBookmark(PlayerActivity.this,episodeObject);
                        }
                        return false;
                    }
                });

                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // Dismissal covers both item clicks and outside taps, so the button always
                        // turns back.
                        rotateButton(moreOptions, false);
                    }
                });
            }

        });


        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speed choices are offered only on Android M (API 23) and later; older versions
                // get a Snackbar message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, v);
                    popupMenu.getMenu().add("1.0x");
                    popupMenu.getMenu().add("1.2x");
                    popupMenu.getMenu().add("1.5x");
                    popupMenu.getMenu().add("2.0x");

                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getTitle().equals("1.0x")) {
                                // Each speed is applied only when both the service and its player
                                // exist; otherwise the choice is ignored.
                                if (audioPlayerService != null && !audioPlayerService.isMpNull())
                                    audioPlayerService.setSpeed(1.0f);
                            } else if (item.getTitle().equals("1.2x")) {
                                if (audioPlayerService != null && !audioPlayerService.isMpNull())
                                    audioPlayerService.setSpeed(1.2f);
                            } else if (item.getTitle().equals("1.5x")) {
                                if (audioPlayerService != null && !audioPlayerService.isMpNull())
                                    audioPlayerService.setSpeed(1.5f);
                            } else if (item.getTitle().equals("2.0x")) {
                                if (audioPlayerService != null && !audioPlayerService.isMpNull())
                                    audioPlayerService.setSpeed(2.0f);
                            }
                            return false;
                        }
                    });


                } else {
                    Snackbar.make(toolbar, "This feature is only available for android marshmallow or higher", Snackbar.LENGTH_SHORT).show();
                }
            }
        });


    }

    private void setupEpisode() {
        if (episodes != null) {
            // Uses the shared index, so callers must update position before calling.
            final EpisodeObject episodeObject = episodes.get(position);
            PlayerActivity.this.setTitle(episodeObject.getTitle());

            if(episodeObject.getDescription()!=null && episodeObject.getDescription().length()>0){
                noDescription.setVisibility(View.GONE);
                episodeDescription.setVisibility(View.VISIBLE);
                // cleanHtml runs on a pool thread, and Html.fromHtml plus setText run in
                // onPostExecute on the main thread, where views may be changed.
                AsyncTask asyncTask=new AsyncTask() {
                    String description;
                    @Override
                    protected Object doInBackground(Object[] params) {
                        description = TheHelper.cleanHtml(episodeObject.getDescription());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Android N added the flag-taking fromHtml; older versions use the
                        // one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            episodeDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));

                        } else {
                            episodeDescription.setText(Html.fromHtml(description));
                        }

                    }
                };
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                // An empty or missing description shows the placeholder layout in place of the
                // text.
                noDescription.setVisibility(View.VISIBLE);
                episodeDescription.setVisibility(View.GONE);
            }

            // Without a podcast title, the podcast header is hidden and the description loses its
            // click handler. With one, both are shown and restored.
            if (podcastObject != null && podcastObject.getTitle()!=null && podcastObject.getTitle().length()!=0) {
                episodeDescription.setOnClickListener(descriptionListener);
                podcastTitle.setVisibility(View.VISIBLE);
                podcastAuthor.setVisibility(View.VISIBLE);
                podcastImage.setVisibility(View.VISIBLE);
                podcastLayout.setVisibility(View.VISIBLE);
                // The image is loaded as a 100x100 bitmap, center-cropped, with a placeholder
                // until it arrives.
                Glide.with(this).load(
                        podcastObject.getImage()).asBitmap().override(100,100).placeholder(R.drawable.placeholder).centerCrop().into(podcastImage);
                podcastTitle.setText(podcastObject.getTitle());
                podcastAuthor.setText(podcastObject.getAuthor());
            } else {
                episodeDescription.setOnClickListener(null);
                podcastTitle.setVisibility(View.GONE);
                podcastAuthor.setVisibility(View.GONE);
                podcastImage.setVisibility(View.GONE);
                podcastLayout.setVisibility(View.GONE);
            }


        }
    }


    /**
     * Colours the screen for the current episode: a colour saved for its enclosure URL is applied
     * first, then an adapter palette for it is saved and, when nothing was saved, applied too.
     */
    private void updateBackgroundColor() {
        System.out.println("palette::"+paletteMap);
        // Does nothing before the views are bound, as on the first sticky event delivered during
        // registration.
        if (seekBar != null) {

            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(TheHelper.darker(Color.WHITE, 0.8F), PorterDuff.Mode.MULTIPLY));
            Drawable thumb = ContextCompat.getDrawable(PlayerActivity.this, R.drawable.seekbar_thumb);
            // The thumb always stays white whatever the background, and is assigned again in each
            // branch.
            thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            seekBar.setThumb(thumb);
            // Reset on each call so only a colour saved for this episode can block the palette
            // branch.
            gotColor=false;
            int colorDarker;
            EpisodeObject episodeObject = episodes.get(position);
            // A result of 0 is treated as no saved colour.
            int mColor=TheHelper.getLinkColor(PlayerActivity.this,"episode",episodeObject.getEnclosureUrl());

            if(mColor!=0){
                gotColor=true;
                // The status bar gets the saved colour darkened by 0.8, while the other views get
                // the colour itself.
                colorDarker = TheHelper.darker(mColor, 0.8F);
                infiniteCycleViewPager.setBackgroundColor(mColor);
                pagerLayout.setBackgroundColor(mColor);
                toolbar.setBackgroundColor(mColor);
                cvControls.setCardBackgroundColor(mColor);
                progressLayout.setBackgroundColor(mColor);

                seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(TheHelper.darker(Color.WHITE, 0.8F), PorterDuff.Mode.MULTIPLY));
                thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                seekBar.setThumb(thumb);

            // The status bar colour can only be set from Lollipop (API 21), and it requires the
            // translucent flag to be cleared and the system-bar background flag to be added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(colorDarker);
            }
            }

            // This requires the map to hold more entries than the current index before reading it.
            // The lookup itself is keyed by the enclosure URL of the current episode, the one whose
            // colour is saved below.
            if(paletteMap!=null && paletteMap.size()>position){
                Palette palette = paletteMap.get(episodeObject.getEnclosureUrl());


                if (palette != null) {
                    // The dominant colour falls back to colorPrimary; the views get it darkened by
                    // 0.7 and the status bar by 0.6.
                    colorDarker = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(PlayerActivity.this, R.color.colorPrimary)), 0.6F);
                    mColor = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(PlayerActivity.this, R.color.colorPrimary)), 0.7F);



                    // Once saved, later calls for this episode take the saved-colour branch above.
                    TheHelper.setLinkColor(PlayerActivity.this, "episode", episodeObject.getEnclosureUrl(), mColor);

                    // The palette colour reaches the views only when no saved colour was applied
                    // earlier in this call.
                    if (!gotColor) {
                        infiniteCycleViewPager.setBackgroundColor(mColor);
                        pagerLayout.setBackgroundColor(mColor);
                        toolbar.setBackgroundColor(mColor);
                        cvControls.setCardBackgroundColor(mColor);
                        progressLayout.setBackgroundColor(mColor);

                        seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(TheHelper.darker(Color.WHITE, 0.8F), PorterDuff.Mode.MULTIPLY));
                        thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        seekBar.setThumb(thumb);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(colorDarker);
                        }

                    }


                }
            }
        }
    }

    private void setLoading(boolean loading){
       // The indicator and the control row always take turns: exactly one of the two is visible.
       if(loading){
           controlsLayout.setVisibility(View.GONE);
           indicatorView.setVisibility(View.VISIBLE);
       }else{
           controlsLayout.setVisibility(View.VISIBLE);
           indicatorView.setVisibility(View.GONE);
       }
    }
    private boolean isLoading(){
       // Loading is judged only by whether the indicator is visible.
       return indicatorView.getVisibility() ==View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is dropped and EventBus unregistered so that no further PlayerEvent
        // reaches this destroyed activity.
        audioPlayerService=null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the player and does not go to a parent screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
