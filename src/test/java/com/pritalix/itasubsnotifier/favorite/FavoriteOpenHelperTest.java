/*
 * Tests FavoriteOpenHelper directly through favorites(). Series names are stored lower case and
 * matched ignoring case, each format is its own favorite row, and saved episodes are read back
 * through cursors. savedEpisodes copies column 0 of getSavedEpisodes and closes the cursor.
 * release builds an ItasaRelease whose day number sets both its date and its link, so the link
 * read back shows which release was kept.
 */
package com.pritalix.itasubsnotifier.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.ItasaRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FavoriteOpenHelperTest extends AppTest {

	private static ItasaRelease release(String title, int day) {
		return new ItasaRelease(title, "Sun, " + day + " Dec 2026 21:00:00 GMT", "http://itasa/" + day);
	}

	private static List<String> savedEpisodes(String series) {
		List<String> episodes = new ArrayList<String>();
		Cursor cursor = favorites().getSavedEpisodes(series);
		while (cursor.moveToNext())
			episodes.add(cursor.getString(0));
		cursor.close();
		return episodes;
	}

	@Test
	public void keepsLowerCaseNamesOneRowPerFormatAndTheirEpisodes() {
		FavoriteOpenHelper db = favorites();
		// The ItasaRelease saves its episode, while EmptyRelease adds only the series, so exactly
		// one saved episode results.
		db.addSeries(release("Lost 3x05 720p", 1), VideoFormat.HD_720p);
		db.addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);

		assertEquals(Collections.singletonList("lost"), db.getSeriesTitles());
		assertTrue(db.isSeriesFavorite("LOST"));
		assertTrue(db.isSeriesFavorite("Lost", VideoFormat.STANDARD));
		assertFalse(db.isSeriesFavorite("Lost", VideoFormat.WEB_DL));
		// Episodes are saved with a two-digit season, so "3x05" becomes "03x05", yet
		// getSavedEpisodeInfo is queried with the unpadded "3x05".
		assertEquals(Collections.singletonList("03x05"), savedEpisodes("lost"));
		Cursor info = db.getSavedEpisodeInfo("lost", "3x05");
		assertTrue(info.moveToFirst());
		// The columns come back as format name, link and provider name.
		assertEquals("HD_720p", info.getString(0));
		assertEquals("http://itasa/1", info.getString(1));
		assertEquals("ITASA", info.getString(2));
		assertFalse(info.moveToNext());

		db.removeSeries("lost", VideoFormat.STANDARD);
		assertFalse(db.isSeriesFavorite("lost", VideoFormat.STANDARD));
		assertTrue(db.isSeriesFavorite("lost", VideoFormat.HD_720p));
		db.removeSeries("Lost");
		assertFalse(db.isSeriesFavorite("lost"));
	}

	@Test
	public void aNewFavoriteReleaseFillsThePlaceholderThenAddsNewerEpisodesKeepingFive() {
		FavoriteOpenHelper db = favorites();
		db.addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);
		// A release of another series, or in a format that is not a favorite, is not new.
		assertFalse(db.isNewFavoriteRelease(release("Fargo 1x01", 1), VideoFormat.STANDARD));
		assertFalse(db.isNewFavoriteRelease(release("Lost 1x01 720p", 1), VideoFormat.HD_720p));

		// The first matching release fills the placeholder left by EmptyRelease.
		assertTrue(db.isNewFavoriteRelease(release("Lost 1x01", 1), VideoFormat.STANDARD));
		assertEquals(Collections.singletonList("01x01"), savedEpisodes("lost"));
		// The same episode again is not new, even with a later date.
		assertFalse(db.isNewFavoriteRelease(release("Lost 1x01", 2), VideoFormat.STANDARD));
		for (int day = 2; day <= 5; day++)
			assertTrue(db.isNewFavoriteRelease(release("Lost 1x0" + day, day), VideoFormat.STANDARD));
		// Once five episodes are kept, an already saved episode such as 1x03 is still not new.
		assertFalse(db.isNewFavoriteRelease(release("Lost 1x03", 6), VideoFormat.STANDARD));

		assertTrue(db.isNewFavoriteRelease(release("Lost 10x01", 7), VideoFormat.STANDARD));
		// At most five episodes are kept, with "10x01" first, so "01x01" is dropped.
		assertEquals(java.util.Arrays.asList("10x01", "01x05", "01x04", "01x03", "01x02"), savedEpisodes("lost"));
	}
}
