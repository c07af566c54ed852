package com.pritalix.itasubsnotifier.release;

/**
 * No formats, episode or provider are set, so equals never matches it and isResolutionInRel
 * returns false.
 */
public class EmptyRelease extends Release {
	
	/**
	 * A release with no content matching the one searched for.
	 * The only information is the title of the series.
	 * @param title Title of series: several object are needed to be different.
	 */
	public EmptyRelease(String title) {
		seriesTitle=title.toLowerCase();
	}

	@Override
	protected void setInfoEpisode(Release.ReleaseDetail relInfo, String relTitle) {
		//do nothing
	}

}
