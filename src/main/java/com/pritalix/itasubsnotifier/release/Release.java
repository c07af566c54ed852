/*
 * Holds the shared state of a subtitle release: the provider, series title, episode id, season
 * flag and a map from video format to date and link, along with the parsing helpers. Constructors
 * must create infoRelForFormat and assign provider before building any ReleaseDetail, because that
 * inner class reads provider to choose its date pattern. Releases are ordered by their latest
 * date; isSameEpisode ignores formats, while equals does not.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.FeedProvider;
import com.pritalix.itasubsnotifier.provider.JSONProvider;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.provider.TwitterProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Release implements Comparable<Release>{
	
	/**
	 * Anchored at the end, so the episode id must close the text, as in "3x05", "3x05-06" or
	 * "3x05b".
	 */
	public static final String EUR_EPISODE_REGEX = "\\d+x\\d+(-\\d+)?(\\w)?$";
	public static final String SIMPLE_EUR_EPISODE_REGEX = "\\d+x\\d+(-\\d+)?";
	public static final String BASE_NUMBER_REGEX = "\\d+(-\\d+)?";
	public static final String EPISODE_NUMBER_REGEX = "(\\d+(-\\d+)?)\\b";
	/**
	 * Case-insensitive English form such as "S03E05" or "s1e2-3", which convertEngEpisodeToEur
	 * turns into "3x05" or "1x02-3".
	 */
	public static final String ENG_EPISODE_REGEX = "(?i)s\\d+(?i)e\\d+(-\\d+)?(\\w)?";
	protected static final String WHITE_SPACE = " ";

	public static final String TITLE_EPISODE_SEPARATOR = " - ";
	
	public static final String SEASON_LABEL="Stagione ";
	public static final String ITA_DATE_PATTERN="dd MMM HH:mm";
	
	protected SubtitlesProvider provider;
	
	protected String seriesTitle;
	
	protected boolean isSeason; //did we found a season release somewhere?
	
	protected EnumMap<VideoFormat,ReleaseDetail> infoRelForFormat;

	protected String episodeId;
	
	protected abstract void setInfoEpisode(ReleaseDetail relInfo, String relTitle);

	@Override
	public int compareTo(Release anotherSub) {
		Calendar thisDate= getMostRecentReleaseDate();
		Calendar otherDate= anotherSub.getMostRecentReleaseDate();
		return otherDate!=null && thisDate!=null ? thisDate.compareTo(otherDate) : 0 ;
	}

	private Calendar getMostRecentReleaseDate() {
		Calendar mostRecent= null;
		Set<VideoFormat> formatsAvail = infoRelForFormat.keySet();
		for(VideoFormat format: formatsAvail)
		{
			// Dates that failed to parse are null and are skipped; with an empty map the result is
			// null.
			Calendar relDate=infoRelForFormat.get(format).getReleaseDate();
			if(relDate!=null && (mostRecent==null || relDate.after(mostRecent)))
			{
				mostRecent=relDate;
			}
		}
		return mostRecent;
	}
	
	public boolean isSeasonRelease() {
		return isSeason;
	}
	
	public boolean equals(Object release){
		boolean matches=false;
		// An EmptyRelease argument never matches, and no release matches when this one has no
		// format map.
		if(release instanceof Release && !(release instanceof EmptyRelease) && infoRelForFormat!=null){
			Release subRel=(Release) release;
			// The map comparison uses ReleaseDetail.equals, which is false for a detail with a
			// null date or link. A release holding such a detail therefore equals no release,
			// itself included.
			matches=this.episodeId.equals(subRel.episodeId) && this.provider.equals(subRel.provider) &&
			this.infoRelForFormat.equals(subRel.infoRelForFormat) && this.seriesTitle.equals(subRel.seriesTitle)
			&&this.isSeason==subRel.isSeason;
		}
		return matches;
	}

	public long getReleaseDateInMillisByFormat(VideoFormat format) {
		Calendar releaseDate= infoRelForFormat.get(format).getReleaseDate();
		// Yields 0 for an unparsed date. The format must be a key in the map, or the lookup
		// returns null and the call throws.
		return releaseDate!=null ? releaseDate.getTimeInMillis(): 0;
	}

	public void addFormat(VideoFormat format,String pubDate,String url) {
		ReleaseDetail relInfo= new ReleaseDetail(pubDate, url);
		setReleaseFormat(format,relInfo);		
	}

	protected void setReleaseFormat(VideoFormat resolution,ReleaseDetail relInfo) {
		infoRelForFormat.put(resolution, relInfo);
	}

	
	protected void setReleaseFormat(String verboseFormat, ReleaseDetail relInfo) {	
		VideoFormat resolution=VideoFormat.getFormat(verboseFormat,false);
		infoRelForFormat.put(resolution, relInfo);	
	}

	public String getLinkForFormat(VideoFormat format) {
		return infoRelForFormat.get(format).getLink();
	}
	
	/**
	 * An alternative to the equal method, that ignores the formats and the related details.
	 * @param otherRel release to compare with
	 * @return True if the release has same provider,episode,title, isSeason. 
	 */
	public boolean isSameEpisode(Release otherRel) {
		// Providers are compared by reference here, unlike the equals call made in equals.
		return provider== otherRel.provider && episodeId.equals(otherRel.episodeId) && seriesTitle.equals(otherRel.seriesTitle) && isSeason==otherRel.isSeason;
	}
	
	public String getSeriesTitle() {
		return seriesTitle;
	}
	public String getLowCaseSeriesTitle() {
		return seriesTitle.toLowerCase();
	}

	public SubtitlesProvider getProvider() {
		return provider;
	}

	public String getEpisode() {
		return episodeId;
	}

	public boolean isResolutionInRel(VideoFormat resolution) {
		return infoRelForFormat!=null && infoRelForFormat.containsKey(resolution);
	}

	public String getReleaseDateByFormat(VideoFormat format) {
		Calendar releaseDate= infoRelForFormat.get(format).getReleaseDate();
		String formattedDate;
		if(releaseDate!=null)
		{
			// Formats with the pattern dd MMM HH:mm in the default locale, so month names follow
			// that locale; an unparsed date gives null.
			DateFormat itaFormat= new SimpleDateFormat(Release.ITA_DATE_PATTERN);
			formattedDate=itaFormat.format(releaseDate.getTime());
		}
		else
		{
			formattedDate=null;
		}
		return formattedDate;
	}
	
	public void setInfoSeason(ReleaseDetail relInfo,String title,int regStart,int regEnd)
	{
		if(regStart-1 > title.length())
			{
				seriesTitle=title;
				episodeId=new String();
				setReleaseFormat(VideoFormat.STANDARD, relInfo);
			}
			else
			{
				if(regStart>0)
				{
					// regStart-1 drops the space before the season text. In "Lost Stagione 3
					// Completa 720p" the match starts at 5, so the title is "Lost", the episode id
					// is "3" and the format is "720p".
					seriesTitle=title.substring(0, regStart-1);
				}
				else
				{
					seriesTitle=new String();
				}
				String seasonDescr=title.substring(regStart, regEnd);
				Pattern p= Pattern.compile(EPISODE_NUMBER_REGEX);
				Matcher matcher=p.matcher(seasonDescr);
				// The matched span must contain a run of digits, or group throws
				// IllegalStateException.
				matcher.find();
				episodeId= matcher.group();
				setReleaseFormat(title.substring(regEnd).trim(), relInfo);
			}
	}

	public VideoFormat[] getResolutions() {
		Set<VideoFormat> availRes = infoRelForFormat.keySet();
		return availRes.toArray(new VideoFormat[availRes.size()]);
	}
	
	protected static String convertEngEpisodeToEur(Matcher matcher)
	{
		String engEpisodeNumber= matcher.group();
		Pattern decPattern= Pattern.compile(BASE_NUMBER_REGEX);
		Matcher decMatcher= decPattern.matcher(engEpisodeNumber);
		// In "S03E05" the first digit run "03" loses one leading zero, and the second, "05", is
		// kept as it is. "S1E5" is padded to "1x05", and a range such as "E05-06" is kept whole.
		decMatcher.find();
		String season= decMatcher.group();
		if(season.startsWith("0"))
		{
			season=season.substring(1);
		}
		decMatcher.find();
		String podEpisode= decMatcher.group();
		podEpisode= podEpisode.length()==1 ? "0" + podEpisode:podEpisode;
		return season + "x" + podEpisode;
	}
	
	/**
	 * Inner class, so each detail reads the enclosing release's provider when it parses its date
	 * string.
	 */
	class ReleaseDetail
	{
		private Calendar relDate;
		private String url;

		ReleaseDetail(String releaseDate, String link)
		{
			this.relDate=parsePubDate(releaseDate);
			this.url=link;
		}
		
		ReleaseDetail(Date releaseDate, String link)
		{
			this.url=link;
			relDate=Calendar.getInstance();
			relDate.setTime(releaseDate);
		}
		
		private Calendar parsePubDate(String date) {
			String dateFormatPattern;
			// A missing provider or a feed source selects the feed pattern; tweets and other
			// sources use their own patterns.
			if(provider==null || provider.getSourceType()==SubtitlesProvider.SourceType.FEED){
				dateFormatPattern=FeedProvider.DATE_PATTERN;
			}
			else if(provider.getSourceType()==SubtitlesProvider.SourceType.TWEET){
				dateFormatPattern=TwitterProvider.DATE_PATTERN;
			}
			else{
				dateFormatPattern=JSONProvider.DATE_PATTERN;
			}
			
			// The English locale makes English month and day names parse under any default locale.
			// A parse failure leaves the date null instead of throwing.
			SimpleDateFormat feedFormat = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
			Calendar releaseDate;
			try { 
				releaseDate= Calendar.getInstance();
				releaseDate.setTime(feedFormat.parse(date));
			}
			catch(ParseException e)
			{
				releaseDate= null;
			}
			return releaseDate;
		}

		public Calendar getReleaseDate() {
			return relDate;
		}
		
		public String getLink() {
			return url;
		}
		
		public boolean equals(Object otherObject){
			boolean equal=false;
			if(this.relDate!=null && this.url!=null && otherObject instanceof ReleaseDetail)
			{
				ReleaseDetail otherRel= (ReleaseDetail) otherObject;
				equal= this.relDate.equals(otherRel.relDate) && this.url.equals(otherRel.url);
			}
			return equal;
		}
	}
	
}
