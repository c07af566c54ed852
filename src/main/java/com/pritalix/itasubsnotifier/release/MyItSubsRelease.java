/*
 * Parses a single-format feed title into a series title and an episode id, always filing its one
 * ReleaseDetail under STANDARD.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyItSubsRelease extends MonoFormatProvRelease {
	
	private static final String REL_YEAR_REGEX = "\\((\\d+)\\)";

	public MyItSubsRelease(String title, String pubDate, String url) {
		super(title, pubDate, url);
		// This runs after the superclass constructor has built the ReleaseDetail, so that date was
		// parsed while provider was still null, which means with the feed pattern.
		provider=SubtitlesProvider.getInstance(SubtitlesProvider.MYITSUBS);
	}

	@Override
	protected void setInfoEpisode(ReleaseDetail relInfo, String relTitle) {
		Pattern p= Pattern.compile(ENG_EPISODE_REGEX);
		Matcher matcher= p.matcher(relTitle);
		if(matcher.find())
		{
			seriesTitle=relTitle.substring(0,matcher.start()).trim();
			episodeId=convertEngEpisodeToEur(matcher);
		}
		else
		{
			//episode without season
			matcher= Pattern.compile(EPISODE_NUMBER_REGEX).matcher(relTitle);
			if (matcher.find())
				{
					seriesTitle= relTitle.substring(0,matcher.start()-1).trim();
					String simpleEpisode= matcher.group();
					// A year in parentheses marks a movie. In "Avatar (2009)" the number "2009"
					// starts at 8, the title becomes "Avatar" and the episode id stays empty.
					Matcher movieYearMatcher=Pattern.compile(REL_YEAR_REGEX).matcher(relTitle);
					if(movieYearMatcher.find())
						{
							episodeId=new String();
						}
						else
							{
								episodeId=simpleEpisode;
							}
				
				}
				else
				{
					seriesTitle=relTitle;
					episodeId=new String();
				}
			
		}
		infoRelForFormat.put(VideoFormat.STANDARD, relInfo);
	}

}
