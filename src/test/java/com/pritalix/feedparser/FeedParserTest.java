/*
 * Tests FeedParser on an RSS file written to a temporary folder and read through its file URI. It
 * expects one FeedReader per item, holding only the element names it was asked for.
 */
package com.pritalix.feedparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeedParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void givesOneReaderPerItemWithTheListedElementsMatchedIgnoringCase() throws Exception {
		File feed = folder.newFile();
		Files.write(feed.toPath(), ("<rss><channel><title>Canale</title>"
				+ "<item><Title>Lost 3x05</Title><guid>1</guid><link>http://a/1</link>"
				+ "<content:encoded><![CDATA[<a href=\"x\">720p</a>]]></content:encoded></item>"
				+ "<item><title>Fargo 1x01</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8));

		// Only the three requested names are captured. Title matches title despite its case, and
		// the channel's own title is not turned into an item.
		List<FeedReader> items = new FeedParser(feed.toURI().toString(), new String[] { "title", "link", "content:encoded" }).parse();

		assertEquals(2, items.size());
		assertEquals("Lost 3x05", items.get(0).getElement("title"));
		assertEquals("http://a/1", items.get(0).getElement("link"));
		// The CDATA body comes back as the markup inside it, unparsed. The unrequested guid and
		// the second item's missing link both give null.
		assertEquals("<a href=\"x\">720p</a>", items.get(0).getElement("content:encoded"));
		assertNull(items.get(0).getElement("guid"));
		assertEquals("Fargo 1x01", items.get(1).getElement("title"));
		assertNull(items.get(1).getElement("link"));
	}
}
