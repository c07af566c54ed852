/*
 * Checks the static lookups of SubtitlesProvider and the source-specific data of its feed, JSON
 * and tweet providers.
 */
package com.pritalix.itasubsnotifier.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubtitlesProviderTest {

	@Test
	public void providersAreLookedUpByIdAndNameAndOrderedById() {
		// values() is indexed by id, so getInstance(id) returns the same object, and the first id
		// past the end, 10, gives null.
		SubtitlesProvider[] providers = SubtitlesProvider.values();
		assertEquals(10, providers.length);
		for (int id = 0; id < providers.length; id++) {
			assertEquals(id, providers[id].getId());
			assertSame(providers[id], SubtitlesProvider.getInstance(id));
		}
		assertNull(SubtitlesProvider.getInstance(10));
		// valueOf finds the provider from the lower-case "angels&demons" but returns null for a
		// name with a trailing space, while hasValue rejects the lower-case "tv24/7".
		assertSame(providers[SubtitlesProvider.ANGELS_DEMONS], SubtitlesProvider.valueOf("angels&demons"));
		assertNull(SubtitlesProvider.valueOf("ITASA "));
		assertTrue(SubtitlesProvider.hasValue("TV24/7"));
		assertFalse(SubtitlesProvider.hasValue("tv24/7"));
		assertEquals(10, SubtitlesProvider.getSetValues().size());
	}

	@Test
	public void eachSourceTypeNamesWhereItsReleasesAre() {
		assertEquals(SubtitlesProvider.SourceType.JSON, SubtitlesProvider.getInstance(SubtitlesProvider.SUBSPEDIA).getSourceType());
		assertEquals(SubtitlesProvider.SourceType.TWEET, SubtitlesProvider.getInstance(SubtitlesProvider.HASHSUBS).getSourceType());
		assertEquals("http://tweets2json.herokuapp.com/convert?user=HashSubs",
				((TwitterProvider) SubtitlesProvider.getInstance(SubtitlesProvider.HASHSUBS)).getTweetAsJsonUrl());
		FeedProvider itasa = (FeedProvider) SubtitlesProvider.getInstance(SubtitlesProvider.ITASA);
		assertEquals(SubtitlesProvider.SourceType.FEED, itasa.getSourceType());
		// getIdElementToRead maps a field index to the feed element read for it. ITASA reads no
		// element for the description, and SUBSFACTORY reads "content:encoded" at index 3.
		assertEquals("link", itasa.getIdElementToRead(FeedProvider.URL_INDEX));
		assertNull(itasa.getIdElementToRead(FeedProvider.DESCRIPTION_INDEX));
		assertEquals("content:encoded", ((FeedProvider) SubtitlesProvider.getInstance(SubtitlesProvider.SUBSFACTORY)).getIdElementToRead(3));
	}
}
