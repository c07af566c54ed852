/*
 * Downloads a feed from a URL and turns each "item" element into a FeedReader holding the text of
 * the elements the caller asked for. The constructors only store the URL, the element names and
 * the byte encoding; each call to parse opens a new connection, streams it through a SAX parser
 * into a FeedHandler and returns that handler's list. A malformed URL already fails in the
 * constructor, as MalformedURLException is an IOException.
 */
package com.pritalix.feedparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FeedParser {

	private URL feedUrl;
	private String[] elemsToRead;
	private String encoding;
	private static final String DEFAULT_ENCODING = "UTF-8";

	public FeedParser(final String url, final String[] elementsToRead) throws IOException {
		this(url, elementsToRead, DEFAULT_ENCODING);
	}

	/**
	 * The encoding is set on the byte stream's InputSource; the two-argument constructor passes
	 * UTF-8.
	 */
	public FeedParser(final String url, final String[] elementsToRead, final String pageEncoding) throws IOException {
		feedUrl = new URL(url);
		elemsToRead = elementsToRead;
		encoding = pageEncoding;
	}

	public ArrayList<FeedReader> parse() throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities from remote feeds
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		InputSource urlInputSource = getInputSource();
		FeedHandler handler = new FeedHandler(elemsToRead);
		try {
			parser.parse(urlInputSource, handler);
		} finally {
			// Closing in finally releases the connection's stream even when parsing throws, and
			// the exception still reaches the caller.
			urlInputSource.getByteStream().close();
		}
		return handler.getParsedElements();
	}

	private InputSource getInputSource() throws IOException {
		InputStream urlStream = feedUrl.openConnection().getInputStream();
		InputSource is = new InputSource(urlStream);
		is.setEncoding(encoding);

		return is;
	}
}
