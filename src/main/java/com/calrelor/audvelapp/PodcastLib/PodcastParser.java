/*
 * Fetches a feed through TheHelper.getFeed, parses it with Jsoup, and maps its first channel
 * element and its item elements onto PodcastObject and EpisodeObject instances using the
 * PodcastObjectGetter readers. parsePodcastObject builds the channel summary. parseEpisodes and
 * parseAllEpisodes build episode lists in which every episode also carries the channel's title and
 * author, and uses the channel image when it has none of its own. Each of the three methods makes
 * its own getFeed request. Failures are printed and returned as null or as a partial list, never
 * thrown.
 */
package com.calrelor.audvelapp.PodcastLib;

import android.content.Context;
import android.support.annotation.Nullable;

import com.calrelor.audvelapp.customs.TheHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PodcastParser
{
	/**
	 * Passed to TheHelper.getFeed on every fetch.
	 */
	Context context;

	public PodcastParser(Context context)
	{
		this.context = context;
	}

	/**
	 * Uses the quick flag with a fixed TEN_MINUTES value for getFeed. Any exception raised while
	 * fetching or reading the channel is printed and turns into a null result, so callers must
	 * check for null.
	 */
	@Nullable
	public PodcastObject parsePodcastObject(String url, boolean quick)
	{
		try
		{
			Document doc      = Jsoup.parse(TheHelper.getFeed(context, url, quick, TheHelper.TEN_MINUTES));
			Element  channel  = doc.select("channel").first();

			String   title       = PodcastObjectGetter.getPodcastTitle(channel);
			String   image       = PodcastObjectGetter.getPodcastImage(channel);
			String   description = PodcastObjectGetter.getPodcastDescription(channel);
			String   author      = PodcastObjectGetter.getPodcastAuthor(channel);
			String   copyright   = PodcastObjectGetter.getPodcastCopyright(channel);
			String   language    = PodcastObjectGetter.getPodcastLanguage(channel);
			long     pubDate     = PodcastObjectGetter.getPodcastPubDate(channel);
			String   category    = PodcastObjectGetter.getPodcastCategory(channel);
			String   website     = PodcastObjectGetter.getPodcastWebsite(channel);
			boolean  explicit    = PodcastObjectGetter.isPodcastExplicit(channel);
			// The stored link comes from the requested feed URL via patternUrl, not from any
			// element inside the channel.
			String   link        = TheHelper.patternUrl(url);

			PodcastObject podcastObject = new PodcastObject();
			podcastObject.setAuthor(author);
			podcastObject.setCategory(category);
			podcastObject.setDescription(description);
			podcastObject.setWebsite(website);
			podcastObject.setImage(image);
			podcastObject.setLanguage(language);
			podcastObject.setLink(link);

			podcastObject.setTitle(title);
			podcastObject.setPubDate(pubDate);
			podcastObject.setCopyright(copyright);
			podcastObject.setExplicit(explicit);

			return podcastObject;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Episodes are taken in document order, and the method returns at most limit - 1 of them. For
	 * example, with limit 5, items 1 to 4 are added and item 5 triggers the break; a limit of 0 or
	 * 1 gives an empty list. If an exception occurs, the episodes added before it are still
	 * returned.
	 */
	public ArrayList<EpisodeObject> parseEpisodes(String url, int limit, boolean quick, long cacheTime)
	{
		ArrayList<EpisodeObject> episodeObjects = new ArrayList<>();

		try
		{
			Document doc      = Jsoup.parse(TheHelper.getFeed(context, url, quick, cacheTime));
			Element  channel  = doc.select("channel").first();

			int i = 0;

			// The label lets the else branch leave the for-each as soon as the count reaches the
			// limit, instead of scanning the remaining items.
			For:
			for (Element item : doc.select("item"))
			{
				// The counter is increased before the limit check, which is why the item at
				// position limit is excluded.
				i++;

				if (i < limit)
				{
					if (item != null)
					{
						String  author            = PodcastObjectGetter.getEpisodeAuthor(item);
						// The channel-level author and title are read again for each item and
						// copied into every episode.
						String  podcastAuthor     = PodcastObjectGetter.getPodcastAuthor(channel);
						String  title             = PodcastObjectGetter.getEpisodeTitle(item);
						String  podcastTitle      = PodcastObjectGetter.getPodcastTitle(channel);

						String  image             = PodcastObjectGetter.getEpisodeImage(item);
						String  description       = PodcastObjectGetter.getEpisodeDescription(item);
						String  category          = PodcastObjectGetter.getEpisodeCategory(item);
						long    pubDate           = PodcastObjectGetter.getEpisodePubDate(item);
						long    enclosureLenght   = PodcastObjectGetter.getEpisodeEnclosureLength(item);
						String  enclosureType     = PodcastObjectGetter.getEpisodeEnclosureType(item);
						String  enclosureUrl      = PodcastObjectGetter.getEpisodeEnclosureUrl(item);
						String  duration          = PodcastObjectGetter.getEpisodeDuration(item);
						boolean explicit          = PodcastObjectGetter.isEpisodeExplicit(item);
						String  link              = TheHelper.patternUrl(url);

						// An empty episode image falls back to the channel's image, so each
						// episode has the podcast artwork to show.
						if (image.equals(""))
						{
							image = PodcastObjectGetter.getPodcastImage(channel);
						}

						// clamp publication dates in the future to now
						if (pubDate > new Date().getTime())
						{
							// The current time is read again here, so the clamped value equals
							// this second reading, which can be slightly later than the one used
							// in the comparison. For example, pubDate = now + 5000 gives
							// difference 5000 and a result of now.
							long difference = pubDate - new Date().getTime();
							pubDate = pubDate - difference;
						}

						EpisodeObject episodeObject = new EpisodeObject();
						episodeObject.setTitle(title);
						episodeObject.setPodcastTitle(podcastTitle);
						episodeObject.setImage(image);
						episodeObject.setPubDate(pubDate);
						episodeObject.setDescription(description);
						episodeObject.setAuthor(author);
						episodeObject.setPodcastAuthor(podcastAuthor);
						episodeObject.setCategory(category);
						episodeObject.setDuration(duration);
						episodeObject.setEnclosureLenght(enclosureLenght);
						episodeObject.setEnclosureType(enclosureType);
						episodeObject.setEnclosureUrl(enclosureUrl);
						episodeObject.setPodcastLink(link);
						episodeObject.setExplicit(explicit);
						episodeObjects.add(episodeObject);
					}
				}
				else
				{
					break For;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return episodeObjects;
	}

	/**
	 * Same mapping as parseEpisodes but with no limit: quick is always false, the cache value is
	 * TEN_MINUTES, and an empty list comes back on an early failure.
	 */
	public ArrayList<EpisodeObject> parseAllEpisodes(String url)
	{
		ArrayList<EpisodeObject> episodeObjects = new ArrayList<>();

		try
		{
			Document doc      = Jsoup.parse(TheHelper.getFeed(context, url, false, TheHelper.TEN_MINUTES));
			Element  channel  = doc.select("channel").first();

			for (Element item : doc.select("item"))
			{
				if (item != null)
				{
					String author          = PodcastObjectGetter.getEpisodeAuthor(item);
					String podcastAuthor   = PodcastObjectGetter.getPodcastAuthor(channel);
					String title           = PodcastObjectGetter.getEpisodeTitle(item);
					String podcastTitle    = PodcastObjectGetter.getPodcastTitle(channel);

					String  image             = PodcastObjectGetter.getEpisodeImage(item);
					String  description       = PodcastObjectGetter.getEpisodeDescription(item);
					String  category          = PodcastObjectGetter.getEpisodeCategory(item);
					long    pubDate           = PodcastObjectGetter.getEpisodePubDate(item);
					long    enclosureLenght   = PodcastObjectGetter.getEpisodeEnclosureLength(item);
					String  enclosureType     = PodcastObjectGetter.getEpisodeEnclosureType(item);
					String  enclosureUrl      = PodcastObjectGetter.getEpisodeEnclosureUrl(item);
					String  duration          = PodcastObjectGetter.getEpisodeDuration(item);
					boolean explicit          = PodcastObjectGetter.isEpisodeExplicit(item);
					String  link              = TheHelper.patternUrl(url);

					if (image.equals(""))
					{
						image = PodcastObjectGetter.getPodcastImage(channel);
					}

					// clamp publication dates in the future to now
					if (pubDate > new Date().getTime())
					{
						long difference = pubDate - new Date().getTime();
						pubDate = pubDate - difference;
					}

					EpisodeObject episodeObject = new EpisodeObject();
					episodeObject.setTitle(title);
					episodeObject.setPodcastTitle(podcastTitle);
					episodeObject.setImage(image);
					episodeObject.setPubDate(pubDate);
					episodeObject.setDescription(description);
					episodeObject.setAuthor(author);
					episodeObject.setPodcastAuthor(podcastAuthor);
					episodeObject.setCategory(category);
					episodeObject.setDuration(duration);
					episodeObject.setExplicit(explicit);
					episodeObject.setEnclosureLenght(enclosureLenght);
					episodeObject.setEnclosureType(enclosureType);
					episodeObject.setEnclosureUrl(enclosureUrl);
					episodeObject.setPodcastLink(link);
					episodeObjects.add(episodeObject);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return episodeObjects;
	}

	/**
	 * Parses a date with an RFC 822 style pattern under the device's default locale, because
	 * SimpleDateFormat is built without a Locale. A null input, or text that does not match the
	 * pattern, returns null after printing the ParseException.
	 */
	@Nullable
	private Date stringToDate(String date)
	{
		if (date != null)
		{
			DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

			try
			{
				return formatter.parse(date);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}
}
