/*
 * Reads and writes the signed-in user's data under users/<uid> in Firebase Realtime Database,
 * handles Firebase Auth email verification, and reports results through small callback interfaces.
 * Results arrive after Firebase completes, except that isEmailVerified answers at once when the
 * cached user is already verified. Premium time is stored as a beginning timestamp plus a duration
 * in milliseconds: getPremiumDuration reads both and mirrors them into TheHelper,
 * increasePremiumDuration builds on that read, and setInitialPremiumTime chains a constraints
 * lookup, an increase and a fresh read. Subscriptions are keyed by TheHelper.hashUrl of the
 * podcast link, as is the shared list node.
 */
package com.calrelor.audvelapp.audvelWebApi;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FirebaseHelper {
    /**
     * Passed to TheHelper for premium state and for notification registration.
     */
    Context context;

    /**
     * Every method that builds a users/<uid> path needs someone signed in, since getCurrentUser()
     * returns null otherwise and getUid() would then throw.
     */
    private FirebaseAuth mAuth;
    public FirebaseHelper(Context context) {
        this.context = context;
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * The meaning of true depends on the caller; for example, sendEmailVerification uses true for
     * "a verification mail is being requested".
     */
    public interface Callback {
        void onComplete(boolean success);
    }

    /**
     * Overwrites users/<uid>/web with the given episodes and podcast. The episode write has no
     * listener, so the callback reflects only the podcast write.
     */
    public void sendEpisodeToWeb(final PodcastObject podcastObject, final ArrayList<EpisodeObject> episodeObjects, final Callback callback) {
        String uuid = mAuth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        final DatabaseReference episodesReference = database.getReference("users/"+uuid+"/web/episodes");
        final DatabaseReference podcastReference = database.getReference("users/"+uuid+"/web/podcast");

        // setValue replaces the whole episodes node, so episodes from an earlier call that are
        // absent from this list are removed.
        episodesReference.setValue(episodeObjects);

        podcastReference.setValue(podcastObject, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null) {
                    // Errors from notification registration are printed and swallowed, so the
                    // callback still reports success for the completed write.
                    try {
                        if(podcastObject != null && podcastObject.getLink() != null && podcastObject.getTitle() != null) {
                            TheHelper.registerNotification(context, TheHelper.SYNC, podcastObject.getLink(), podcastObject.getTitle());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }
            }
        });
    }

    /**
     * Stores the link itself as the value under its hash, which lets getAllLinksFromDB read links
     * back; subscribing twice rewrites the same key. podcastObject must be non-null.
     */
    public void subscribeTo(PodcastObject podcastObject, final Callback callback) {
        String uuid = mAuth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference subscriptionReference = database.getReference("users/"+uuid+"/subscriptions/" + TheHelper.hashUrl(podcastObject.getLink()));
        subscriptionReference.setValue(podcastObject.getLink(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }
            }
        });
    }

    /**
     * Targets the same hashed key that subscribeTo writes, so the link must match the one used to
     * subscribe.
     */
    public void unsubscribeTo(PodcastObject podcastObject, final Callback callback) {
        String uuid = mAuth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference subscriptionReference = database.getReference("users/"+uuid+"/subscriptions/" + TheHelper.hashUrl(podcastObject.getLink()));
        subscriptionReference.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }
            }
        });
    }

    /**
     * beginning is a millisecond timestamp as written by increasePremiumDuration, and duration is
     * a length in milliseconds; both are 0 when unset.
     */
    public interface PremiumDurationCallback {
        void onComplete(long beginning, long duration);
    }

    /**
     * A missing child defaults to 0. The casts require the stored values to be whole numbers,
     * which the SDK returns as Long.
     */
    public void getPremiumDuration(final PremiumDurationCallback callback) {
        String uuid = mAuth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference premiumReference = database.getReference("users/"+uuid+"/premium/");
        premiumReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long beginning = 0;
                long duration = 0;
                if(dataSnapshot.child("beginning").getValue() != null) {
                    beginning = (long) dataSnapshot.child("beginning").getValue();
                }
                if(dataSnapshot.child("duration").getValue() != null) {
                    duration = (long) dataSnapshot.child("duration").getValue();
                }

                // Every successful read refreshes the local premium copy before the caller hears
                // the result.
                TheHelper.setUserPremium(context, beginning, duration);
                callback.onComplete(beginning, duration);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the current values first, then writes beginning, and only after that write completes
     * writes duration; the nesting keeps the two writes in this order.
     */
    public void increasePremiumDuration(final long durationInMsc, final Callback callback) {
        getPremiumDuration(new PremiumDurationCallback() {

            // Kept as a field of the anonymous callback so the nested completion listener can read
            // it; Java only lets inner classes capture locals that are effectively final.
            boolean expired = false; // is the current bougth premium value expired

            @Override
            public void onComplete(long beginning, final long duration) {
                // There are three cases. With no stored beginning, the period starts now and the
                // stored duration is kept. A period that has ended restarts now and its old
                // duration is dropped. An active period keeps its beginning and is extended.
                if(beginning == 0) {
                    // This is a completly new premium payment
                    beginning = new Date().getTime();
                } else if (beginning + duration < new Date().getTime()) {
                    // Example: beginning 1000, duration 500, now 2000. Since 1000 + 500 < 2000,
                    // beginning becomes 2000 and expired is set.
                    beginning = new Date().getTime();
                    expired = true;
                }

                String uuid = mAuth.getCurrentUser().getUid();
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference premiumReferenceBeginning = database.getReference("users/"+uuid+"/premium/beginning/");

                // beginning was reassigned above, so a final copy is needed for capture by the
                // listener.
                final long finalBeginning = beginning;
                premiumReferenceBeginning.setValue(beginning, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        String uuid = mAuth.getCurrentUser().getUid();
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference premiumReferenceDuration = database.getReference("users/"+uuid+"/premium/duration/");

                        // Is premium expired: true or false
                        long reworkedDuration = duration;
                        // Continuing the example with durationInMsc 300: the expired period stores
                        // 300. Had now been 1200, the period would still be active, so 500 + 300 =
                        // 800 would be stored with beginning 1000.
                        if(expired) reworkedDuration = 0;
                        final long finalReworkedDuration = reworkedDuration;

                        premiumReferenceDuration.setValue(durationInMsc + finalReworkedDuration, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // The local copy gets the same beginning and total that were just
                                // written to the server.
                                TheHelper.setUserPremium(context, finalBeginning, finalReworkedDuration +durationInMsc);
                                callback.onComplete(true);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Despite the method name, this delivers the subscription link strings stored under
     * users/<uid>/subscriptions.
     */
    public interface StringArrayCallback {
        void onReceivedSubscriptions(ArrayList<String> subscriptions);
    }

    public void getAllLinksFromDB(final StringArrayCallback callback) {
        String uuid = mAuth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference subscriptionsReference = database.getReference("users/"+uuid+"/subscriptions/");
        subscriptionsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> subscriptions = new ArrayList<String>();
                for (DataSnapshot child: dataSnapshot.getChildren()) {
                    // Each child value is the link that subscribeTo stored; a value of any other
                    // type would fail this cast. Firebase returns children ordered by key, which
                    // here is the hash, not subscription time.
                    String value = (String) child.getValue();
                    subscriptions.add(value);
                }
                callback.onReceivedSubscriptions(subscriptions);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // Adds a podcast and its episodes to the list in the database
    public void addPodcastToDatabase(PodcastObject podcastObjectServer, final ArrayList<EpisodeObject> episodeObjects) {
        // Writes to the shared list node, not a per-user one. Both references are keyed by hashUrl
        // of the podcast link, so adding the same podcast again replaces its earlier entries.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference episodesReference = database.getReference("list/episodes/" + TheHelper.hashUrl(podcastObjectServer.getLink()));
        final DatabaseReference podcastReference = database.getReference("list/podcast/" + TheHelper.hashUrl(podcastObjectServer.getLink()));

        HashMap<String, EpisodeObject> map = new HashMap<>();
        // Episodes that hashEpisode maps to the same key collapse to the last one in the list.
        for(EpisodeObject episodeObject : episodeObjects) {
            map.put(TheHelper.hashEpisode(episodeObject), episodeObject);
        }

        // Neither write has a completion listener, so the caller learns nothing of the outcome.
        episodesReference.setValue(map);
        podcastReference.setValue(podcastObjectServer);
    }

    /**
     * A cached true flag is trusted as is. Otherwise the user is reloaded and the flag read again,
     * because verification done elsewhere only shows after a reload. The callback runs whether or
     * not the reload task succeeded.
     */
    public void isEmailVerified(final Callback callback) {
        final FirebaseUser user = mAuth.getCurrentUser();
        if(!user.isEmailVerified()) {
            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    callback.onComplete(user.isEmailVerified());
                }
            });
        } else {
            callback.onComplete(true);
        }
    }

    public void sendEmailVerification(final Callback callback) {
        final FirebaseUser user = mAuth.getCurrentUser();
        // Reloads first so that an already verified user gets false and no mail is sent. The
        // callback receives true before sendEmailVerification is called.
        user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(user.isEmailVerified()) {
                    callback.onComplete(false);
                } else {
                    callback.onComplete(true);
                    user.sendEmailVerification();
                }
            }
        });
    }

    /**
     * Grants the server-configured initial premium time to a user whom TheHelper does not report
     * as premium. If the user is already premium, nothing happens and the callback is never
     * called.
     */
    public void setInitialPremiumTime(final Callback callback) {
        if(!TheHelper.isUserPremium(context)) {
            FirebaseDatabase.getInstance().getReference("constraints/").child("initial_premium_time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // constraints/initial_premium_time must exist as a whole number of
                    // milliseconds, the unit increasePremiumDuration adds.
                    long time = (long) dataSnapshot.getValue();
                    // Checked again because premium status can change while the read is pending;
                    // without this, time could be granted twice.
                    if(!TheHelper.isUserPremium(context)) {
                        increasePremiumDuration(time, new FirebaseHelper.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                // A fresh read makes the local copy match what the server now
                                // holds before success is reported.
                                getPremiumDuration(new PremiumDurationCallback() {
                                    @Override
                                    public void onComplete(long beginning, long duration) {
                                        TheHelper.setUserPremium(context, beginning, duration);
                                        callback.onComplete(true);
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Existence is judged by any data under users/<uid>; a node with no data counts as absent.
     */
    public void currentUserExists(final Callback callback) {
        final String uuid = mAuth.getCurrentUser().getUid();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference userReference = database.getReference("users/"+uuid);
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println("hey " + database);
                if(dataSnapshot.exists()) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }
            }

            // A cancelled read reports true, treating the user as existing.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // If cancelled, assume that the user exists
                callback.onComplete(true);
            }
        });
    }

}
