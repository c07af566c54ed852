/*
 * Base for releases that also read a description. The constructor only creates the empty format
 * map, and subclasses parse the title and formats through the three-argument setInfoEpisode.
 */
package com.pritalix.itasubsnotifier.release;

import java.util.EnumMap;
import java.util.List;

public abstract class DescriptedRelease<T> extends Release{

	public DescriptedRelease(String title, String pubDate, String link,String relDescription) {
		this.infoRelForFormat= new EnumMap<VideoFormat,ReleaseDetail>(VideoFormat.class);
	}
	@Override
	protected void setInfoEpisode(ReleaseDetail relInfo, String relTitle) {
		//do nothing
	}
	
	protected void setFormatsForEpisode(ReleaseDetail relInfo,List<VideoFormat> formats)
	{
		// Every format listed receives the same ReleaseDetail object.
		for (VideoFormat format : formats) {
			setReleaseFormat(format, relInfo);
		}
	}
	
	protected abstract void setInfoEpisode(ReleaseDetail relInfo, String relevantString,List<T> generic);

}
