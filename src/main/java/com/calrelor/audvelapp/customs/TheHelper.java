package com.calrelor.audvelapp.customs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.PodcastLib.PodcastParser;
import com.calrelor.audvelapp.realms.BookmarksRealm;
import com.calrelor.audvelapp.realms.CollectionsRealm;
import com.calrelor.audvelapp.realms.CustomRealmMigration;
import com.calrelor.audvelapp.realms.DatabaseSenderRealm;
import com.calrelor.audvelapp.realms.EpisodeObjectRealm;
import com.calrelor.audvelapp.realms.FeedCacheRealm;
import com.calrelor.audvelapp.realms.FileDownloadRealm;
import com.calrelor.audvelapp.realms.NotificationsRealm;
import com.calrelor.audvelapp.realms.PodcastObjectRealm;
import com.calrelor.audvelapp.realms.PremiumSubscriptionRealm;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.calrelor.audvelapp.services.DownloadService;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The app's storage and utility core: the Realm-backed records of podcasts, episodes, downloads,
 * bookmarks, collections and notifications, the cached network reads, and small view helpers.
 * Every member is static. Each storage call opens the Realm, does its work (writes inside one
 * transaction) and closes it again.
 */
public class TheHelper {

    /**
     * Cache ages in ms for getFeed's cacheTime, e.g. TWO_HOURS is 7,200,000.
     */
    public static final long TEN_MINUTES = 10 * 60 * 1000L;
    public static final long ONE_HOUR = 60 * 60 * 1000L;
    public static final long TWO_HOURS = 2 * ONE_HOUR;

    /**
     * The values getFileStatus returns.
     */
    public static final int STATUS_COMPLETED = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_NOT_QUEUED = 2;

    /** Notification types, stored as NotificationsRealm.type. */
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String DOWNLOAD = "download";
    public static final String DELETE = "delete";
    public static final String SYNC = "sync";
    public static final String EPISODE = "episode";

    /** Placeholder ad unit ids: the ad libraries are stand-ins that show no ads. */
    public static final String MOPUB_AD_UNIT = "mopub-native-timeline";
    public static final String ADMOB_AD_UNIT_U3 = "admob-banner-timeline";

    /** With ad slots, one null entry follows every AD_INTERVAL timeline episodes. */
    private static final int AD_INTERVAL = 10;
    /**
     * The number of feeds read at once in a parallel reload.
     */
    private static final int RELOAD_THREADS = 4;
    /**
     * Jsoup timeouts in ms: 5 s for quick reads, 20 s otherwise.
     */
    private static final int QUICK_TIMEOUT = 5000;
    private static final int TIMEOUT = 20000;
    /**
     * Name of the preferences file used by getLinkColor and setLinkColor; it is kept apart from
     * the user's settings.
     */
    private static final String COLORS = "link_colors";

    /**
     * Every getRealm opens this one file. Raising schemaVersion requires CustomRealmMigration to
     * handle the new step.
     */
    private static final RealmConfiguration CONFIG = new RealmConfiguration.Builder()
            .name("audvel.realm")
            .schemaVersion(1)
            .migration(new CustomRealmMigration())
            .build();

    /**
     * Opens the app's Realm. A null context (for the members called without one) relies on an
     * earlier call having initialised Realm.
     */
    private static Realm getRealm(Context context) {
        if (context != null) {
            Realm.init(context);
        }
        // Each instance must be closed again; every caller here closes it in finally.
        return Realm.getInstance(CONFIG);
    }

    //region Network

    /**
     * The body at url, cached like a feed (see getFeed); "" when it cannot be fetched and nothing
     * is cached.
     */
    public static String getResponse(Context context, String url, boolean quick, long cacheTime) {
        return getFeed(context, url, quick, cacheTime);
    }

    /**
     * The text at url. A cached copy younger than cacheTime is served without a request; otherwise
     * the url is fetched (with a short timeout when quick) and the cache updated. When the fetch
     * fails the cached copy, however old, is served, else "".
     */
    public static String getFeed(Context context, String url, boolean quick, long cacheTime) {
        Realm realm = getRealm(context);
        try {
            FeedCacheRealm cache = realm.where(FeedCacheRealm.class).equalTo("url", url).findFirst();
            // The cache is fresh only when younger than cacheTime. For example, a copy cached 5
            // minutes ago is served under TEN_MINUTES, while a cacheTime of 0 always fetches.
            if (cache != null && System.currentTimeMillis() - cache.getLastCached() < cacheTime) {
                // The string is read before finally closes the Realm, because a managed record
                // cannot be read after that.
                return cache.getCache();
            }
            String body;
            try {
                body = Jsoup.connect(patternUrl(url))
                        .ignoreContentType(true)
                        .followRedirects(true)
                        .maxBodySize(0)
                        .timeout(quick ? QUICK_TIMEOUT : TIMEOUT)
                        .execute()
                        .body();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, a timeout included, falls back to the cached copy whatever its age.
                return cache != null ? cache.getCache() : "";
            }
            realm.beginTransaction();
            // The record is looked up again inside the transaction because another thread may have
            // stored this url during the fetch; this keeps one record per url.
            cache = realm.where(FeedCacheRealm.class).equalTo("url", url).findFirst();
            if (cache == null) {
                cache = realm.createObject(FeedCacheRealm.class);
                cache.setUrl(url);
            }
            cache.setCache(body);
            cache.setLastCached(System.currentTimeMillis());
            realm.commitTransaction();
            return body;
        } finally {
            realm.close();
        }
    }

