/*
 * Unit tests for the Release subclasses, one per provider. Each release is built from a title,
 * date and link, or from a tweet or JSON object, and assertRelease checks its series title,
 * episode and set of formats. Formats are compared as sets, so their order and any duplicates in
 * getResolutions do not matter. An empty episode marks a release with no episode number. A null
 * episode from AngelsDemonsRelease and isEmptyRelease on tweets mark other title forms.
 */
package com.pritalix.itasubsnotifier.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The title forms each provider's releases are parsed from.
 */
public class ReleaseTest {

	/**
	 * DATE is in feed form and TWEET_DATE is the same instant in tweet form; both are expected to
	 * parse to MILLIS below.
	 */
	private static final String DATE = "Tue, 15 Dec 2026 21:00:00 GMT";
	private static final String TWEET_DATE = "Tue Dec 15 21:00:00 +0000 2026";
	private static final long MILLIS = 1797368400000L;

	private static void assertRelease(Release release, String title, String episode, VideoFormat... formats) {
		assertEquals(title, release.getSeriesTitle());
		assertEquals(episode, release.getEpisode());
		assertEquals(new HashSet<VideoFormat>(Arrays.asList(formats)), new HashSet<VideoFormat>(Arrays.asList(release.getResolutions())));
	}

	private static JSONObject tweet(String text) throws Exception {
		// Only text and date are set, which is enough for both tweet-based releases below.
		return new JSONObject().put("text", text).put("date", TWEET_DATE);
	}

	@Test
	public void itasa() {
		ItasaRelease episode = new ItasaRelease("Lost 3x05 720p", DATE, "http://a");
		// A trailing format tag such as 720p becomes the only format, and with no tag the release
		// is STANDARD. In the third case "PREAIR" after WEB-DL is left out of the episode.
		assertRelease(episode, "Lost", "3x05", VideoFormat.HD_720p);
		assertEquals(MILLIS, episode.getReleaseDateInMillisByFormat(VideoFormat.HD_720p));
		assertEquals(SubtitlesProvider.getInstance(SubtitlesProvider.ITASA), episode.getProvider());
		assertRelease(new ItasaRelease("Lost 3x05", DATE, "http://a"), "Lost", "3x05", VideoFormat.STANDARD);
		assertRelease(new ItasaRelease("The Office 3x05-06 WEB-DL PREAIR", DATE, "http://a"), "The Office", "3x05-06", VideoFormat.WEB_DL);
		// "Stagione N Completa" marks a season release, whose episode is the season number alone.
		ItasaRelease season = new ItasaRelease("Lost Stagione 3 Completa 720p", DATE, "http://a");
		assertTrue(season.isSeasonRelease());
		assertRelease(season, "Lost", "3", VideoFormat.HD_720p);
		// With no episode number the episode is empty, and as "The Arrival" shows, a leading word
		// stays in the title.
		assertRelease(new ItasaRelease("Arrival 1080p", DATE, "http://a"), "Arrival", "", VideoFormat.HD_1080p);
		assertRelease(new ItasaRelease("The Arrival", DATE, "http://a"), "The Arrival", "", VideoFormat.STANDARD);
		assertRelease(new ItasaRelease("The Walking Dead 7x08", DATE, "http://a"), "The Walking Dead", "7x08", VideoFormat.STANDARD);
	}

