package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.EnumMap;

public abstract class MonoFormatProvRelease extends Release {
	
	private static final String EPISODE_SEPARATOR = "x";

	/**
	 * Constructor for providers with a single format available.
	 * @param title Series' title + episode details+ video format
	 * @param pubDate publication date
	 * @param url link to the release
	 */
	public MonoFormatProvRelease(String title, String pubDate, String url) {
		infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
		// Runs the subclass override before the subclass constructor body, so provider is still
		// null at that point.
		setInfoEpisode(new ReleaseDetail(pubDate, url),title);
	}

	
	/**
	 * Constructor for providers with a well defined map of info.
	 * @param title series' title
	 * @param season season number
	 * @param episode episode number
	 * @param pubDate publication date
	 * @param url link to the release
	 * @param provider provider of the subtitles
	 */
	public MonoFormatProvRelease(String title, String season, String episode,String pubDate,String url,SubtitlesProvider provider) {
		infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
		this.provider=provider;
		setInfoEpisode(new ReleaseDetail(pubDate,url),title);
		// Replaces any episode id found in the title. A one-digit episode gets a leading zero:
		// season "2", episode "5" gives "2x05".
		episodeId= season + EPISODE_SEPARATOR +(episode.length()==1? "0" + episode:episode);
	}

}
