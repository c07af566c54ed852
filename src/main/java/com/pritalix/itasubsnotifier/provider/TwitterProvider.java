/*
 * Supplies two tweet-based providers, SUBSCLOUD and HASHSUBS, each cached on its first request and
 * built from a profile url. getTweetAsJsonUrl turns that profile url into a request on the
 * TWEETS2JSON_WS service by appending the account name. DATE_PATTERN gives the layout of the
 * timestamps read from this source.
 */
package com.pritalix.itasubsnotifier.provider;

import com.pritalix.itasubsnotifier.R;

import java.util.ArrayList;
import java.util.List;

public class TwitterProvider extends SubtitlesProvider {
	public static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss z yyyy";
	
	private static final String TWEETS2JSON_WS = "http://tweets2json.herokuapp.com/convert?user=";
	
	private static TwitterProvider subsCloudProvider, hashSubsProvider;

	/**
	 * The profile link is stored as the url, and getTweetAsJsonUrl takes the user name from it.
	 */
	TwitterProvider(int id, String name, int logo, String profileUrl, boolean multipleFormat) {
		super(id, name, logo, profileUrl, multipleFormat);
	}
	
	/**
	 * Takes everything after the last slash as the user name, so a profile url ending in /HashSubs
	 * yields TWEETS2JSON_WS followed by HashSubs. A url with no slash is used whole, because
	 * lastIndexOf returns -1 and the substring then starts at 0.
	 */
	public String getTweetAsJsonUrl(){
		String url = getUrl();
		String username = url.substring(url.lastIndexOf("/") + 1);
		return TWEETS2JSON_WS + username;
	}

	TwitterProvider(){}

	@Override
	protected List<SubtitlesProvider> getValues() {
		List<SubtitlesProvider> values = new ArrayList<SubtitlesProvider>();
		values.add(newInstance(SUBSCLOUD));
		values.add(newInstance(HASHSUBS));
		return values;
	}
	
	/**
	 * Any id other than SUBSCLOUD and HASHSUBS returns null, including the feed and JSON ids; both
	 * accounts are created with releaseMultipleFormat true.
	 */
	public static TwitterProvider newInstance(int provider) {
		TwitterProvider result;
		
		switch (provider) {
			case SUBSCLOUD:
				if (subsCloudProvider == null) {
					subsCloudProvider = 
							new TwitterProvider(provider, "SUBSCLOUD", R.drawable.subscloud_logo, "https://twitter.com/SubsCloud", true);
				}
				result = subsCloudProvider;
				break;
			case HASHSUBS:
				if (hashSubsProvider == null) {
					hashSubsProvider = 
							new TwitterProvider(provider, "HASHSUBS", R.drawable.hashsubs_logo, "https://twitter.com/HashSubs", true);
				}
				result = hashSubsProvider;
				break;
			default:
				result = null;
		}
		
		return result;
	}
}
