/*
 * Plays a queue of podcast episodes in the background as a started Android service, driven by
 * intents that carry either a transport action or a JSON list of episodes with a start index. A
 * new list rebuilds the MediaPlayer and MediaSessionCompat pair and prepares the current episode
 * asynchronously, from a local file when TheHelper finds one and otherwise from its enclosure URL.
 * On preparation, playback resumes from the saved progress. Notification buttons and media buttons
 * reach the session callback, which starts, pauses, seeks or tears down the player. Player state
 * is broadcast as sticky PlayerEvent objects on the default EventBus, and the foreground
 * notification is rebuilt whenever play or pause changes.
 */
package com.calrelor.audvelapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrelor.audvelapp.PlayerActivity;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.PlayerEvent;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The service registers itself as the prepared, buffering and completion listener of each player
 * built in initMediaPlayer, so every new player reports back to the methods below.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    /**
     * Used as the tag of each MediaSessionCompat created in initMediaPlayer.
     */
    public static final String SESSION_TAG = "mMusic";
    /**
     * These strings are set as intent actions on the notification's PendingIntents, which deliver
     * them back to onStartCommand, where the switch matches them.
     */
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_LAST = "last";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_REPLAY = "replay";
    public static final String ACTION_FORWARD = "forward";
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSessionCompat;
    private PlaybackStateCompat playbackStateCompat;
    private MediaMetadataCompat mediaMetadataCompat;
    /**
     * Bound to the current session's token, so onStartCommand can route each action through
     * transport controls to mMediaSessionCallback.
     */
    private MediaControllerCompat mediaControllerCompat;
    /**
     * Queue parsed from the intent's JSON. The field position indexes into it, and most getters
     * and buildEvent assume both are set.
     */
    private ArrayList<EpisodeObject> episodes;

    /**
     * Drives the 5 second progress-save loop set up in playAudio.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Drives the once-per-second sticky event loop set up in playAudio.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Index of the current episode in episodes. playNext wraps it back to 0 after the last entry.
     */
    private int position;

    /**
     * False from playAudio until onPrepared has issued the resume seek, so the save loop cannot
     * overwrite stored progress with the fresh player's position.
     */
    private boolean canSavePosition;
    /**
     * True while a player is being built or torn down. During that time getAudioPosition and
     * getAudioDuration return 0, and the session callbacks ignore play and pause.
     */
    private boolean preparing;
    /**
     * True only during the playNext call made from onCompletion, so events built inside that call
     * carry the flag.
     */
    private boolean canPlayNext;

    /**
     * Set to the running service in onCreate and cleared in onDestroy. It is also the context used
     * for the session, the controller and the notifications.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
    /**
     * Returns null before onCreate runs or after onDestroy.
     */
    public static Context getContext(){
        return context;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (mediaPlayer != null && intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    mediaControllerCompat.getTransportControls().play();
                    break;
                case ACTION_REPLAY:
                    mediaControllerCompat.getTransportControls().rewind();
                    break;
                case ACTION_FORWARD:
                    mediaControllerCompat.getTransportControls().fastForward();
                    break;
                case ACTION_PAUSE:
                    mediaControllerCompat.getTransportControls().pause();
                    break;
                case ACTION_STOP:
                    // destroyService, reached through onStop, already leaves the foreground state
                    // and cancels notification 1. These calls repeat those steps here.
                    mediaControllerCompat.getTransportControls().stop();
                    stopForeground(true);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);
                    break;
            }
        }
        // position must be a valid index into the parsed list, or episodes.get throws. The null
        // check covers JSON that parses to nothing.
        if (intent != null && intent.getStringExtra("episodes") != null) {

            String episodesJson = intent.getStringExtra("episodes");

            episodes = new Gson().fromJson(episodesJson, new TypeToken<List<EpisodeObject>>() {
            }.getType());
            position = intent.getIntExtra("position", 0);

            if (episodes != null && episodes.get(position).getEnclosureUrl() != null) {
                // A player and session must exist before playAudio runs, because playAudio calls
                // isPlaying and release on them before building a new pair through
                // initMediaPlayer.
                if (mediaPlayer == null)
                    initMediaPlayer();
                playAudio();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a session in STATE_NONE with the current episode's title and author, a new
     * MediaPlayer with this service as its listener, and a controller on the session token.
     * episodes and position must already be set. It ends with a notification and a sticky event
     * while preparing is still true and no data source has been set yet.
     */
    private void initMediaPlayer() {
        preparing = true;
        playbackStateCompat = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                .build();
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, episodes.get(position).getTitle());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, episodes.get(position).getPodcastAuthor());
        mediaMetadataCompat = metadataBuilder.build();

        mediaSessionCompat = new MediaSessionCompat(context, SESSION_TAG);
        // These flags let the session receive hardware media buttons and transport controls, and
        // both arrive in mMediaSessionCallback.
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSessionCompat.setMetadata(mediaMetadataCompat);
        mediaSessionCompat.setCallback(mMediaSessionCallback);
        mediaSessionCompat.setActive(true);
        mediaSessionCompat.setPlaybackState(playbackStateCompat);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // The timed metadata listener exists only from API 23, and here it only prints what it
        // receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setOnTimedMetaDataAvailableListener(new MediaPlayer.OnTimedMetaDataAvailableListener() {
                @Override
                public void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data) {
                    System.out.println("meta??" + data);
                }
            });
        }
        // If creating the controller throws, the stack trace is printed and mediaControllerCompat
        // keeps whatever value it held before.
        try {
            mediaControllerCompat = new MediaControllerCompat(context, mediaSessionCompat.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The state is STATE_NONE at this point, so the notification shows the play button.
        updateNotification(true);

        EventBus.getDefault().postSticky(buildEvent());
    }

    /**
     * Loads the current episode into a new player and starts asynchronous preparation, and
     * onPrepared later starts playback. It also restarts the once-per-second event loop and the 5
     * second save loop, removing the old callbacks first so only one of each runs.
     */
    private void playAudio() {
        preparing = true;
        canSavePosition = false;
        // The current player, playing, paused or still preparing, is released together with its
        // media session before initMediaPlayer below builds the new pair, so a pending
        // preparation can no longer start it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaSessionCompat.release();
        initMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The buffering state is only stored in the field, which updateNotification reads. The
        // session keeps the STATE_NONE it got in initMediaPlayer until onPrepared sets
        // STATE_PLAYING.
        playbackStateCompat = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1)
                .build();
        try {

            // A local copy takes precedence. When TheHelper.getFileLocal returns a path it becomes
            // the data source, and otherwise the enclosure URL is streamed.
            if (TheHelper.getFileLocal(this, episodes.get(position).getEnclosureUrl()) != null) {
                mediaPlayer.setDataSource(TheHelper.getFileLocal(this, episodes.get(position).getEnclosureUrl()));
            } else {
                mediaPlayer.setDataSource(episodes.get(position).getEnclosureUrl());
            }
            // prepareAsync returns immediately, and onPrepared runs once the source is ready.
            mediaPlayer.prepareAsync();

            if (progressHandler != null && progressRunnable != null)
                progressHandler.removeCallbacks(progressRunnable);
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // A sticky event is posted every second so that subscribers registering later
                    // still receive the latest player state. The loop reposts itself until
                    // destroyService or the next playAudio removes it.
                    EventBus.getDefault().postSticky(buildEvent());
                    progressHandler.postDelayed(this, 1000);
                }
            };
            progressHandler.post(progressRunnable);

            if (handler != null && runnable != null)
                handler.removeCallbacks(runnable);
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable reposts itself while a player exists, and saves only once
                    // canSavePosition is true, which onPrepared sets after the resume seek.
                    if (episodes != null && mediaPlayer != null) {
                        if (canSavePosition)
                            TheHelper.setLastProgressForEnclosureLink(AudioPlayerService.this, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), episodes.get(position).getEnclosureUrl());
                        handler.postDelayed(this, 5000);
                    }
                }
            };
            // The position is saved every 5 seconds. The first save happens at the first 5 second
            // mark after preparation has finished.
            handler.postDelayed(runnable, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances with wrap-around. With 3 episodes, position 0 becomes 1 and position 2 becomes 0.
     * The event is posted with the new position before playAudio rebuilds the player.
     */
    private void playNext() {
        if (position < episodes.size() - 1)
            position++;
        else
            position = 0;
        EventBus.getDefault().postSticky(buildEvent());
        playAudio();
    }

    /**
     * True before the first queue arrives and after destroyService.
     */
    public boolean isMpNull() {
        return mediaPlayer == null;
    }

    /**
     * Returns null when there is no queue. The element check guards only against a null entry, not
     * against an out-of-range index.
     */
    public String getTitle() {
        return episodes != null && episodes.get(position) != null ? episodes.get(position).getTitle() : null;
    }

    /**
     * Same guards as getTitle, reading the episode's image instead.
     */
    public String getImage() {
        return episodes != null && episodes.get(position) != null ? episodes.get(position).getImage() : null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPreparing() {
        return preparing;
    }

    /**
     * Returns null without a queue, and otherwise the current episode's podcast link.
     */
    public String getLink() {
        return episodes != null ? episodes.get(position).getPodcastLink() : null;
    }

    /**
     * Reads the current episode directly, so the queue must already be set.
     */
    public String getEnclosureUrl() {
        return episodes.get(position).getEnclosureUrl();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returns 0 while preparing, since the player's duration is not meaningful before onPrepared.
     */
    public int getAudioDuration() {
        return mediaPlayer != null && !isPreparing() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Returns 0 while preparing, for the same reason as getAudioDuration.
     */
    public int getAudioPosition() {
        return mediaPlayer != null && !isPreparing() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public ArrayList<EpisodeObject> getEpisodes() {
        return episodes;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The parameter is a time in milliseconds. It shadows the episode index field, which is left
     * untouched.
     */
    public void seekToPos(int position) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    /**
     * Takes effect only while playing and on API 23 or later. Otherwise the requested speed is
     * dropped, not stored.
     */
    public void setSpeed(float speed) {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
    }

    @Override
    public void onDestroy() {
        // destroyService releases the player and sets it to null, so the release check below is
        // skipped after it. The static context is cleared last.
        super.onDestroy();
        destroyService();
        if (mediaPlayer != null)
            mediaPlayer.release();
        stopForeground(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        context = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int progress = TheHelper.getLastProgressForEnclosureLink(this, episodes.get(position).getEnclosureUrl());
        mediaPlayer.start();
        preparing = false;
        playbackStateCompat = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .build();
        mediaSessionCompat.setPlaybackState(playbackStateCompat);
        updateNotification(true);

        EventBus.getDefault().postSticky(buildEvent());

        if (playerUpdateListener != null)
            playerUpdateListener.onPrepared(mediaPlayer);

        // The player resumes only if the saved point is more than 10 seconds before the end. For
        // example, with a duration of 600000 ms, a saved 300000 seeks, while a saved 595000 is not
        // below 590000 and playback stays at the start.
        if (progress < mediaPlayer.getDuration() - 10000)
            mediaPlayer.seekTo(progress);

        canSavePosition = true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (playerUpdateListener != null)
            playerUpdateListener.onBufferingUpdate(mediaPlayer, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (episodes.size() > 1 && !isPreparing() && mediaPlayer.getDuration() > 0 && mediaPlayer.getCurrentPosition() > 0
                && (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration() - 500 || mediaPlayer.getCurrentPosition() > mediaPlayer.getDuration() - 500)) {
            canPlayNext = true;
            playNext();
            canPlayNext = false;
        } else {
            // Otherwise playback has ended here, and the session and notification show it paused.
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .build();
            mediaSessionCompat.setPlaybackState(playbackStateCompat);
            updateNotification(false);
        }
    }

    /**
     * Hooks for a listener that wants raw player callbacks. The service forwards onPrepared and
     * onBufferingUpdate to playerUpdateListener when it is set.
     */
    public interface MediaPlayerUpdateCallBack {
        void onPrepared(MediaPlayer mediaPlayer);

        void onCompletion(MediaPlayer mediaPlayer);

        void onBufferingUpdate(MediaPlayer mediaPlayer, int percent);
    }

    private MediaPlayerUpdateCallBack playerUpdateListener;

    /**
     * Receives transport controls from mediaControllerCompat and from media buttons. Both onPause
     * and onPlay toggle the player, and both do nothing without a player or while preparing.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
            // A pause request on a paused player starts it, so the same command works as a toggle.
            if (mediaPlayer != null && !isPreparing()) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbackStateCompat = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                            .build();
                    mediaSessionCompat.setPlaybackState(playbackStateCompat);
                    updateNotification(false);
                    EventBus.getDefault().postSticky(buildEvent());
                } else {
                    mediaPlayer.start();
                    playbackStateCompat = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                            .build();
                    mediaSessionCompat.setPlaybackState(playbackStateCompat);
                    updateNotification(true);
                    EventBus.getDefault().postSticky(buildEvent());
                }
            }
        }

        @Override
        public void onPlay() {
            // A play request on a playing player pauses it, mirroring onPause.
            if (mediaPlayer != null && !isPreparing()) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    playbackStateCompat = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                            .build();
                    mediaSessionCompat.setPlaybackState(playbackStateCompat);
                    updateNotification(true);
                    EventBus.getDefault().postSticky(buildEvent());
                } else {
                    mediaPlayer.pause();
                    playbackStateCompat = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                            .build();
                    mediaSessionCompat.setPlaybackState(playbackStateCompat);
                    updateNotification(false);
                    EventBus.getDefault().postSticky(buildEvent());
                }
            }
        }

        @Override
        public void onRewind() {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
        }

        @Override
        public void onFastForward() {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 30000);
        }

        @Override
        public void onStop() {
            destroyService();
            EventBus.getDefault().postSticky(buildEvent());
        }
    };

    /**
     * Sets preparing so the getters report 0 and the controls are ignored, then stops the event
     * loop. The save loop ends by itself, since its runnable stops reposting once mediaPlayer is
     * null. Setting the player and session to null makes updateNotification skip its work.
     */
    public void destroyService() {
        preparing = true;
        if (progressHandler != null && progressRunnable != null)
            progressHandler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
            mediaSessionCompat = null;
        }
        stopForeground(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Artwork from the last Glide load. It is null until the first load finishes and can still
     * show the previous episode until the new load arrives.
     */
    private Bitmap currentBitmap;

    /**
     * All service PendingIntents use request code 1 and differ only in their action, so each
     * action string keeps its own PendingIntent, and flags 0 reuse a matching one that already
     * exists.
     */
    private NotificationCompat.Action createAction(int icon, String title, String command) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(command);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, 0);
        return new NotificationCompat.Action(icon, title, pendingIntent);
    }

    /**
     * Builds the same kind of PendingIntent as createAction, for the custom layout buttons.
     */
    private PendingIntent makePendingIntent(String command) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(command);
        return PendingIntent
                .getService(context, 1, intent, 0);
    }

    /**
     * Does nothing unless the session, player and metadata exist. It builds the big and compact
     * custom layouts, posts them as notification 1, and starts the foreground state with a
     * separate plain notification. Afterwards Glide loads the artwork asynchronously and reposts
     * notification 1 with it.
     */
    private void updateNotification(final boolean ongoing) {
        if (mediaSessionCompat != null && mediaPlayer != null && mediaMetadataCompat != null) {

            final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.item_custom_notification);
            contentView.setImageViewBitmap(R.id.image, currentBitmap);
            contentView.setTextViewText(R.id.title, episodes.get(position).getTitle());
            contentView.setTextViewText(R.id.text, episodes.get(position).getPodcastAuthor());
            contentView.setOnClickPendingIntent(R.id.button2, makePendingIntent(ACTION_STOP));
            contentView.setOnClickPendingIntent(R.id.button3, makePendingIntent(ACTION_REPLAY));
            contentView.setOnClickPendingIntent(R.id.button4, makePendingIntent(ACTION_FORWARD));
            // The button follows the stored playback state, not the ongoing argument.
            if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
                contentView.setOnClickPendingIntent(R.id.button1, makePendingIntent(ACTION_PAUSE));
                contentView.setImageViewResource(R.id.button1, R.drawable.ic_pause_black);
                contentView.setContentDescription(R.id.button1, "pause");
            } else {
                contentView.setOnClickPendingIntent(R.id.button1, makePendingIntent(ACTION_PLAY));
                contentView.setImageViewResource(R.id.button1, R.drawable.ic_play_arrow_black);
                contentView.setContentDescription(R.id.button1, "play");
            }

            final RemoteViews contentViewMini = new RemoteViews(getPackageName(), R.layout.item_custom_notification_mini);
            contentViewMini.setImageViewBitmap(R.id.image, currentBitmap);
            contentViewMini.setTextViewText(R.id.title, episodes.get(position).getTitle());
            contentViewMini.setTextViewText(R.id.author, episodes.get(position).getPodcastAuthor());
            // The author fills both the author and text views of the compact layout.
            contentViewMini.setTextViewText(R.id.text, episodes.get(position).getPodcastAuthor());
            contentViewMini.setOnClickPendingIntent(R.id.button2, makePendingIntent(ACTION_STOP));
            contentViewMini.setOnClickPendingIntent(R.id.button3, makePendingIntent(ACTION_REPLAY));
            contentViewMini.setOnClickPendingIntent(R.id.button4, makePendingIntent(ACTION_FORWARD));
            if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
                contentViewMini.setOnClickPendingIntent(R.id.button1, makePendingIntent(ACTION_PAUSE));
                contentViewMini.setImageViewResource(R.id.button1, R.drawable.ic_pause_black);
            } else {
                contentViewMini.setOnClickPendingIntent(R.id.button1, makePendingIntent(ACTION_PLAY));
                contentViewMini.setImageViewResource(R.id.button1, R.drawable.ic_play_arrow_black);
            }

            NotificationCompat.Action playPause;
            // The play or pause action is picked from the same stored state as the custom button.
            if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING)
                playPause = createAction(R.drawable.ic_pause_black, "pause", ACTION_PAUSE);
            else
                playPause = createAction(R.drawable.ic_play_arrow_black, "play", ACTION_PLAY);

            // Tapping opens PlayerActivity, and dismissing sends ACTION_STOP. In the compact media
            // view only action index 0 appears, which is the stop action.
            final NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context)
                    .setContentTitle(episodes.get(position).getTitle())
                    .setSubText(episodes.get(position).getPodcastAuthor())
                    .setOngoing(ongoing)
                    .setLargeIcon(currentBitmap)
                    .setCustomBigContentView(contentView)
                    .setCustomContentView(contentViewMini)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setShowWhen(false)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(false)
                    .addAction(createAction(R.drawable.ic_close_black, "stop", ACTION_STOP))
                    .addAction(playPause)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class), 0))
                    .setDeleteIntent(makePendingIntent(ACTION_STOP))
                    .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSessionCompat.getSessionToken())
                            .setShowActionsInCompactView(0));

            Notification notification = notificationCompat.build();
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);

            // startForeground needs a notification. This one is posted under the R.string.app_name
            // resource id, not id 1, so cancel(1) does not remove it, while stopForeground(true)
            // does.
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(episodes.get(position).getTitle());
            builder.setContentText(episodes.get(position).getPodcastAuthor());
            Notification noti = builder.build();
            noti.priority = Notification.PRIORITY_MIN;
            startForeground(R.string.app_name, noti);

            // Loads a 400 by 400 centre-cropped bitmap. The callback checks the session and player
            // again because teardown can happen before it runs, and it reads the episode at
            // callback time, which may have changed since the load began.
            Glide.with(context).load(episodes.get(position).getImage()).asBitmap().override(400, 400).centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    currentBitmap = bitmap;
                    if (mediaSessionCompat != null && mediaPlayer != null && mediaMetadataCompat != null) {
                        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, episodes.get(position).getTitle());
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, episodes.get(position).getPodcastAuthor());
                        mediaMetadataCompat = metadataBuilder.build();
                        mediaSessionCompat.setMetadata(mediaMetadataCompat);
                        // The captured layouts and builder are updated and rebuilt, then posted
                        // again under id 1. The session metadata is rebuilt with title and author
                        // only.
                        contentView.setImageViewBitmap(R.id.image, bitmap);
                        contentViewMini.setImageViewBitmap(R.id.image, bitmap);
                        notificationCompat.setLargeIcon(bitmap);
                        Notification notification = notificationCompat.build();
                        notificationManager.notify(1, notification);
                    }
                }
            });
        }

    }

    /**
     * Takes a snapshot of the player and the current episode. It needs a non-null queue and a
     * valid position, since it reads the episode without guards. Position and duration read 0
     * while preparing or after teardown.
     */
    private PlayerEvent buildEvent() {
        PlayerEvent playerEvent = new PlayerEvent();
        playerEvent.setPlaying(isPlaying());
        playerEvent.setPreparing(isPreparing());
        playerEvent.setEpisodeCurrentPosition(getAudioPosition());
        playerEvent.setEpisodeDuration(getAudioDuration());
        playerEvent.setEpisodeName(episodes.get(position).getTitle());
        playerEvent.setPodcastAuthor(episodes.get(position).getPodcastAuthor());
        playerEvent.setEpisodeImage(episodes.get(position).getImage());
        playerEvent.setEnclosureUrl(episodes.get(position).getEnclosureUrl());
        playerEvent.setPodcastLink(episodes.get(position).getPodcastLink());
        playerEvent.setMpNull(isMpNull());
        playerEvent.setPosition(position);
        playerEvent.setCanPlayNext(canPlayNext);
        return playerEvent;
    }
}
