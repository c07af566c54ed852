/*
 * Defines the common data of a subtitle source (integer id, display name, logo resource, url and
 * multiple-format flag) and a static registry over all sources. Ids are split among three
 * subclasses, and getInstance and getSourceType route on the id constants. values asks each
 * subclass's getValues for its cached instances, merges them and sorts them by id. getSetValues,
 * hasValue and valueOf all scan that array, so each of their calls rebuilds the list.
 */
package com.pritalix.itasubsnotifier.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SubtitlesProvider implements Comparable<SubtitlesProvider> {
	
	/**
	 * getSourceType derives this kind from the id rather than storing it.
	 */
	public enum SourceType{
		FEED,
		JSON,
		TWEET
	};
	
	//FEED PROVIDERS
	public static final int ITASA = 0;
	/**
	 * Together with ITASA above, the ids are unique across the three groups and cover 0 through 9
	 * without gaps, which keeps the subtraction in compareTo small.
	 */
	public static final int SUBSFACTORY = 1;
	public static final int TV247 = 5;
	public static final int MYITSUBS = 3;
	public static final int SERIAL_CRUSH = 7;
	public static final int TRADUTTORI_ANONIMI = 8;
	public static final int ANGELS_DEMONS = 9;
	
	//JSON PROVIDERS
	public static final int SUBSPEDIA = 2;
	
	//TWITTER PROVIDERS
	public static final int SUBSCLOUD = 4;
	public static final int HASHSUBS = 6;
	
	private int id;
	private String name;
	private int logo;
	private String url;
	private boolean releaseMultipleFormat;

	/**
	 * Dispatches an id to the factory of the subclass that owns it, so repeated calls return the
	 * same cached object; an unknown id returns null.
	 */
	public static SubtitlesProvider getInstance(int provider){
		SubtitlesProvider result;
		switch (provider) {
		case ITASA:
		case SUBSFACTORY:
		case TV247:
		case MYITSUBS:
		case SERIAL_CRUSH:
		case TRADUTTORI_ANONIMI:
		case ANGELS_DEMONS:
			result = FeedProvider.newInstance(provider);
			break;
		case SUBSCLOUD:
		case HASHSUBS:
			result = TwitterProvider.newInstance(provider);
			break;
		case SUBSPEDIA:
			result = JSONProvider.newInstance(provider);
			break;
		default:
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Every id not listed as JSON or tweet counts as FEED, including any unknown id and the no-arg
	 * instances whose id stays 0.
	 */
	public SourceType getSourceType(){
		SourceType type;
		switch (id) {
		case SUBSPEDIA:
			type = SourceType.JSON;
			break;
		case SUBSCLOUD:
		case HASHSUBS:
			type = SourceType.TWEET;
			break;
		default:
			type = SourceType.FEED;
		}
		
		return type;
	}
	
	public SubtitlesProvider(int id, String name, int logo, String url, boolean releaseMultipleFormat){
		this.id = id;
		this.name = name;
		this.logo = logo;
		this.url = url;
		this.releaseMultipleFormat = releaseMultipleFormat;
	}
	
	/**
	 * Leaves name and url null and id 0; values creates such instances only to call getValues.
	 */
	SubtitlesProvider(){}

	public boolean isReleaseMultipleFormat() {
		return releaseMultipleFormat;
	}

	public int getId() {
		return id;
	}

	public int getLogoDrawable() {
		return logo;
	}

	public String getName() {
		return name;
	}
	
	public String getUrl() {
		return url;
	}
	
	/*
	 * FOR PREFERENCES
	 */
	public static Set<String> getSetValues() {
		List<String> providersDefPref = new ArrayList<String>();
		// Collects display names rather than ids; the ten providers have distinct names, so the
		// set keeps all ten.
		for (SubtitlesProvider prov : values()) {
			providersDefPref.add(prov.getName());
		}
		return new HashSet<String>(providersDefPref);
	}
	
    public static SubtitlesProvider [] values() {
    	// Each call makes fresh throwaway subclass instances, but their getValues return the
    	// cached instances, so the array holds the same objects every time.
    	FeedProvider feedProvider = new FeedProvider();
    	TwitterProvider twitterProvider = new TwitterProvider();
    	JSONProvider jsonProvider = new JSONProvider();
    	
    	List<SubtitlesProvider> feedProviders = feedProvider.getValues();
    	List<SubtitlesProvider> twitterProviders = twitterProvider.getValues();
    	List<SubtitlesProvider> jsonProviders = jsonProvider.getValues();
    	
    	List<SubtitlesProvider> providers = new ArrayList<SubtitlesProvider>();
    	providers.addAll(feedProviders);
    	providers.addAll(twitterProviders);
    	providers.addAll(jsonProviders);
    	
    	// Sorting by id interleaves the groups: ITASA 0, SUBSFACTORY 1, SUBSPEDIA 2, MYITSUBS 3,
    	// SUBSCLOUD 4, and so on.
    	Collections.sort(providers);
    	
		return providers.toArray(new SubtitlesProvider[providers.size()]);
    }
	
	public static boolean hasValue(String val) {
		for (SubtitlesProvider value : values()) {
			// Matches the display name exactly and case-sensitively, unlike valueOf, which ignores
			// case; "itasa" fails here but resolves in valueOf.
			if (value.getName().equals(val))
				return true;
		}
		return false;
	}
	
	public static SubtitlesProvider valueOf(String title) {
		for (SubtitlesProvider provider : values()) {
			if (provider.getName().equalsIgnoreCase(title))
				return provider;
		}
		return null;
	}
	
	@Override
	public int compareTo(SubtitlesProvider another) {
		// Ids are small and non-negative, so the subtraction cannot overflow; comparing TV247 (5)
		// with ITASA (0) gives 5, which places TV247 later.
		return (this.id - another.getId());
	}
	
	protected abstract List<SubtitlesProvider> getValues();
	
}
