/*
 * Checks the storage layer directly, without screens. It covers the Realm migration that reshapes
 * the old collection schema, the feed cache's age and fallback rules in TheHelper, episode
 * caching, bookmarks, download states, local premium expiry, and the concurrency limit of
 * ParallelTaskAsync. Feed tests call Host.start first and read feeds through the app's own
 * PodcastParser and TheHelper. setCache writes straight into the app's Realm file so that a cache
 * entry can be given any text and timestamp.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastParser;
import com.calrelor.audvelapp.customs.ParallelTaskAsync;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.CustomRealmMigration;
import com.calrelor.audvelapp.realms.FeedCacheRealm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage rules that the jobs rest on, through TheHelper and the app's parser, and the app's parallel tasks. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private static final String TECH_TALK = "http://feeds.example/tech-talk.xml";

    @Test
    public void migrationReplacesTheOldPodcastListOnce() {
        // The old schema is built by hand on a dynamic Realm named old.realm, with
        // CollectionsRealm holding a list of PodcastObjectRealm links.
        RealmSchema schema = DynamicRealm.getInstance(new RealmConfiguration.Builder().name("old.realm").build()).getSchema();
        RealmObjectSchema podcasts = schema.create("PodcastObjectRealm").addField("link", String.class);
        schema.create("CollectionsRealm").addField("date", long.class).addField("title", String.class)
                .addField("cover", String.class).addRealmListField("podcastObjects", podcasts);
        // The migration runs twice, from version 0 to 1 and then from 1 to 2, and both runs must
        // leave the same schema, so a repeated run must neither fail nor change it.
        for (int run = 0; run < 2; run++) {
            new CustomRealmMigration().migrate(DynamicRealm.getInstance(new RealmConfiguration.Builder().name("old.realm").build()), run, run + 1);
            // podcastObjects must be gone and podcastUrlsList present, alongside a new RealmString
            // class with one string field.
            assertEquals(new HashSet<>(Arrays.asList("date", "title", "cover", "podcastUrlsList")),
                    schema.get("CollectionsRealm").getFieldNames());
            assertEquals(new HashSet<>(Arrays.asList("string")), schema.get("RealmString").getFieldNames());
        }
    }

    @Test
    public void feedCacheServesYoungCopiesAndFallsBackWhenTheHostFails() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        // With the flag false the feed is fetched from the host, and it must then be in the cache.
        String fresh = TheHelper.getFeed(context, TECH_TALK, false, TheHelper.TEN_MINUTES);
        assertTrue(fresh.contains("<rss"));
        assertTrue(TheHelper.isFeedCached(TECH_TALK));

        // A copy 60,000 ms old is well within ten minutes, so with the flag true it is served as
        // stored.
        setCache(TECH_TALK, "kept", System.currentTimeMillis() - 60000);
        assertEquals("kept", TheHelper.getFeed(context, TECH_TALK, true, TheHelper.TEN_MINUTES));
        // With a 1000 ms limit the same copy is too old, and the freshly fetched feed comes back
        // instead.
        assertEquals(fresh, TheHelper.getFeed(context, TECH_TALK, true, 1000));

        String gone = "http://gone.example/feed.xml";
        // When the host fails and no copy exists, the result is an empty string and nothing is
        // cached.
        assertEquals("", TheHelper.getFeed(context, gone, true, TheHelper.TEN_MINUTES));
        assertFalse(TheHelper.isFeedCached(gone));
        // Timestamp 0 makes the copy as old as possible, yet it is still returned when the host
        // fails.
        setCache(gone, "old copy", 0);
        assertEquals("old copy", TheHelper.getFeed(context, gone, false, TheHelper.TEN_MINUTES));
    }

    private static void setCache(String url, String text, long time) {
        // The entry goes into the Realm file named audvel.realm, at schema version 1 with the
        // app's migration.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("audvel.realm").schemaVersion(1)
                .migration(new CustomRealmMigration()).build());
        realm.beginTransaction();
        // An existing entry for the URL is updated in place, otherwise one is created, so this
        // helper keeps one row per URL.
        FeedCacheRealm cache = realm.where(FeedCacheRealm.class).equalTo("url", url).findFirst();
        if (cache == null) {
            cache = realm.createObject(FeedCacheRealm.class);
            cache.setUrl(url);
        }
        cache.setCache(text);
        cache.setLastCached(time);
        realm.commitTransaction();
        // Closing the instance after the commit releases this thread's reference to the Realm.
        realm.close();
    }

    @Test
    public void episodesPodcastsBookmarksDownloadsAndPremium() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<EpisodeObject> episodes = new PodcastParser(context).parseAllEpisodes(TECH_TALK);
        assertEquals(5, episodes.size());
        TheHelper.cacheEpisodeObjects(context, episodes);
        // Caching the same five parsed episodes a second time must not add duplicates, as the
        // count of 5 below shows.
        TheHelper.cacheEpisodeObjects(context, new PodcastParser(context).parseAllEpisodes(TECH_TALK));
        ArrayList<EpisodeObject> stored = TheHelper.listAllEpisodesForLink(context, TECH_TALK, 100);
        assertEquals(5, stored.size());
        // The stored list is newest first: the first episode's pubDate is greater than the
        // fifth's.
        assertTrue(stored.get(0).getPubDate() > stored.get(4).getPubDate());

        assertNotNull(TheHelper.getPodcastFromLink(context, "http://feeds.example/unknown.xml"));
        // An unknown link yields a podcast object whose link is null, rather than null itself.
        assertNull(TheHelper.getPodcastFromLink(context, "http://feeds.example/unknown.xml").getLink());

        EpisodeObject episode = stored.get(0);
        TheHelper.setBookmark(context, episode);
        assertTrue(TheHelper.isBookmarked(episode.getEnclosureUrl()));
        assertEquals(1, TheHelper.listAllBookmarkedEpisodes(context).size());
        // setBookmark toggles, so the second call removes the bookmark.
        TheHelper.setBookmark(context, episode);
        assertFalse(TheHelper.isBookmarked(episode.getEnclosureUrl()));

        String url = episode.getEnclosureUrl();
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(context, url));
        TheHelper.downloadEpisode(context, episode);
        assertEquals(TheHelper.STATUS_QUEUED, TheHelper.getFileStatus(context, url));
        // A queued download has no local file yet.
        assertNull(TheHelper.getFileLocal(context, url));
        TheHelper.removeDownload(context, url);
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(context, url));
        TheHelper.downloadEpisode(context, episode);
        TheHelper.setDownloadCompleted(context, url);
        assertEquals("a finished download whose file is gone", TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(context, url));

        // 365 days in milliseconds, 31,536,000,000; the long literal on the first factor keeps the
        // product out of int overflow.
        long year = 365L * 24 * 3600 * 1000;
        // A year-long period that began two years ago ended a year ago, so it is expired; the one
        // that began a second ago is still running.
        TheHelper.setUserPremium(context, System.currentTimeMillis() - 2 * year, year);
        assertFalse(TheHelper.isUserPremium(context));
        TheHelper.setUserPremium(context, System.currentTimeMillis() - 1000, year);
        assertTrue(TheHelper.isUserPremium(context));
    }

    @Test
    public void parallelTasksRunEveryElementAtMostLimitAtOnce() throws Exception {
        // At most two operations may run at once.
        final ParallelTaskAsync tasks = new ParallelTaskAsync(2);
        final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger most = new AtomicInteger();
        tasks.start(Arrays.asList(1, 2, 3, 4, 5, 6, 7), n -> {
            // currentOp is read inside each running task, so the largest value seen is the peak
            // concurrency.
            most.accumulateAndGet(tasks.currentOp, Math::max);
            done.add(n);
        });
        // Done when all seven elements have run and currentOp is back to zero.
        Host.idleUntil(() -> done.size() == 7 && tasks.currentOp == 0);
        // Compared as sets, since the order in which the tasks finish is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), new HashSet<>(done));
        assertTrue(most.get() <= 2);
    }
}