	@Test
	public void subsfactory() {
		// The anchor texts name the formats. The 1080p anchor, which follows "Episodi precedenti",
		// is not counted, so every case expects STANDARD and HD_720p only.
		String links = "<a href=\"1\">Standard</a> <a href=\"2\">720p</a> <a href=\"3\">Episodi precedenti</a> <a href=\"4\">1080p</a>";
		// The multiplication sign × is read as x.
		assertRelease(new SubsfactoryRelease("Doctor Who 10×04", DATE, "http://a", links), "Doctor Who", "10x04", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("Doctor Who 10x04-10x05", DATE, "http://a", links), "Doctor Who", "10x04-10x05", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("Sherlock 4", DATE, "http://a", links), "Sherlock", "4", VideoFormat.STANDARD, VideoFormat.HD_720p);
		// A trailing four-digit year stays in the title, while a lone trailing number such as 4
		// becomes the episode. The "24 Legacy" cases show that a leading number stays in the
		// title.
		assertRelease(new SubsfactoryRelease("Arrival 2016", DATE, "http://a", links), "Arrival 2016", "", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("24 Legacy 5", DATE, "http://a", links), "24 Legacy", "5", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("24 Legacy", DATE, "http://a", links), "24 Legacy", "", VideoFormat.STANDARD, VideoFormat.HD_720p);
		// The en dash separates the title from "Stagione". "Stagioni 1 e 2" keeps "1 e 2" as the
		// episode, and the hyphens of "9-1-1" stay in the title.
		SubsfactoryRelease season = new SubsfactoryRelease("Broadchurch – Stagione 3", DATE, "http://a", links);
		assertTrue(season.isSeasonRelease());
		assertRelease(season, "Broadchurch", "3", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("Sherlock – Stagioni 1 e 2", DATE, "http://a", links), "Sherlock", "1 e 2", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertRelease(new SubsfactoryRelease("9-1-1 – Stagione 2", DATE, "http://a", links), "9-1-1", "2", VideoFormat.STANDARD, VideoFormat.HD_720p);
	}

	@Test
	public void angelsDemons() {
		// S01E02 becomes 1x02, and the formats named in the description are added to STANDARD. A
		// title with no separator gives a null episode, not an empty one.
		AngelsDemonsRelease english = new AngelsDemonsRelease("Taken – S01E02", DATE, "http://a", "versioni 720p e WEB-DL");
		assertRelease(english, "Taken", "1x02", VideoFormat.STANDARD, VideoFormat.HD_720p, VideoFormat.WEB_DL);
		assertEquals(MILLIS, english.getReleaseDateInMillisByFormat(VideoFormat.WEB_DL));
		assertRelease(new AngelsDemonsRelease("Taken – 5", DATE, "http://a", ""), "Taken", "5", VideoFormat.STANDARD);
		assertNull(new AngelsDemonsRelease("Taken", DATE, "http://a", "").getEpisode());
	}

	@Test
	public void subsCloud() throws Exception {
		// The run-together title is split into words, "720p" adds HD_720p beside STANDARD, and the
		// URL in the text becomes the STANDARD link.
		SubsCloudRelease episode = new SubsCloudRelease(tweet("TheWalkingDead 7×10 | 720p https://t.co/AbCdEfGh12 #SerieNovità #TheWalkingDead"));
		assertRelease(episode, "The Walking Dead", "7x10", VideoFormat.STANDARD, VideoFormat.HD_720p);
		assertEquals(MILLIS, episode.getReleaseDateInMillisByFormat(VideoFormat.HD_720p));
		assertEquals("https://t.co/AbCdEfGh12", episode.getLinkForFormat(VideoFormat.STANDARD));
		// "720/1080p" adds both HD formats. A tweet without the " | " layout gives an empty
		// release.
		assertRelease(new SubsCloudRelease(tweet("Arrival #Arrival #film | 720/1080p https://t.co/AbCdEfGh12")), "Arrival", "",
				VideoFormat.STANDARD, VideoFormat.HD_720p, VideoFormat.HD_1080p);
		assertTrue(new SubsCloudRelease(tweet("Novità in arrivo 7x10 https://t.co/AbCdEfGh12")).isEmptyRelease());
	}

	@Test
	public void hashSubs() throws Exception {
		// Title, format and URL are on separate lines, and "(2016)" is dropped from the title. The
		// same text on one line with no URL gives an empty release.
		assertRelease(new HashSubsRelease(tweet("Riverdale S01E04\n720p\nhttps://t.co/QwErTyUiOp")), "Riverdale", "1x04", VideoFormat.HD_720p);
		assertRelease(new HashSubsRelease(tweet("Arrival (2016)\nWEB-DL\nhttps://t.co/QwErTyUiOp")), "Arrival", "", VideoFormat.WEB_DL);
		assertTrue(new HashSubsRelease(tweet("Riverdale S01E04 720p")).isEmptyRelease());
	}

	@Test
	public void myItSubs() {
		// S04E02 becomes 4x02, a bare trailing number becomes the episode, and a year in brackets
		// is dropped. Every case is STANDARD.
		assertRelease(new MyItSubsRelease("Sherlock S04E02", DATE, "http://a"), "Sherlock", "4x02", VideoFormat.STANDARD);
		assertRelease(new MyItSubsRelease("Sherlock 5", DATE, "http://a"), "Sherlock", "5", VideoFormat.STANDARD);
		assertRelease(new MyItSubsRelease("Arrival (2016)", DATE, "http://a"), "Arrival", "", VideoFormat.STANDARD);
		assertRelease(new MyItSubsRelease("Arrival", DATE, "http://a"), "Arrival", "", VideoFormat.STANDARD);
	}

	@Test
	public void serialCrush() {
		// A third dash-separated part names the format, and without it the release is STANDARD.
		assertRelease(new SerialCrushRelease("Taboo – 1×04 – 720p", DATE, "http://a"), "Taboo", "1x04", VideoFormat.HD_720p);
		assertRelease(new SerialCrushRelease("Taboo – 1×04", DATE, "http://a"), "Taboo", "1x04", VideoFormat.STANDARD);
		assertRelease(new SerialCrushRelease("Taboo", DATE, "http://a"), "Taboo", "", VideoFormat.STANDARD);
	}

	@Test
	public void subspedia() throws Exception {
		// Fields are read by their own keys, and season 2 with episode 5 become "2x05". The date,
		// in its own layout, is only checked to be non-zero.
		SubspediaRelease release = new SubspediaRelease(new JSONObject().put("nome_serie", "The Expanse").put("num_stagione", "2")
				.put("num_episodio", "5").put("data_uscita", "2026-12-15 22:00:00").put("link_sottotitoli", "http://a"));
		assertRelease(release, "The Expanse", "2x05", VideoFormat.STANDARD);
		assertEquals("http://a", release.getLinkForFormat(VideoFormat.STANDARD));
		assertFalse(release.getReleaseDateInMillisByFormat(VideoFormat.STANDARD) == 0);
	}

	@Test
	public void tv247() {
		// A trailing "WEB" after 720p adds no WEB_DL, the en dash is optional, and "Film" gives an
		// empty episode.
		assertRelease(new TV247Release("Vikings – 5x03 720p WEB", DATE, "http://a"), "Vikings", "5x03", VideoFormat.HD_720p);
		assertRelease(new TV247Release("Vikings – 5×03", DATE, "http://a"), "Vikings", "5x03", VideoFormat.STANDARD);
		assertRelease(new TV247Release("Vikings 5x03", DATE, "http://a"), "Vikings", "5x03", VideoFormat.STANDARD);
		assertRelease(new TV247Release("Arrival – Film 720p", DATE, "http://a"), "Arrival", "", VideoFormat.HD_720p);
		TV247Release season = new TV247Release("Vikings – Stagione 5 720p", DATE, "http://a");
		assertTrue(season.isSeasonRelease());
		assertRelease(season, "Vikings", "5", VideoFormat.HD_720p);
	}

	@Test
	public void traduttoriAnonimi() {
		// Capital X is lowered, ranges such as "11-12" and a bare "3-4" are kept as the episode,
		// and a trailing word such as SPECIALE stays in the title.
		assertRelease(new TraduttoriAnonimiRelease("Sneaky Pete 2X11", DATE, "http://a"), "Sneaky Pete", "2x11", VideoFormat.STANDARD);
		assertRelease(new TraduttoriAnonimiRelease("Sneaky Pete 2x11-12", DATE, "http://a"), "Sneaky Pete", "2x11-12", VideoFormat.STANDARD);
		assertRelease(new TraduttoriAnonimiRelease("Sneaky Pete 3-4", DATE, "http://a"), "Sneaky Pete", "3-4", VideoFormat.STANDARD);
		assertRelease(new TraduttoriAnonimiRelease("Sneaky Pete SPECIALE", DATE, "http://a"), "Sneaky Pete SPECIALE", "", VideoFormat.STANDARD);
		assertRelease(new TraduttoriAnonimiRelease("24 Legacy", DATE, "http://a"), "24 Legacy", "", VideoFormat.STANDARD);
	}

	@Test
	public void formatsAreReadFromTheirLabels() {
		// The boolean decides unknown labels: with true "4k" gives null, with false it gives
		// STANDARD. An empty label gives STANDARD.
		assertEquals(VideoFormat.BLURAY, VideoFormat.getFormat("bluray", true));
		assertEquals(VideoFormat.STANDARD, VideoFormat.getFormat("", true));
		assertNull(VideoFormat.getFormat("4k", true));
		assertEquals(VideoFormat.STANDARD, VideoFormat.getFormat("4k", false));
	}
}
