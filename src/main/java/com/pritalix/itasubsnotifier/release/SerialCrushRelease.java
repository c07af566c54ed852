/*
 * Splits a title on en-dash separators into series and episode, and files its one ReleaseDetail
 * under either HD_720p or STANDARD.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialCrushRelease extends Release {

	private static final String TITLE_SEPARATOR = " – ";
	private static final int MIN_TITLE_DETAILS = 2;

	public SerialCrushRelease(String title, String pubDate, String downloadlink) {
		infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
		// The detail is built before provider is set, so its date is parsed with the feed pattern.
		ReleaseDetail relInfo= new ReleaseDetail(pubDate, downloadlink);
		provider= SubtitlesProvider.getInstance(SubtitlesProvider.SERIAL_CRUSH);
		setInfoEpisode(relInfo,title.replace("×", "x")); // multiplication sign used as episode separator
	}

	@Override
	protected void setInfoEpisode(ReleaseDetail relInfo, String title) {
		String[] relDetails = title.split(TITLE_SEPARATOR);
		if(relDetails.length >= MIN_TITLE_DETAILS)
		{
			seriesTitle=relDetails[0].trim();
			Pattern episodePattern= Pattern.compile(EUR_EPISODE_REGEX);
			// "Lost – 3x05 – 720p" splits into "Lost", "3x05" and "720p". The episode regex is
			// anchored at the end, so the id must close the second part.
			Matcher matcher= episodePattern.matcher(relDetails[1]);
			if(matcher.find())
			{
				//EUR FORMAT
				episodeId=matcher.group();
			}
			else
			{
				//NO EPISODE NUMBER FOUND
				episodeId=new String();
			}
		}
		else{
			//Somewhat wrong release,but that's Serial Crush :)
			seriesTitle=title;
			episodeId=new String();
		}
		String hd720pIdentifier= VideoFormat.HD_720p.getLabels()[0];
		// The whole title is searched for the first HD_720p label, not any single part of it.
		if(title.contains(hd720pIdentifier))
		{
			setReleaseFormat(VideoFormat.HD_720p,relInfo);
		}
		else
		{
			setReleaseFormat(VideoFormat.STANDARD,relInfo);
		}
	}

}
