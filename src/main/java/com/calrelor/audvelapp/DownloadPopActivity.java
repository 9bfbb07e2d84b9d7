/*
 * Confirmation popup for downloading one podcast episode. The episode arrives as a JSON string in
 * the "episode" extra and is parsed with Gson into an EpisodeObject. Its title, cover, source
 * podcast and size fill the popup. Glide loads the cover and hands the bitmap to Palette, which
 * tints the header from the image's dominant color. The size comes from the feed's enclosure
 * length, or from a background HTTP request when that length is 5 or less. Download hands the
 * episode to TheHelper.downloadEpisode and opens the download manager. Cancel, or a tap on the
 * root layout, just closes the popup.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class DownloadPopActivity extends AppCompatActivity {

    TextView name;
    TextView size;
    TextView downloadTitle;
    Button download;
    Button cancel;
    ImageView cover;

    LinearLayout topLayout;
    RelativeLayout mainLayout;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemePopup(this);
        setContentView(R.layout.activity_download_pop);

        name = (TextView) findViewById(R.id.name);
        size = (TextView) findViewById(R.id.size);
        downloadTitle = (TextView) findViewById(R.id.downloadTitle);
        download = (Button) findViewById(R.id.download);
        cancel = (Button) findViewById(R.id.cancel);
        cover = (ImageView) findViewById(R.id.cover);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        // The "episode" extra is a precondition: Gson returns null for a null string, and every
        // later use of episodeObject relies on it being present.
        final String episodeString = getIntent().getStringExtra("episode");
        final EpisodeObject episodeObject = new Gson().fromJson(episodeString, new TypeToken<EpisodeObject>(){}.getType());

        // The size lookup starts before the rest of the UI is filled. On the network path the text
        // is only set later, from onPostExecute.
        setFileSize(episodeObject);

        // Decoding at 200x200 keeps the bitmap small; it serves both as the cover image and as the
        // Palette input.
        Glide.with(this).load(episodeObject.getImage())
                .asBitmap()
                .placeholder(R.drawable.placeholder)
                .override(200, 200)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        cover.setImageBitmap(resource);
                        // Palette generation is asynchronous, so the header color changes only
                        // after the cover has loaded and the palette is ready.
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                // colorPrimary is the fallback when Palette finds no dominant
                                // swatch.
                                int dominantColor = palette.getDominantColor(ContextCompat.getColor(DownloadPopActivity.this, R.color.colorPrimary));
                                int darkerColor = TheHelper.darker(dominantColor, 0.8f);
                                topLayout.setBackgroundColor(darkerColor);
                            }
                        }) ;
                    }
                });

        name.setText(episodeObject.getTitle());

        // The title carried in the episode itself is preferred. Otherwise the podcast is looked up
        // by its link. If neither yields a title, downloadTitle keeps the text from the layout.
        if(episodeObject.getPodcastTitle() != null && episodeObject.getPodcastTitle().length() > 0) {
            downloadTitle.setText("Download episode from " + episodeObject.getPodcastTitle() + "?");
        } else {
            if(episodeObject.getPodcastLink() != null) {
                String title = TheHelper.getPodcastFromLink(this, episodeObject.getPodcastLink()).getTitle();
                if (title != null) {
                    downloadTitle.setText("Download episode from " + title + "?");
                }
            }
        }

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts, the manager opens, and this popup finishes, so going back
                // from the manager does not return here.
                TheHelper.downloadEpisode(DownloadPopActivity.this, episodeObject);
                Intent i = new Intent(DownloadPopActivity.this, DownloadManagerActivity.class);
                startActivity(i);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap on the root layout dismisses the popup just as Cancel does.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Fills the size label. A feed length above 5 is formatted directly. Otherwise the enclosure
     * URL is contacted off the main thread and the server-reported Content-Length is formatted
     * instead.
     */
    private void setFileSize(final EpisodeObject episodeObject) {
        // Length missing or bogus in the feed: ask the server for it
        if(episodeObject.getEnclosureLenght() <= 5) {
            // The network work runs in doInBackground. Its result is kept in the task's fileSize
            // field and shown in onPostExecute, which runs on the UI thread and may touch the size
            // view.
            AsyncTask fileSize = new AsyncTask() {

                // This stays 0 when the URL is malformed or the connection cannot be opened, so
                // the label then reads "0".
                long fileSize;

                @Override
                protected Object doInBackground(Object[] params) {

                    URL fileUrl = null;
                    try {
                        fileUrl = new URL(episodeObject.getEnclosureUrl());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (fileUrl == null) {
                        return null;
                    }
                    URLConnection conn = null;
                    try {
                        conn = fileUrl.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn == null) {
                        return null;
                    }
                    // A failed connect is only logged. getContentLength then reports -1 for an
                    // unknown length, which readableFileSize shows as "0".
                    try {
                        conn.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.fileSize = conn.getContentLength();
                    // Only HTTP connections expose disconnect, which releases the underlying
                    // connection once the header has been read.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    size.setText(readableFileSize(this.fileSize));
                }
            };
            fileSize.execute();
        } else {
            size.setText(readableFileSize(episodeObject.getEnclosureLenght()));

        }

    }

    /**
     * Picks the unit from digitGroups = floor(log10(size) / log10(1024)), which is the power of
     * 1024 below size, and indexes B through TB. Example: 1536000 gives 6.186 / 3.010 = 2.05, so 2
     * and MB; 1536000 / 1048576 = 1.46, which formats as "1.5 MB". 500 gives 0, so "500 B".
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes, including the -1 used for an unknown length, return "0" before
        // log10 would be applied to a non-positive value.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
