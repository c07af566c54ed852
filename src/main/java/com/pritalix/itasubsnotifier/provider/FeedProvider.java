/*
 * Builds and caches the feed-backed subtitle providers, one shared instance per feed id. Each
 * instance carries the feed url, a logo and the names of the elements a reader pulls from each
 * feed item. The element names sit in a fixed order (title, pubDate, link, then optionally
 * content:encoded), so the *_INDEX constants pick one by position through getIdElementToRead.
 * SubtitlesProvider.getInstance routes feed ids to newInstance, while SubtitlesProvider.values
 * builds a bare instance only to call getValues.
 */
package com.pritalix.itasubsnotifier.provider;

import com.pritalix.itasubsnotifier.R;

import java.util.ArrayList;
import java.util.List;

public class FeedProvider extends SubtitlesProvider {
	/**
	 * Date pattern for feed pubDate text, with a day name, a month name and a time zone.
	 */
	public static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

	/**
	 * Positions into elementsToRead; DESCRIPTION_INDEX 3 exists only for feeds configured with a
	 * fourth element.
	 */
	public static final int TITLE_INDEX = 0;
	public static final int PUB_DATE_INDEX = 1;
	public static final int URL_INDEX = 2;
	public static final int DESCRIPTION_INDEX = 3;
	
	private String[] elementsToRead;
	private String encoding;
	
	private static FeedProvider itasaProvider, subsfactoryProvider, tv247Provider, serialCrushProvider, traduttoriAnonimiProvider, angelsDemonsProvider,
	myItSubsProvider;

	/**
	 * Returns the cached provider for a feed id and creates it on the first request, so every call
	 * with the same id returns the same object; any id outside the seven feed constants yields
	 * null.
	 */
	static FeedProvider newInstance(int provider) {
		FeedProvider result;
		
		switch (provider) {
			case ITASA:
				if (itasaProvider == null) {
					itasaProvider = 
							new FeedProvider(provider, "ITASA", "http://feeds.feedburner.com/ITASA-Ultimi-Sottotitoli?format=xml", 
							new String[]{"title", "pubDate", "link"}, R.drawable.itasa_logo, true);
				}
				result = itasaProvider;
				break;
			case SUBSFACTORY:
				if(subsfactoryProvider == null){
					// Only SUBSFACTORY and ANGELS_DEMONS read content:encoded, so for the other
					// feeds getIdElementToRead(DESCRIPTION_INDEX) gives null.
					subsfactoryProvider = 
							new FeedProvider(provider, "SUBSFACTORY", "http://www.subsfactory.it/categorie/sottotitoli/feed/",
							new String[]{"title", "pubDate", "link", "content:encoded"}, R.drawable.subsf_logo, true);
				}
				result = subsfactoryProvider;
				break;
			case TV247:
				if(tv247Provider == null){
					tv247Provider = 
							new FeedProvider(provider, "TV24/7", "http://feeds.feedburner.com/tv247download?format=xml", 
							new String[]{"title", "pubDate", "link"}, R.drawable.tv247_logo, true);
				}
				result = tv247Provider;
				break;
			case SERIAL_CRUSH:
				if(serialCrushProvider == null){
					serialCrushProvider = 
							new FeedProvider(provider, "SUBS4YOU", "http://www.serialcrush.com/wordpress/category/sottotitoli/feed/", 
							new String[]{"title", "pubDate", "link"}, R.drawable.subs4you_logo, true);
				}
				result = serialCrushProvider;
				break;
			case TRADUTTORI_ANONIMI:
				if(traduttoriAnonimiProvider == null){
					traduttoriAnonimiProvider = 
							new FeedProvider(provider, "TRADUTTORI ANONIMI", "http://www.traduttorianonimi.it/feed-rss/", 
							new String[]{"title", "pubDate", "link"}, R.drawable.traduttorianonimi_logo, true);
				}
				result = traduttoriAnonimiProvider;
				break;
			case ANGELS_DEMONS:
				if(angelsDemonsProvider == null){
					angelsDemonsProvider = 
							new FeedProvider(provider, "ANGELS&DEMONS", "http://italiansubtitles.altervista.org/feed/", 
							new String[]{"title", "pubDate", "link", "content:encoded"}, R.drawable.angelsdemons_logo, true);
				}
				result = angelsDemonsProvider;
				break;
			case MYITSUBS:
				if(myItSubsProvider == null){
					// MYITSUBS is the only feed created with relMultipleFormat false.
					myItSubsProvider = 
							new FeedProvider(provider, "MYITSUBS", "http://myitsubtitles.weebly.com/1/feed", 
							new String[]{"title", "pubDate", "link"}, R.drawable.myitsubs_logo, false);
				}
				result = myItSubsProvider;
				break;
			default:
				result = null;
		}
		
		return result;
	}
	
	/**
	 * The elements array is kept by reference, and getElementsToRead hands out that same array.
	 */
	private FeedProvider(int id, String pName, String url, String[] elements, String enc, int logoDrawable, boolean relMultipleFormat){
		super(id, pName, logoDrawable, url, relMultipleFormat);
		this.elementsToRead = elements;
		
		encoding = enc;
	} 

	/**
	 * Chains to the full constructor with UTF-8, so every provider built in newInstance reports
	 * that encoding.
	 */
	private FeedProvider(int id, String pName, String url, String elements[], int logoDrawable, boolean relMultipleFormat){
		this(id, pName, url, elements, "UTF-8", logoDrawable, relMultipleFormat);
	}
	
	/**
	 * Leaves all fields at their defaults; SubtitlesProvider.values uses such an instance just to
	 * reach getValues.
	 */
	FeedProvider(){}
	
	public String getIdElementToRead(int index) {
		// An index at or past the array length returns null instead of throwing; for example,
		// index 3 on ITASA's three-element list gives null.
		return (index >= elementsToRead.length)? null : elementsToRead[index];
	}

	public String getEncoding() {
		return encoding;
	}

	public String[] getElementsToRead() {
		return elementsToRead;
	}
	
	@Override
	protected List<SubtitlesProvider> getValues(){
		// This order differs from the ids; SubtitlesProvider.values sorts the merged list by id,
		// so callers never see this order.
		List<SubtitlesProvider> values = new ArrayList<SubtitlesProvider>();
		values.add(newInstance(ITASA));
		values.add(newInstance(SUBSFACTORY));
		values.add(newInstance(MYITSUBS));
		values.add(newInstance(TV247));
		values.add(newInstance(SERIAL_CRUSH));
		values.add(newInstance(TRADUTTORI_ANONIMI));	
		values.add(newInstance(ANGELS_DEMONS));
		return values;
	}
	
}
