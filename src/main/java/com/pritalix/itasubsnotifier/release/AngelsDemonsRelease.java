/*
 * Builds a release from a feed item whose description lists video formats. Each format with a
 * label found in the description, plus STANDARD, maps to one shared ReleaseDetail, and the series
 * title and episode id come from the title.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AngelsDemonsRelease extends DescriptedRelease<VideoFormat>{

	public AngelsDemonsRelease(String title, String pubDate, String link, String description) {
		super(title, pubDate, link, description);
		// The provider must be set before the ReleaseDetail is built, because that detail's date
		// parsing picks its pattern from the provider's source type.
		provider=SubtitlesProvider.getInstance(SubtitlesProvider.ANGELS_DEMONS);
		Release.ReleaseDetail relInfo= new ReleaseDetail(pubDate, link);
		List<VideoFormat> relFormats=getFormatsRel(description);
		relFormats.add(VideoFormat.STANDARD);
		setInfoEpisode(relInfo,title,relFormats);
	}

	protected List<VideoFormat> getFormatsRel(String description) {
		List<VideoFormat> parsedFormats= new ArrayList<VideoFormat>();
		// A format is added once for each of its labels that matches, so it can appear twice; the
		// map keeps a single entry.
		for(VideoFormat format: VideoFormat.values())
		{
			for(String labels : format.getLabels())
			{
				if(description.contains(labels))
				{
					parsedFormats.add(format);
				}
			}
		}
		return parsedFormats;
	}

	@Override
	protected void setInfoEpisode(ReleaseDetail relInfo, String title, List<VideoFormat> formats) {
		setFormatsForEpisode(relInfo, formats);
		Pattern episodePattern= Pattern.compile(ENG_EPISODE_REGEX);
		Matcher matcher= episodePattern.matcher(title);
		if(matcher.find())
		{
			//ENGLISH FORMAT
			seriesTitle=removeFinalDash(title.substring(0,matcher.start()));
			episodeId=convertEngEpisodeToEur(matcher);
		}
		else
		{
			episodePattern= Pattern.compile(BASE_NUMBER_REGEX);
			matcher= episodePattern.matcher(title);
			if(matcher.find())
			{
				//PLAIN NUMBER FORMAT
				seriesTitle=removeFinalDash(title.substring(0,matcher.start()));
				episodeId=matcher.group();
			}
			else
			{
				//NO EPISODE NUMBER FOUND
				seriesTitle=title;
			}
		}
	}
	
	private String removeFinalDash(String string) {
		return string.endsWith("– ") ? string.substring(0, string.length()-2).trim():string;
	}

}
