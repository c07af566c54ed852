package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.Date;
import java.util.EnumMap;

/**
 * Holds exactly one format. The Date constructor of ReleaseDetail is used, so the provider plays
 * no part in date parsing.
 */
public class ImportRelease extends Release {

	/**
	 * A release built from already known details.
	 * Note that its SubtitlesProvider is necessary.
	 * @param series title of the series
	 * @param episode episode identifier
	 * @param installedProvider provider of the subtitles
	 * @param releaseDate date of the release
	 * @param link link to the release
	 * @param isSeason whether the release is a whole season
	 * @param format video format of the release
	 */
	public ImportRelease(String series,String episode,SubtitlesProvider installedProvider,Date releaseDate,String link,boolean isSeason,VideoFormat format) {
		seriesTitle=series;
		episodeId=episode;
		provider= installedProvider;
		this.isSeason= isSeason;
		infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
		ReleaseDetail impReleaseDetails= new ReleaseDetail(releaseDate, link);
		infoRelForFormat.put(format, impReleaseDetails);
	}

	@Override
	protected void setInfoEpisode(ReleaseDetail relInfo, String relTitle) {
	//do nothing
	}

}
