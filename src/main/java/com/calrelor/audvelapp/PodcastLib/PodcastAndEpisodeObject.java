/*
 * Holds one EpisodeObject and its PodcastObject together in a mutable pair; both fields start null
 * and change only through the two setters.
 */
package com.calrelor.audvelapp.PodcastLib;

public class PodcastAndEpisodeObject
{
	private EpisodeObject  episodeObject;
	private PodcastObject  podcastObject;

	public EpisodeObject getEpisodeObject()
	{
		return episodeObject;
	}

	public PodcastObject getPodcastObject()
	{
		return podcastObject;
	}

	public void setEpisodeObject(EpisodeObject episodeObject)
	{
		this.episodeObject = episodeObject;
	}

	public void setPodcastObject(PodcastObject podcastObject)
	{
		this.podcastObject = podcastObject;
	}
}
