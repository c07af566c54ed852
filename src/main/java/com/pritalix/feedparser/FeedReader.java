/*
 * Holds one feed item's text, keyed by element name as the caller listed it; getElement returns
 * null for any name not stored.
 */
package com.pritalix.feedparser;

import java.util.Hashtable;

public class FeedReader {

	private Hashtable<String, String> itemMap;

	public FeedReader() {
		itemMap = new Hashtable<String, String>();
	}

	void put(final String key, final String value) {
		itemMap.put(key, value);
	}

	public String getElement(final String tag) {
		return itemMap.containsKey(tag) ? itemMap.get(tag) : null;
	}
}
