/*
 * Pushes podcast and episode metadata to shared Firebase Realtime Database nodes under poddb,
 * after checking that the required fields are present. Each send first runs a one-shot query on
 * the podcast link or the episode enclosure URL and pushes a new child only when nothing matches.
 * A podcast that is already stored is overwritten in place, while an episode that is already
 * stored is left alone. TheHelper's sent-to-database flag, keyed by the same link or enclosure
 * URL, is written after a push and checked before episode queries, so episodes recorded earlier
 * skip the network round trip.
 */
package com.calrelor.audvelapp.audvelWebApi;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;

public class DatabaseSender {

    /**
     * Passed to TheHelper for every read and write of the sent flags.
     */
    Context context;

    public DatabaseSender(Context context) {
        this.context = context;
    }

    public void sendPodcastObject(final PodcastObject podcastObject) {
        // Check if object has meta data
        if(!isValidPodcastObject(podcastObject)) return;

        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        // Matches stored podcasts whose link child equals this link; the listener fires once with
        // every match, possibly none.
        Query query = database.getReference("poddb/podcasts/").orderByChild("link").equalTo(podcastObject.getLink());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int foundObjects = 0;
                // Every match is replaced with the full object, so if several children share the
                // link, all of them receive the same data.
                for (DataSnapshot child: dataSnapshot.getChildren()) {
                    DatabaseReference ref = database.getReference("poddb/podcasts/" + child.getKey());
                    ref.setValue(podcastObject);
                    System.out.println("updated");
                    foundObjects++;
                }
                // Only a brand-new podcast gets a push key and a sent flag; updating an existing
                // one leaves the flag unchanged.
                if(foundObjects == 0) {
                    DatabaseReference ref = database.getReference("poddb/podcasts/");
                    // push() generates a fresh unique child key, so the new entry never overwrites
                    // an existing one.
                    ref.push().setValue(podcastObject);

                    TheHelper.setSentToDatabase(context, podcastObject.getLink());
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each episode gets its own independent query, so writes land whenever their listeners fire,
     * not in list order.
     */
    public void sendEpisodes(ArrayList<EpisodeObject> episodeObjects) {
        int i = 0;
        for (final EpisodeObject episodeObject: episodeObjects) {
            // i counts every element before any check runs, including invalid or already-sent
            // ones. Because the cap is i >= 20, only positions 1 to 19 can be sent: for a 25-item
            // list, items 20 to 25 are always skipped, however many earlier ones were rejected.
            i++;
            // Check if object has meta data
            if(!isValideEpisodeObject(episodeObject)) continue;

            // DONT ALLOW MORE THAN 20
            if(i >= 20) continue;

            // Check if episode has been stored in database before
            if(TheHelper.isSentToDatabase(context, episodeObject.getEnclosureUrl())) continue;

            // Queries by enclosureUrl, which is the same key used for the local sent flag.
            Query query = FirebaseDatabase.getInstance().getReference("poddb/episodes/").orderByChild("enclosureUrl").equalTo(episodeObject.getEnclosureUrl());
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int foundObjects = 0;
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        foundObjects++;
                    }
                    // If a match exists, nothing is written and no local flag is set, so a later
                    // call queries the server again for this episode.
                    if(foundObjects == 0) {
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("poddb/episodes/");
                        ref.push().setValue(episodeObject);
                        TheHelper.setSentToDatabase(context, episodeObject.getEnclosureUrl());
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Runs the same check, query and push sequence as one iteration of sendEpisodes, but without
     * the 19-item cap.
     */
    public void sendSingleEpisode(final EpisodeObject episodeObject) {
        // Check if object has meta data
        if(!isValideEpisodeObject(episodeObject)) return;

        if(!TheHelper.isSentToDatabase(context, episodeObject.getEnclosureUrl())) {

            Query query = FirebaseDatabase.getInstance().getReference("poddb/episodes/").orderByChild("enclosureUrl").equalTo(episodeObject.getEnclosureUrl());
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int foundObjects = 0;
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        foundObjects++;
                    }
                    if(foundObjects == 0) {
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("poddb/episodes/");
                        ref.push().setValue(episodeObject);
                        TheHelper.setSentToDatabase(context, episodeObject.getEnclosureUrl());
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

        }
    }

    // Does objects have all required values
    private boolean isValidPodcastObject(PodcastObject podcastObject) {
        // The null checks come first, so a null object or null field returns false instead of
        // throwing. Only length is tested, so whitespace-only strings pass.
        if(podcastObject != null && podcastObject.getLink() != null && podcastObject.getLink().length() > 0 && podcastObject.getTitle() != null && podcastObject.getTitle().length() > 0 && podcastObject.getAuthor() != null && podcastObject.getAuthor().length() > 0  ) return true;
        else return false;
    }

    // Does objects have all required values
    private boolean isValideEpisodeObject(EpisodeObject episodeObject) {
        // The enclosure URL is also the dedup key for both the query and the flag, so an episode
        // without one is never sent.
        if(episodeObject != null && episodeObject.getPodcastLink() != null && episodeObject.getPodcastLink().length() > 0 && episodeObject.getTitle() != null && episodeObject.getTitle().length() > 0 && episodeObject.getEnclosureUrl() != null && episodeObject.getEnclosureUrl().length() > 0 ) return true;
        else return false;
    }

}