    /**
     * Relies on Realm having been initialised by an earlier call that had a context.
     */
    public static boolean isFeedCached(String url) {
        Realm realm = getRealm(null);
        try {
            return realm.where(FeedCacheRealm.class).equalTo("url", url).count() > 0;
        } finally {
            realm.close();
        }
    }

    /**
     * The feed URL as a podcast's stored link: trimmed, "feed:" schemes turned into http(s) and
     * http:// added when there is no scheme. Links already in that form are returned unchanged.
     */
    public static String patternUrl(String url) {
        if (url == null) {
            return null;
        }
        String link = url.trim();
        if (link.startsWith("feed://")) {
            link = "http://" + link.substring(7);
        } else if (link.startsWith("feed:")) {
            link = link.substring(5);
        }
        if (!link.contains("://")) {
            link = "http://" + link;
        }
        return link;
    }

    /**
     * The host of url without a leading "www.", e.g. "feeds.example"; "" when there is none.
     */
    public static String getDomainName(String url) {
        try {
            // A null url, or one with spaces or other characters URI rejects, throws here and
            // gives "".
            String host = new URI(patternUrl(url)).getHost();
            if (host == null) {
                return "";
            }
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A database-safe key for a URL: the MD5 of the URL as 32 hex digits.
     */
    public static String hashUrl(String url) {
        try {
            // String.valueOf makes a null url hash as the text "null", so every null URL shares
            // one key.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes("UTF-8"));
            // %032x keeps leading zeros. BigInteger drops them, so a digest starting with 0x0a
            // would otherwise give 31 digits. Signum 1 keeps the value positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Java guarantees MD5 and UTF-8 on every platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key of an episode: hashUrl of its enclosure URL.
     */
    public static String hashEpisode(EpisodeObject episodeObject) {
        return hashUrl(episodeObject.getEnclosureUrl());
    }

    /**
     * Feed HTML reduced to the basic text markup Html.fromHtml shows (no images, scripts or
     * styles); "" for null.
     */
    public static String cleanHtml(String html) {
        return html == null ? "" : Jsoup.clean(html, Whitelist.basic());
    }

    /**
     * Keeps letters, digits and single spaces, e.g. "News & Politics!" becomes "News Politics".
     */
    public static String removeSpecialCharacters(String text) {
        // \p{L} and \p{N} keep letters and digits of any script, accented ones included. The
        // second replace joins the runs of spaces the first one leaves. text must not be null.
        return text.replaceAll("[^\\p{L}\\p{N} ]", "").replaceAll(" +", " ").trim();
    }

    //endregion

    //region Podcasts and episodes

    /**
     * Stores a podcast, or updates the stored one with the same link. A new subscription is
     * registered as a SUBSCRIBE notification. A null podcast is ignored.
     */
    public static void cachePodcastObject(Context context, PodcastObject podcastObject) {
        // The link is the key, so a podcast without one cannot be stored.
        if (podcastObject == null || podcastObject.getLink() == null) {
            return;
        }
        boolean added = false;
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // The lookup runs inside the transaction, so two saves of the same link never make two
            // records.
            PodcastObjectRealm stored = findPodcast(realm, podcastObject.getLink());
            if (stored == null) {
                stored = realm.createObject(PodcastObjectRealm.class);
                added = true;
            }
            // copy overwrites every shared property, nulls included, so the bean must be complete.
            copy(podcastObject, stored);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        // The notification is written after the Realm is closed. registerNotification starts its
        // own transaction, and Realm does not allow a nested one.
        if (added) {
            registerNotification(context, SUBSCRIBE, podcastObject.getLink(), podcastObject.getTitle());
        }
    }

    /**
     * Stores the episodes whose enclosure URL is not stored yet.
     */
    public static void cacheEpisodeObjects(Context context, ArrayList<EpisodeObject> episodeObjects) {
        cacheNewEpisodes(context, episodeObjects);
    }

    /**
     * Stores the episodes not stored yet (keyed by enclosure URL; episodes without one are skipped)
     * and returns them. Each takes its podcast's colour when the podcast is stored with one.
     */
    private static ArrayList<EpisodeObject> cacheNewEpisodes(Context context, List<EpisodeObject> episodeObjects) {
        ArrayList<EpisodeObject> added = new ArrayList<>();
        if (episodeObjects == null) {
            return added;
        }
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // All stored enclosure URLs are loaded once, so each episode is checked in memory
            // instead of by its own query.
            Set<String> known = new HashSet<>();
            for (EpisodeObjectRealm stored : realm.where(EpisodeObjectRealm.class).findAll()) {
                known.add(stored.getEnclosureUrl());
            }
            for (EpisodeObject episodeObject : episodeObjects) {
                String url = episodeObject.getEnclosureUrl();
                // known.add is false for a URL already stored or repeated earlier in the same
                // list, so a feed's duplicates are stored once.
                if (url == null || url.length() == 0 || !known.add(url)) {
                    continue;
                }
                EpisodeObjectRealm stored = copy(episodeObject, realm.createObject(EpisodeObjectRealm.class));
                // Only a stored podcast can lend its colour. Colour 0 means none, and then the
                // episode keeps what copy gave it.
                PodcastObjectRealm podcast = findPodcast(realm, episodeObject.getPodcastLink());
                if (podcast != null && podcast.getColor() != 0) {
                    stored.setColor(podcast.getColor());
                }
                // The bean is returned, not the managed record, which becomes unusable once the
                // Realm closes.
                added.add(episodeObject);
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        return added;
    }

    /**
     * A podcast counts as subscribed exactly when it is stored.
     */
    public static boolean isSubscribed(Context context, String link) {
        Realm realm = getRealm(context);
        try {
            return findPodcast(realm, link) != null;
        } finally {
            realm.close();
        }
    }

    /**
     * The stored podcasts by title.
     */
    public static ArrayList<PodcastObject> listAllPodcasts(Context context) {
        Realm realm = getRealm(context);
        try {
            ArrayList<PodcastObject> podcasts = new ArrayList<>();
            // Copied to beans while the Realm is open, because the results die with it.
            for (PodcastObjectRealm stored : realm.where(PodcastObjectRealm.class).findAllSorted("title", Sort.ASCENDING)) {
                podcasts.add(copy(stored, new PodcastObject()));
            }
            return podcasts;
        } finally {
            realm.close();
        }
    }

    /**
     * The stored podcast with this link, or an empty PodcastObject (null title) when there is none.
     */
    public static PodcastObject getPodcastFromLink(Context context, String link) {
        Realm realm = getRealm(context);
        try {
            PodcastObjectRealm stored = findPodcast(realm, link);
            return stored == null ? new PodcastObject() : copy(stored, new PodcastObject());
        } finally {
            realm.close();
        }
    }

    /**
     * The stored episode with this enclosure URL, or an empty EpisodeObject when there is none.
     */
    public static EpisodeObject getEpisodeFromEnclosureUrl(Context context, String url) {
        Realm realm = getRealm(context);
        try {
            EpisodeObjectRealm stored = findEpisode(realm, url);
            return stored == null ? new EpisodeObject() : copy(stored, new EpisodeObject());
        } finally {
            realm.close();
        }
    }

    /**
     * Up to limit stored episodes of one podcast, newest first.
     */
    public static ArrayList<EpisodeObject> listAllEpisodesForLink(Context context, String link, int limit) {
        Realm realm = getRealm(context);
        try {
            // A limit of 0 or less gives an empty list.
            return toEpisodes(realm.where(EpisodeObjectRealm.class).equalTo("podcastLink", link)
                    .findAllSorted("pubDate", Sort.DESCENDING), limit);
        } finally {
            realm.close();
        }
    }

    /**
     * The count newest stored episodes of stored podcasts, each paired with its podcast. With
     * withAdSlots and a user who is not premium, a null entry (an ad row for the timeline) follows
     * every AD_INTERVAL episodes, never first or last.
     */
    public static ArrayList<PodcastAndEpisodeObject> listAllEpisodesWithPodcasts(Context context, int count, boolean withAdSlots) {
        boolean ads = withAdSlots && !isUserPremium(context);
        ArrayList<PodcastAndEpisodeObject> objects = new ArrayList<>();
        Realm realm = getRealm(context);
        try {
            HashMap<String, PodcastObject> podcasts = new HashMap<>();
            // Podcasts are loaded into a map once, so each episode finds its podcast without a
            // query.
            for (PodcastObjectRealm stored : realm.where(PodcastObjectRealm.class).findAll()) {
                podcasts.put(stored.getLink(), copy(stored, new PodcastObject()));
            }
            int episodes = 0;
            for (EpisodeObjectRealm stored : realm.where(EpisodeObjectRealm.class).findAllSorted("pubDate", Sort.DESCENDING)) {
                PodcastObject podcastObject = podcasts.get(stored.getPodcastLink());
                // The count check runs first, so the loop stops as soon as count episodes are in.
                // Episodes whose podcast is no longer stored are skipped and do not count.
                if (episodes >= count) {
                    break;
                } else if (podcastObject == null) {
                    continue;
                }
                // For example, count 25 gives episodes 1-10, null, 11-20, null, 21-25, which is 27
                // entries. With count 20 no null is added at the end, because a slot is only added
                // before a following episode.
                if (ads && episodes > 0 && episodes % AD_INTERVAL == 0) {
                    objects.add(null);
                }
                PodcastAndEpisodeObject object = new PodcastAndEpisodeObject();
                object.setPodcastObject(podcastObject);
                object.setEpisodeObject(copy(stored, new EpisodeObject()));
                objects.add(object);
                episodes++;
            }
        } finally {
            realm.close();
        }
        return objects;
    }

    /**
     * Up to limit stored episodes whose title, podcast title or description contains term (any
     * case), newest first.
     */
    public static ArrayList<EpisodeObject> searchForEpisodes(Context context, String term, int limit) {
        Realm realm = getRealm(context);
        try {
            return toEpisodes(realm.where(EpisodeObjectRealm.class)
                    .beginGroup()
                    .contains("title", term, Case.INSENSITIVE).or()
                    .contains("podcastTitle", term, Case.INSENSITIVE).or()
                    .contains("description", term, Case.INSENSITIVE)
                    .endGroup()
                    .findAllSorted("pubDate", Sort.DESCENDING), limit);
        } finally {
            realm.close();
        }
    }

    /**
     * Started and not finished episodes (played but not into their last 10 seconds, where the
     * player starts them over), newest first.
     */
    public static ArrayList<EpisodeObject> listAllUnfinishedEpisodes(Context context) {
        Realm realm = getRealm(context);
        try {
            ArrayList<EpisodeObject> episodes = new ArrayList<>();
            // timePlayed > 0 is filtered in the query. The end check compares two fields, so it
            // runs here.
            for (EpisodeObjectRealm stored : realm.where(EpisodeObjectRealm.class).greaterThan("timePlayed", 0)
                    .findAllSorted("pubDate", Sort.DESCENDING)) {
                // For example, a totalTime of 600000 counts up to 589999 ms played. A totalTime of
                // 0 gives -10000, so such an episode never counts.
                if (stored.getTimePlayed() < stored.getTotalTime() - 10000) {
                    episodes.add(copy(stored, new EpisodeObject()));
                }
            }
            return episodes;
        } finally {
            realm.close();
        }
    }

    /**
     * Removes the stored podcast with this link and registers an UNSUBSCRIBE notification for it.
     * Its episodes stay until deleteEpisodeObjectsForLink.
     */
    public static void deletePodcast(Context context, String link) {
        String title = null;
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // Every record with the link is deleted, though only the first one gives the title.
            RealmResults<PodcastObjectRealm> podcasts = realm.where(PodcastObjectRealm.class).equalTo("link", link).findAll();
            if (!podcasts.isEmpty()) {
                title = podcasts.get(0).getTitle();
                podcasts.deleteAllFromRealm();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        // Registered after the Realm is closed, so no transaction is nested.
        if (title != null) {
            registerNotification(context, UNSUBSCRIBE, link, title);
        }
    }

    public static void deleteEpisodeObjectsForLink(Context context, String link) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            realm.where(EpisodeObjectRealm.class).equalTo("podcastLink", link).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Empties the whole store (on sign-out).
     */
    public static void deleteAllFromRealm(Context context) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // This covers downloads, bookmarks, notifications and the premium record too.
            // Downloaded files on disk are left in place.
            realm.deleteAll();
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Re-reads every stored podcast's feed, stores its new episodes and registers an EPISODE
     * notification for each. With parallel the podcasts are read RELOAD_THREADS at a time.
     * Returns when all are done.
     */
    public static void reloadAllPodcastsFromInternet(final Context context, final boolean quick, final long cacheTime, boolean parallel) {
        if (!parallel) {
            reloadAllPodcastsFromInternetWithoutParallel(context, quick, cacheTime);
            return;
        }
        try {
            // The podcast list is read once on this thread. Each worker then opens its own Realm,
            // because a Realm instance works only on the thread that opened it, and their write
            // transactions wait for each other.
            ParallelTask.start(listAllPodcasts(context), RELOAD_THREADS, new ParallelTask.Operation<PodcastObject>() {
                @Override
                public void perform(PodcastObject podcastObject) {
                    reloadPodcast(context, podcastObject, quick, cacheTime);
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The podcasts still queued keep being read by the pool.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * As reloadAllPodcastsFromInternet, one podcast after the other.
     */
    public static void reloadAllPodcastsFromInternetWithoutParallel(Context context, boolean quick, long cacheTime) {
        for (PodcastObject podcastObject : listAllPodcasts(context)) {
            reloadPodcast(context, podcastObject, quick, cacheTime);
        }
    }

    private static void reloadPodcast(Context context, PodcastObject podcastObject, boolean quick, long cacheTime) {
        // parseEpisodes reads at most limit - 1 items, so this reads them all
        ArrayList<EpisodeObject> episodes = new PodcastParser(context).parseEpisodes(podcastObject.getLink(), Integer.MAX_VALUE, quick, cacheTime);
        // Only episodes new to the store are notified, so repeating a reload gives no
        // notifications.
        for (EpisodeObject episodeObject : cacheNewEpisodes(context, episodes)) {
            registerNotification(context, EPISODE, episodeObject.getEnclosureUrl(), episodeObject.getTitle());
        }
    }

    //endregion

    //region Playback

    /**
     * Sends a control action ("play", "pause", "stop", "replay", "forward") to AudioPlayerService.
     */
    public static void makeAction(Context context, String action) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Saves the playback position and duration (ms) on the stored episode; episodes that are not
     * stored keep none.
     */
    public static void setLastProgressForEnclosureLink(Context context, int position, int duration, String url) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            EpisodeObjectRealm stored = findEpisode(realm, url);
            if (stored != null) {
                stored.setTimePlayed(position);
                stored.setTotalTime(duration);
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * The saved position (ms), 0 when none. The player itself skips a position in the last 10 s.
     */
    public static int getLastProgressForEnclosureLink(Context context, String url) {
        Realm realm = getRealm(context);
        try {
            EpisodeObjectRealm stored = findEpisode(realm, url);
            return stored == null ? 0 : stored.getTimePlayed();
        } finally {
            realm.close();
        }
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour, e.g. 754000 gives "12:34".
     */
    public static String convertMillisecondsToHMmSs(long milliseconds) {
        // Truncates to whole seconds; for example, 3,725,999 ms gives "1:02:05".
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * The colour stored for a "podcast" or "episode" link, 0 when none is stored.
     */
    public static int getLinkColor(Context context, String type, String link) {
        return context.getSharedPreferences(COLORS, Context.MODE_PRIVATE).getInt(type + ":" + link, 0);
    }

    public static void setLinkColor(Context context, String type, String link, int color) {
        context.getSharedPreferences(COLORS, Context.MODE_PRIVATE).edit().putInt(type + ":" + link, color).apply();
    }

    /**
     * The colour with its red, green and blue scaled by factor (below 1 is darker), alpha kept.
     */
    public static int darker(int color, float factor) {
        // Only clamped at 0, so factor must be at most 1 to stay within 0-255. For example, factor
        // 0.8 turns a channel of 200 into 160.
        return Color.argb(Color.alpha(color),
                Math.max((int) (Color.red(color) * factor), 0),
                Math.max((int) (Color.green(color) * factor), 0),
                Math.max((int) (Color.blue(color) * factor), 0));
    }

    public static float pxFromDp(Context context, float dp) {
        // For example, 16 dp at density 3.0 is 48 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static void shareEpisode(Context context, EpisodeObject episodeObject) {
        share(context, episodeObject.getTitle(), "Listen to " + episodeObject.getTitle() + " from "
                + episodeObject.getPodcastTitle() + ": " + episodeObject.getEnclosureUrl());
    }

    public static void sharePodcast(Context context, PodcastObject podcastObject) {
        share(context, podcastObject.getTitle(), "Listen to " + podcastObject.getTitle() + ": " + podcastObject.getLink());
    }

    private static void share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    //endregion

    //region Downloads

    /**
     * Where downloaded episodes are saved: "Audvel" in the shared Podcasts directory.
     */
    public static String getPodcastsDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Audvel").getAbsolutePath();
    }

    /**
     * Queues the episode's enclosure for DownloadService (replacing an earlier record of it) and
     * starts the service. The file is named by hashEpisode plus the URL's extension.
     */
    public static void downloadEpisode(Context context, EpisodeObject episodeObject) {
        String url = episodeObject.getEnclosureUrl();
        // The last segment leaves out the query, e.g. ".../ep12.mp3?x=1" gives "ep12.mp3".
        String name = Uri.parse(url).getLastPathSegment();
        // An extension is used only when the name ends in a dot and 1-5 letters or digits, e.g.
        // ".mp3"; "ep12" gives none.
        String extension = name != null && name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')) : "";
        File directory = new File(getPodcastsDirectory());
        // mkdirs returns false when the directory already exists, so its result is not used.
        directory.mkdirs();

        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // Earlier records of this URL are deleted, so there is one per URL and findDownload
            // finds this one.
            realm.where(FileDownloadRealm.class).equalTo("fileUrl", url).findAll().deleteAllFromRealm();
            FileDownloadRealm download = realm.createObject(FileDownloadRealm.class);
            download.setFileUrl(url);
            download.setEpisodeName(episodeObject.getTitle());
            // Files are named by hash, not title, so episodes with equal titles or odd characters
            // never clash.
            download.setSavePath(new File(directory, hashEpisode(episodeObject) + extension).getAbsolutePath());
            download.setCompleted(false);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        // Started after the commit, so the service's read of the queue sees the new record.
        context.startService(new Intent(context, DownloadService.class));
    }

    /**
     * The unfinished downloads in the order they were queued.
     */
    public static ArrayList<FileDownloadRealm> getDownloadQueue(Context context) {
        Realm realm = getRealm(context);
        try {
            return new ArrayList<>(realm.where(FileDownloadRealm.class).equalTo("completed", false).findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * The finished (completed true) or still queued downloads as episodes; a download whose
     * episode is not stored gives an episode with its URL and name only.
     */
    public static ArrayList<EpisodeObject> getDownloads(Context context, boolean completed) {
        Realm realm = getRealm(context);
        try {
            ArrayList<EpisodeObject> episodes = new ArrayList<>();
            for (FileDownloadRealm download : realm.where(FileDownloadRealm.class).equalTo("completed", completed).findAll()) {
                EpisodeObjectRealm stored = findEpisode(realm, download.getFileUrl());
                EpisodeObject episodeObject = new EpisodeObject();
                if (stored != null) {
                    copy(stored, episodeObject);
                } else {
                    // Only the URL and title are known; the other fields keep their defaults.
                    episodeObject.setEnclosureUrl(download.getFileUrl());
                    episodeObject.setTitle(download.getEpisodeName());
                }
                episodes.add(episodeObject);
            }
            return episodes;
        } finally {
            realm.close();
        }
    }

    /**
     * STATUS_COMPLETED when the download finished and its file exists, STATUS_QUEUED while it
     * waits or runs, else STATUS_NOT_QUEUED.
     */
    public static int getFileStatus(Context context, String url) {
        Realm realm = getRealm(context);
        try {
            FileDownloadRealm download = findDownload(realm, url);
            if (download == null) {
                return STATUS_NOT_QUEUED;
            }
            if (!download.isCompleted()) {
                return STATUS_QUEUED;
            }
            // A finished download whose file was removed from disk counts as not queued, so it can
            // be downloaded again.
            return new File(download.getSavePath()).exists() ? STATUS_COMPLETED : STATUS_NOT_QUEUED;
        } finally {
            realm.close();
        }
    }

    /**
     * The path of the downloaded file, or null when it is not downloaded (or the file is gone).
     */
    public static String getFileLocal(Context context, String url) {
        Realm realm = getRealm(context);
        try {
            FileDownloadRealm download = findDownload(realm, url);
            return download != null && download.isCompleted() && new File(download.getSavePath()).exists() ? download.getSavePath() : null;
        } finally {
            realm.close();
        }
    }

    /**
     * Marks the download finished and registers a DOWNLOAD notification; nothing when the download
     * was removed meanwhile.
     */
    public static void setDownloadCompleted(Context context, String url) {
        String name = null;
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            FileDownloadRealm download = findDownload(realm, url);
            if (download != null) {
                download.setCompleted(true);
                name = download.getEpisodeName();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        if (name != null) {
            registerNotification(context, DOWNLOAD, url, name);
        }
    }

    /**
     * Cancels the download if DownloadService is fetching it, deletes its file and record, and
     * registers a DELETE notification when it had finished.
     */
    public static void removeDownload(Context context, String url) {
        DownloadService service = (DownloadService) DownloadService.getContext();
        if (service != null && service.isDownloadingUrl(url)) {
            // Cancellation is requested before the file and record go.
            service.setCancel(true);
        }
        String name = null;
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            FileDownloadRealm download = findDownload(realm, url);
            if (download != null) {
                // The file is deleted first, while the record still gives its path. A failed
                // delete, e.g. when there is no file yet, is ignored.
                new File(download.getSavePath()).delete();
                // Only a finished download gets a DELETE notification; removing a queued one gives
                // none.
                if (download.isCompleted()) {
                    name = download.getEpisodeName();
                }
                download.deleteFromRealm();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        if (name != null) {
            registerNotification(context, DELETE, url, name);
        }
    }

    public static long folderSize(File directory) {
        long size = 0;
        // listFiles is null for something that is not a directory or cannot be read, which counts
        // as 0. Subdirectories are added through recursion.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isFile() ? file.length() : folderSize(file);
            }
        }
        return size;
    }

    /**
     * e.g. 1536 gives "1.5 kB" (si) or "1.5 KiB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the number of whole units. For example, 1536 with unit 1024 gives 1 (K), and
        // 5,000,000 with unit 1000 gives 2 (M).
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here because bytes >= unit. The letters reach E, which is enough for
        // Long.MAX_VALUE in either base.
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    //endregion

    //region Bookmarks, collections, notifications, web sync, premium

    public static boolean isBookmarked(String url) {
        // Relies on Realm having been initialised by an earlier call that had a context.
        Realm realm = getRealm(null);
        try {
            return realm.where(BookmarksRealm.class).equalTo("enclosureUrl", url).count() > 0;
        } finally {
            realm.close();
        }
    }

    /**
     * Bookmarks the episode, or removes its bookmark. The bookmark links the stored episode; an
     * episode that is not stored is linked as an unstored copy, so it does not join its podcast's
     * stored episodes.
     */
    public static void setBookmark(Context context, EpisodeObject episodeObject) {
        String url = episodeObject.getEnclosureUrl();
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // This is a toggle: every bookmark of the URL is removed at once.
            RealmResults<BookmarksRealm> bookmarks = realm.where(BookmarksRealm.class).equalTo("enclosureUrl", url).findAll();
            if (!bookmarks.isEmpty()) {
                bookmarks.deleteAllFromRealm();
            } else {
                EpisodeObjectRealm stored = findEpisode(realm, url);
                BookmarksRealm bookmark = realm.createObject(BookmarksRealm.class);
                bookmark.setEnclosureUrl(url);
                bookmark.setDate(System.currentTimeMillis());
                bookmark.setEpisodeObjectRealm(stored != null ? stored : copy(episodeObject, new EpisodeObjectRealm()));
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * The bookmarked episodes, latest bookmark first.
     */
    public static ArrayList<EpisodeObject> listAllBookmarkedEpisodes(Context context) {
        Realm realm = getRealm(context);
        try {
            ArrayList<EpisodeObject> episodes = new ArrayList<>();
            for (BookmarksRealm bookmark : realm.where(BookmarksRealm.class).findAllSorted("date", Sort.DESCENDING)) {
                // Realm sets the link to null when its episode is deleted, e.g. by
                // deleteEpisodeObjectsForLink, and such bookmarks are skipped.
                if (bookmark.getEpisodeObjectRealm() != null) {
                    episodes.add(copy(bookmark.getEpisodeObjectRealm(), new EpisodeObject()));
                }
            }
            return episodes;
        } finally {
            realm.close();
        }
    }

    /**
     * Creates an empty collection with this title unless one exists.
     */
    public static void createCollectionWithTitle(Context context, String title) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // The title is the key, so the same title is never created twice.
            if (realm.where(CollectionsRealm.class).equalTo("title", title).findFirst() == null) {
                CollectionsRealm collection = realm.createObject(CollectionsRealm.class);
                collection.setTitle(title);
                collection.setDate(System.currentTimeMillis());
                // Starts as an empty JSON array so addPodcastToCollection can parse it.
                collection.setPodcastUrlsList("[]");
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Adds the podcast's link to the JSON list of the collection with this title, once.
     */
    public static void addPodcastToCollection(Context context, String title, PodcastObject podcastObject) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            CollectionsRealm collection = realm.where(CollectionsRealm.class).equalTo("title", title).findFirst();
            if (collection != null) {
                // Gson returns null for an empty or null string, which is handled next.
                ArrayList<String> links = new Gson().fromJson(collection.getPodcastUrlsList(), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (links == null) {
                    links = new ArrayList<>();
                }
                // A link already listed is not added again, and then the record is left untouched.
                if (!links.contains(podcastObject.getLink())) {
                    links.add(podcastObject.getLink());
                    collection.setPodcastUrlsList(new Gson().toJson(links));
                }
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    public static ArrayList<CollectionsRealm> listAllCollections(Context context) {
        Realm realm = getRealm(context);
        try {
            return new ArrayList<>(realm.where(CollectionsRealm.class).findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * Stores a notification of one of the types above, dated now.
     */
    public static void registerNotification(Context context, String type, String link, String title) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            NotificationsRealm notification = realm.createObject(NotificationsRealm.class);
            notification.setType(type);
            notification.setLink(link);
            notification.setTitle(title);
            notification.setDate(System.currentTimeMillis());
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * The stored notifications, newest first.
     */
    public static ArrayList<NotificationsRealm> listAllNotifications(Context context) {
        Realm realm = getRealm(context);
        try {
            return new ArrayList<>(realm.where(NotificationsRealm.class).findAllSorted("date", Sort.DESCENDING));
        } finally {
            realm.close();
        }
    }

    /**
     * The line a notification shows, e.g. "Subscribed to Some Podcast".
     */
    public static String notificationTranslator(Context context, String type, String link, String title) {
        // A switch on a String throws NullPointerException when type is null.
        switch (type) {
            case SUBSCRIBE:
                return "Subscribed to " + title;
            case UNSUBSCRIBE:
                return "Unsubscribed from " + title;
            case DOWNLOAD:
                return "Downloaded " + title;
            case DELETE:
                return "Deleted " + title;
            case SYNC:
                return "Synced " + title + " to the web player";
            case EPISODE:
                return "New episode: " + title;
            default:
                // An unknown type shows the title alone.
                return title;
        }
    }

    /**
     * Whether this podcast link or enclosure URL has been sent to the shared database.
     */
    public static boolean isSentToDatabase(Context context, String link) {
        Realm realm = getRealm(context);
        try {
            return realm.where(DatabaseSenderRealm.class).equalTo("link", link).count() > 0;
        } finally {
            realm.close();
        }
    }

    public static void setSentToDatabase(Context context, String link) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // Keeps one record per link.
            if (realm.where(DatabaseSenderRealm.class).equalTo("link", link).count() == 0) {
                realm.createObject(DatabaseSenderRealm.class).setLink(link);
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Replaces the stored premium period (beginning and duration in ms).
     */
    public static void setUserPremium(Context context, long beginning, long duration) {
        Realm realm = getRealm(context);
        try {
            realm.beginTransaction();
            // Only one premium period is kept, and isUserPremium reads the first.
            realm.delete(PremiumSubscriptionRealm.class);
            PremiumSubscriptionRealm premium = realm.createObject(PremiumSubscriptionRealm.class);
            premium.setBeginning(beginning);
            premium.setDuration(duration);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * True while the stored premium period has not ended.
     */
    public static boolean isUserPremium(Context context) {
        Realm realm = getRealm(context);
        try {
            PremiumSubscriptionRealm premium = realm.where(PremiumSubscriptionRealm.class).findFirst();
            // The period ends at beginning plus duration, exclusive. For example, 1,000,000 plus
            // 2,592,000,000 (30 days) ends at 2,593,000,000 ms.
            return premium != null && premium.getBeginning() + premium.getDuration() > System.currentTimeMillis();
        } finally {
            realm.close();
        }
    }

    //endregion

    //region Private storage helpers

    private static PodcastObjectRealm findPodcast(Realm realm, String link) {
        return realm.where(PodcastObjectRealm.class).equalTo("link", link).findFirst();
    }

    private static EpisodeObjectRealm findEpisode(Realm realm, String url) {
        return realm.where(EpisodeObjectRealm.class).equalTo("enclosureUrl", url).findFirst();
    }

    private static FileDownloadRealm findDownload(Realm realm, String url) {
        return realm.where(FileDownloadRealm.class).equalTo("fileUrl", url).findFirst();
    }

    /**
     * The first limit stored episodes as beans.
     */
    private static ArrayList<EpisodeObject> toEpisodes(List<EpisodeObjectRealm> stored, int limit) {
        ArrayList<EpisodeObject> episodes = new ArrayList<>();
        // A limit of 0 or less gives an empty list.
        for (int i = 0; i < stored.size() && i < limit; i++) {
            episodes.add(copy(stored.get(i), new EpisodeObject()));
        }
        return episodes;
    }

    /**
     * Copies every property that both objects have (through getX/isX and setX) from one to the
     * other: between an episode bean and its realm class, or a podcast bean and its realm class,
     * either way. Returns the target.
     */
    private static <T> T copy(Object from, T to) {
        // to.getClass() is the runtime class. For a managed record that is Realm's proxy, whose
        // setters write to the Realm and therefore need an open transaction.
        for (Method setter : to.getClass().getMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (!setter.getName().startsWith("set") || types.length != 1) {
                continue;
            }
            String property = setter.getName().substring(3);
            try {
                // A primitive boolean property is read through isX, e.g. setCompleted pairs with
                // isCompleted; a Boolean wrapper uses getX.
                Method getter = from.getClass().getMethod((types[0] == boolean.class ? "is" : "get") + property);
                setter.invoke(to, getter.invoke(from));
            } catch (NoSuchMethodException e) {
                // the source has no such property
            } catch (Exception e) {
                // Differing property types, or a null read for a primitive setter, make invoke
                // throw. This ends the whole copy.
                throw new IllegalStateException(e);
            }
        }
        return to;
    }

    //endregion
}
