/*
 * Parses a tweet of at least two lines. The first line gives the series title and either an
 * episode or a movie year, the second gives the format, and the last gives the link.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HashSubsRelease extends TwitterRelease {
	
	private static final String MOVIE_YEAR_REGEX="\\(\\d+\\)";
	private final int MIN_LINES=2;

	public HashSubsRelease(JSONObject tweet) throws JSONException {
		super(tweet);
		String tweetMessage= tweet.getString(TEXT_KEY);
		String[] tweetLines= tweetMessage.split("\n");
		// With exactly two lines, the second line is read both as the format and as the line
		// holding the link.
		if(tweetLines.length>=MIN_LINES)
		{
			Pattern episodePattern= Pattern.compile(ENG_EPISODE_REGEX);
			Matcher matcher= episodePattern.matcher(tweetLines[0]);
			if(matcher.find())
			{
				// The match index found in the first line is also valid in the whole message,
				// because that line starts the message. If neither pattern matches, this
				// constructor sets nothing further.
				seriesTitle=tweetMessage.substring(0, matcher.start()).trim();
				episodeId=convertEngEpisodeToEur(matcher);
				setReleaseUrl(tweetLines,tweet);
			}
			else
			{
				//trying to find a movie
				Pattern moviePattern=Pattern.compile(MOVIE_YEAR_REGEX);
				matcher=moviePattern.matcher(tweetLines[0]);
				if(matcher.find()){
					seriesTitle=tweetMessage.substring(0, matcher.start()).trim();
					episodeId="";
					setReleaseUrl(tweetLines, tweet);
				}
			}
		}
	}

	private void setReleaseUrl(String[] tweetLines,JSONObject tweet) throws JSONException {
		String lastLine= tweetLines[tweetLines.length-1];
		VideoFormat format= VideoFormat.getFormat(tweetLines[1],false);
		Pattern urlPattern= Pattern.compile(TWITTER_URL_REGEX);
		Matcher urlMacher= urlPattern.matcher(lastLine);
		provider=SubtitlesProvider.getInstance(SubtitlesProvider.HASHSUBS);
		if(urlMacher.find())
		{
			// A link that is found replaces the whole map with a single entry; without a link the
			// map is left as it was.
			infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
			ReleaseDetail relDetail= new ReleaseDetail(tweet.getString(DATE_KEY), urlMacher.group());
			infoRelForFormat.put(format, relDetail);
		}
	}
	
	
}
