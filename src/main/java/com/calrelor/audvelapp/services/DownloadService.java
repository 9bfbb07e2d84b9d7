/*
 * Downloads queued files one at a time in a background IntentService. Each start intent reloads
 * the queue from TheHelper, and downloadQueue takes the head entry, lets Jsoup follow redirects
 * and streams the final URL to the entry's save path. While it streams it keeps an ongoing
 * notification updated with the percentage. It then marks the entry completed or removes it,
 * reloads the queue and calls itself again until the queue is empty. The cancel flag, set from
 * outside through setCancel, is polled between chunks, and progress and queue are exposed through
 * getters.
 */
package com.calrelor.audvelapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.calrelor.audvelapp.DownloadManagerActivity;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.FileDownloadRealm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class DownloadService extends IntentService {

    /**
     * Assigned in onCreate, so getContext returns null until an instance of this service has been
     * created.
     */
    private static Context context;

    /**
     * cancel is volatile because setCancel can be called from another thread while the worker loop
     * reads it. downloadQueue does nothing while downloading is true.
     */
    private volatile boolean cancel = false, downloading;
    /**
     * Percentage from 0 to 100 for the head entry, shown in the notification and returned by
     * getProgress.
     */
    private int progress;
    /**
     * Index 0 is the entry being downloaded; the whole list is replaced each time it is reloaded
     * from TheHelper.
     */
    private ArrayList<FileDownloadRealm> queue;

    public DownloadService() {
        // IntentService uses this string as the name of its worker thread.
        super("com.calrelor.audvel.downloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context=this;
        queue=new ArrayList<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService handles one intent at a time on its worker thread; if the reloaded queue
        // is empty, downloadQueue returns at once.
        queue=TheHelper.getDownloadQueue(this);
        downloadQueue();
    }

    private void downloadQueue(){
        // A null or empty queue, or a download already in progress, skips all work, including the
        // foreground call.
        if(queue!=null && queue.size()>0 && !downloading){
            // Id 99 matches the id makeNotification posts under, so later progress updates replace
            // this notification.
            startForeground(99, makeNotification());

            progress =0;
            downloading=true;
            // Only the head entry is fetched; the rest wait for the recursive call below.
            String url=queue.get(0).getFileUrl(),path=queue.get(0).getSavePath();
            boolean done=false;

                try{
                    // Resolve redirects with Jsoup, then stream the final URL to disk
                    Connection.Response response=Jsoup
                            .connect(url)
                            .ignoreContentType(true)
                            .execute();
                    // The URL Jsoup ended on after following redirects; a fresh connection is
                    // opened to it for the byte stream.
                    URL resolvedUrl = response.url();
                    URLConnection connection = resolvedUrl.openConnection();
                    connection.connect();
                    // This is -1 when the server gives no length; then progress stays 0 and any
                    // total counts as complete below.
                    int lenghtOfFile = connection.getContentLength();
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(path);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Checked once per chunk: a cancel reloads the queue, clears the flag and
                        // leaves the loop with count not -1, so done stays false.
                        if (cancel){
                            queue=TheHelper.getDownloadQueue(this);
                            cancel=false;
                            break;
                        }
                        total += count;
                        output.write(data, 0, count);
                        // Multiplying the long total first keeps precision, e.g. 512000 of 1024000
                        // bytes gives 51200000 / 1024000 = 50.
                        if (lenghtOfFile > 0)
                            progress = (int)((total * 100)/lenghtOfFile);
                        // Posts a fresh notification after every chunk; the returned object is not
                        // needed here.
                        makeNotification();
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // Done only when the stream ended by itself with every reported byte read.
                    done = count == -1 && (lenghtOfFile < 0 || total == lenghtOfFile);
                }catch(IOException e){
                    e.printStackTrace();
                    // An I/O error while cancel is set is treated as a cancellation; done stays
                    // false, so the entry is removed below.
                    if (cancel){
                        queue=TheHelper.getDownloadQueue(this);
                        cancel=false;
                    }
                }

            progress = 100;
            downloading=false;
            // The entry is marked completed only when the whole file was fetched. A failed, cut
            // off or cancelled download is removed with its partial file, so the queue moves on;
            // the cancel that removeDownload raises for it is cleared.
            if (done && (new File(path)).exists()){
                TheHelper.setDownloadCompleted(this,url);
            }else{
                TheHelper.removeDownload(this,url);
                cancel=false;
            }

            // downloading is already false, so the recursive call passes the guard and starts the
            // new head entry.
            queue=TheHelper.getDownloadQueue(this);
            if (queue.size()>0){
                downloadQueue();
            }else{
                // Passing true also removes the progress notification.
                stopForeground(true);
            }

        }
    }

    /**
     * Reads queue.get(0), so it is only called while the queue has an entry. Tapping the
     * notification opens DownloadManagerActivity.
     */
    private Notification makeNotification(){
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setOngoing(true)
                .setContentTitle("Downloading")
                .setContentText(queue.get(0).getEpisodeName())
                .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this, DownloadManagerActivity.class),0))
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(Notification.PRIORITY_MIN)
                .setProgress(100, progress, false);
        Notification notification=builder.build();
        mNotifyManager.notify(99, notification);
        return notification;
    }

    /**
     * Takes effect at the next chunk read or in the IOException handler.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public static Context getContext(){
        return context;
    }
    public int getProgress(){
        return progress;
    }
    public ArrayList<FileDownloadRealm> getQueue() {
        return queue;
    }
    /**
     * Compares only against the head entry's file URL.
     */
    public boolean isDownloadingUrl(String url){
        return queue!=null && queue.size()>0 && queue.get(0).getFileUrl().equals(url);
    }
    public boolean isQueued(EpisodeObject episodeObject){
        return queue!=null && queue.contains(episodeObject);
    }
}
