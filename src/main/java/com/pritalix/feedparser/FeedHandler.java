package com.pritalix.feedparser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that makes one FeedReader per "item" element and keeps text only from child tags
 * listed in tagToRead.
 */
class FeedHandler extends DefaultHandler {

	private String[] tagToRead;
	private ArrayList<FeedReader> parsedElements;
	private FeedReader parsedElementMap;
	private StringBuilder readElement;
	private boolean isReadingItem;
	private String tagCurrentlyRead;
	private final String ITEM_TAG = "item";

	protected FeedHandler(final String[] tagToRead) {
		parsedElements = new ArrayList<FeedReader>();
		this.tagToRead = tagToRead;
		readElement = new StringBuilder();
	}

	public ArrayList<FeedReader> getParsedElements() {
		return parsedElements;
	}

	/**
	 * Matching is case-insensitive, so "Title" and "title" both count; gives the name as listed, or
	 * null.
	 */
	private String listedTag(final String tag) {
		String found = null;
		for (int i = 0; i < tagToRead.length; i++) {
			if (tag.equalsIgnoreCase(tagToRead[i])) {
				found = tagToRead[i];
				break;
			}
		}
		return found;
	}

	/**
	 * Text may arrive in several calls for one element; chunks are appended, and whitespace-only
	 * chunks are dropped.
	 */
	public void characters(final char[] charArray, final int start, final int length) throws SAXException {
		if (isReadingItem && tagCurrentlyRead != null && length > 0) {
			String element = new String(charArray, start, length);
			if (element.trim().length() > 0) {
				readElement.append(element);
			}
		}
	}

	public void endElement(final String uri, final String localName, final String tag) throws SAXException {
		if (isReadingItem && tagCurrentlyRead != null) {
			// Values are keyed by the name as the caller listed it, and the buffer and the element
			// read are reset after each stored element.
			parsedElementMap.put(tagCurrentlyRead, readElement.toString());
			readElement = new StringBuilder();
			tagCurrentlyRead = null;
		}
		// Elements after an item, such as the channel's own, belong to no item.
		if (tag.equalsIgnoreCase(ITEM_TAG))
			isReadingItem = false;
	}

	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		// The item is added to the list as soon as it opens, so items keep document order even if
		// they have no tags to read.
		if (qName.equalsIgnoreCase(ITEM_TAG)) {
			isReadingItem = true;
			parsedElementMap = new FeedReader();
			parsedElements.add(parsedElementMap);
		} else if (isReadingItem) {
			tagCurrentlyRead = listedTag(qName);
		}
	}
}
