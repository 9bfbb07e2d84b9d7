/*
 * Fetches podcast directory data as JSON and turns it into lists of search results, collections
 * and featured entries. Three methods fetch through TheHelper.getResponse with the TWO_HOURS
 * argument, and getFeatureds fetches with a blocking Jsoup call. Parsing and network failures are
 * printed rather than thrown, so each method returns a list, possibly empty or cut short at the
 * failing entry. getFeatureds is the exception: it catches only IOException and JSONException.
 */
package com.calrelor.audvelapp.audvelWebApi;

import android.content.Context;

import com.calrelor.audvelapp.customs.TheHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class PodcastSearch {
    /**
     * Passed to TheHelper.getResponse on each request.
     */
    Context context;

    public PodcastSearch(Context context) {
        this.context = context;
    }

    /**
     * Queries the iTunes Search API restricted to podcast media, placing the term into the URL as
     * given.
     */
    public ArrayList<PodcastSearchObject> searchForPodcastsItunes(String term) {
        ArrayList<PodcastSearchObject> podcasts = new ArrayList<PodcastSearchObject>();
        String url = "https://itunes.apple.com/search?term=" + term + "&media=podcast";

        try {
            String json = TheHelper.getResponse(context, url, false, TheHelper.TWO_HOURS);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray results = jsonObject.getJSONArray("results");

            // Entries are appended one by one, so an exception on entry 5 of 10 returns the first
            // four.
            for(int i = 0; i < results.length() ; i++) {
                JSONObject result = results.getJSONObject(i);
                PodcastSearchObject podcastSearchObject = new PodcastSearchObject();

                // The image stays unset only when the artwork equals this one fixed URL; all other
                // artwork is copied.
                if(!result.getString("artworkUrl100").equals("http://is5.mzstatic.com/image/thumb/Music6/v4/00/83/44/008344f6-7d9f-2031-39c1-107020839411/source/100x100bb.jpg")) {
                    podcastSearchObject.setImage(result.getString("artworkUrl100"));
                }
                podcastSearchObject.setTitle(result.getString("collectionName"));
                podcastSearchObject.setAuthor(result.getString("artistName"));
                // feedUrl is required: a result without it throws JSONException and ends parsing
                // at that entry.
                podcastSearchObject.setLink(result.getString("feedUrl"));

                podcasts.add(podcastSearchObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return podcasts;
    }

    /**
     * The category string selects which JSON file is fetched. The same stop-at-first-error parsing
     * applies, with all four keys required for every entry.
     */
    public ArrayList<PodcastSearchObject> discoverForCategory(String category) {
        ArrayList<PodcastSearchObject> podcasts = new ArrayList<PodcastSearchObject>();
        String url = "http://content-host.example/json/" + category + ".json";

        try {
            String json = TheHelper.getResponse(context, url, false, TheHelper.TWO_HOURS);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray results = jsonObject.getJSONArray("results");

            for(int i = 0; i < results.length() ; i++) {
                JSONObject result = results.getJSONObject(i);
                PodcastSearchObject podcastSearchObject = new PodcastSearchObject();
                podcastSearchObject.setImage(result.getString("artwork"));
                podcastSearchObject.setTitle(result.getString("podcastName"));
                podcastSearchObject.setAuthor(result.getString("authorName"));
                podcastSearchObject.setLink(result.getString("feedUrl"));

                podcasts.add(podcastSearchObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return podcasts;
    }

    public ArrayList<CollectionObject> getCollections() {
        ArrayList<CollectionObject> collectionObjects = new ArrayList<CollectionObject>();
        String url;

        try {
            // Collections
            url = "http://content-host.example/json/collections.json";
            String json = TheHelper.getResponse(context, url, false, TheHelper.TWO_HOURS);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray results = jsonObject.getJSONArray("results");

            for(int i = 0; i < results.length() ; i++) {
                JSONObject result = results.getJSONObject(i);
                CollectionObject collection = new CollectionObject();

                collection.setTitle(result.getString("title"));
                collection.setDescription(result.getString("description"));
                collection.setBackground(result.getString("background"));
                collection.setColor(result.getString("color"));

                // Each collection needs a thumbnails array, whose strings are copied in order; if
                // it is missing, that collection and all later ones are dropped.
                ArrayList<String> thumbnailsTemp = new ArrayList<String>();
                for(int j = 0; j < result.getJSONArray("thumbnails").length(); j++) {
                    String tempString = result.getJSONArray("thumbnails").getString(j);
                    thumbnailsTemp.add(tempString);
                }

                collection.setThumbnails(thumbnailsTemp);

                collectionObjects.add(collection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return collectionObjects;
    }

    /**
     * Fetches featured.json with Jsoup, ignoring the content type so a JSON body is accepted.
     * Other runtime exceptions are not caught and reach the caller.
     */
    public ArrayList<FeaturedObject> getFeatureds() {
        ArrayList<FeaturedObject> featuredObjects = new ArrayList<FeaturedObject>();

        // Featured
        try {
            String url = "http://content-host.example/json/featured.json";
            String json = Jsoup.connect(url).ignoreContentType(true).execute().body();

            ArrayList<String> categories  = new ArrayList<String>();
            ArrayList<String> images      = new ArrayList<String>();
            ArrayList<String> texts       = new ArrayList<String>();
            ArrayList<String> subtexts    = new ArrayList<String>();

            // categories lists the keys, and images, texts and subtexts are objects keyed by those
            // category names.
            JSONObject jsonObject = new JSONObject(json);

            // Categories
            JSONArray results = jsonObject.getJSONArray("categories");
            for(int i = 0; i < results.length() ; i++){
                // toString lets non-string entries still serve as keys.
                String categoryString = results.get(i).toString();
                categories.add(categoryString);
            }

            // Images
            for(String category : categories) {
                // A category missing from images, texts or subtexts throws here. Since objects are
                // only built in the final loop, the result is then empty.
                String imageString =  jsonObject.getJSONObject("images").getString(category);
                images.add(imageString);
            }


            // Texts
            for(String category : categories) {
                String textString =  jsonObject.getJSONObject("texts").getString(category);
                texts.add(textString);
            }

            // Subtexts
            for(String category : categories) {
                String subtextString =  jsonObject.getJSONObject("subtexts").getString(category);
                subtexts.add(subtextString);
            }


            // The four lists hold one entry per category in the same order, so index i lines them
            // up. For example, categories ["a","b"] give two objects, the first built from the "a"
            // entries of images, texts and subtexts.
            for(int i = 0; i < images.size(); i++) {
                FeaturedObject featuredObject = new FeaturedObject();
                featuredObject.setCategory(categories.get(i));
                featuredObject.setImage(images.get(i));
                featuredObject.setText(texts.get(i));
                featuredObject.setSubtext(subtexts.get(i));

                featuredObjects.add(featuredObject);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }




        return featuredObjects;
    }
}
