package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItasaRelease extends Release {

	private static final String SEASON_REGEX = "Stagione \\d+ Completa";
	private static final String PREAIR_IDENTIFIER = " PREAIR";

	public ItasaRelease(String title, String pubDate, String url) {
		infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
		// The provider is still null here, so the date is parsed with the feed pattern.
		Release.ReleaseDetail relInfo= new ReleaseDetail(pubDate, url);
		provider=SubtitlesProvider.getInstance(SubtitlesProvider.ITASA);
		Pattern p= Pattern.compile(SEASON_REGEX);
		Matcher matcher= p.matcher(title);
		isSeason=matcher.find();
		if (isSeason)
		{
			setInfoSeason(relInfo,title,matcher.start(), matcher.end());
		}
		else
		{
			setInfoEpisode(relInfo, title);
		}
	}

	/**
	 * Counts every whitespace character, not only plain spaces.
	 */
	private int getSpacesNumber(String string) {
		Pattern p= Pattern.compile("\\s");
		Matcher m= p.matcher(string);
		int count=0;
		while(m.find()){
			count++;
		}
		return count;
	}

	@Override
	public void setInfoEpisode(ReleaseDetail relInfo, String relTitle) {
		Pattern p= Pattern.compile(EUR_EPISODE_REGEX);
		Matcher m;
		//remove "preair"
		if(relTitle.contains(PREAIR_IDENTIFIER)){
			relTitle= relTitle.replace(PREAIR_IDENTIFIER, "");	
		}
		// With two or more spaces and no episode id ending the title, the last word is taken as the
		// format and cut off first, because EUR_EPISODE_REGEX must end the text. "Lost 3x05 720p"
		// matches "3x05" within "Lost 3x05", and "720p" goes to setReleaseFormat.
		if(getSpacesNumber(relTitle)>1 && !p.matcher(relTitle).find()) //more than two words
		{
			int lastSpaceIndex= relTitle.lastIndexOf(WHITE_SPACE);
			m=p.matcher(lastSpaceIndex >0 ? relTitle.substring(0, lastSpaceIndex):relTitle);
		}
		else
		{
			m=p.matcher(relTitle);
		}
		if(m.find()){
			//EPISODE NUMBER FOUND
			seriesTitle=relTitle.substring(0,m.start()-1);
			episodeId = m.group();
			// m.end() indexes the cut prefix, which equals relTitle up to that point; the +1 skips
			// the space before the format.
			int endFormatIndex= m.end();
			if(endFormatIndex<relTitle.length())
			{
				setReleaseFormat(relTitle.substring(endFormatIndex+1), relInfo);
			}
			else
			{
				setReleaseFormat("", relInfo);
			}
		}
		else //NO EPISODE NUMBER FOUND
		{
			episodeId=new String();
			String finalWord=relTitle.substring(relTitle.lastIndexOf(WHITE_SPACE)+1);
			// A final word that maps to STANDARD is kept as part of the series title.
			if(VideoFormat.getFormat(finalWord,false)==VideoFormat.STANDARD)
			{
				seriesTitle=relTitle.trim();
			}
			else
			{
				seriesTitle=relTitle.substring(0, relTitle.lastIndexOf(WHITE_SPACE)).trim();
			}
			setReleaseFormat(finalWord, relInfo);
		}

	}


}
