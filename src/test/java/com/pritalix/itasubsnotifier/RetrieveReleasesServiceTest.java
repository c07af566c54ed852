/*
 * Checks the fetch round for every provider. Each site's RSS or JSON answer is served, the alarm
 * round runs, and the results are read both from the application's release lists and from the tab
 * fragments. It also checks the error row a tab shows when its provider fails, and that outside
 * the configured days a round fetches only while the app is open.
 */
package com.pritalix.itasubsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.provider.TwitterProvider;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RetrieveReleasesServiceTest extends AppTest {

	static final String DATE = "Tue, 15 Dec 2026 21:00:00 GMT";
	static final String TWEET_DATE = "Tue Dec 15 10:00:00 +0000 2026";

	static String url(int provider) {
		SubtitlesProvider subtitlesProvider = SubtitlesProvider.getInstance(provider);
		// Twitter providers are fetched from their tweets' JSON URL rather than the provider URL,
		// so that is the address to serve.
		return subtitlesProvider instanceof TwitterProvider ? ((TwitterProvider) subtitlesProvider).getTweetAsJsonUrl() : subtitlesProvider.getUrl();
	}

	/**
	 * An RSS item whose video format appears only in the content:encoded CDATA, for the sites that
	 * put it in the item body.
	 */
	static String described(String title, String description) {
		return "<rss><channel><item><title>" + title + "</title><pubDate>" + DATE + "</pubDate><link>http://a/1</link>"
				+ "<content:encoded><![CDATA[" + description + "]]></content:encoded></item></channel></rss>";
	}

	/**
	 * One release or more for each of the ten providers, in each site's own format.
	 */
	void allSites() throws Exception {
		// ITASA lists Westworld 2x05 twice, once as 720p and once as standard. The two items must
		// merge into one release that holds both links.
		sites(url(SubtitlesProvider.ITASA), rss("Westworld 2x05 720p", DATE, "http://itasa/720p", "Westworld 2x05", DATE, "http://itasa/sd"),
				url(SubtitlesProvider.SUBSFACTORY), described("Doctor Who 10×04", "<a href=\"x\">720p</a>"),
				url(SubtitlesProvider.SUBSPEDIA), "[{\"nome_serie\":\"Legion\",\"num_stagione\":\"1\",\"num_episodio\":\"5\","
						+ "\"data_uscita\":\"2026-12-15 11:00:00\",\"link_sottotitoli\":\"http://subspedia/1\"}]",
				url(SubtitlesProvider.MYITSUBS), rss("Sherlock S04E02", DATE, "http://myitsubs/1"),
				url(SubtitlesProvider.SUBSCLOUD), "[{\"text\":\"Homeland 6x03 | 720p https://t.co/AbCdEfGh12\",\"date\":\"" + TWEET_DATE + "\"}]",
				url(SubtitlesProvider.TV247), rss("Vikings – 5x03 720p", DATE, "http://tv247/1"),
				url(SubtitlesProvider.HASHSUBS), "[{\"text\":\"Riverdale S01E04\\n720p\\nhttps://t.co/QwErTyUiOp\",\"date\":\"" + TWEET_DATE + "\"}]",
				url(SubtitlesProvider.SERIAL_CRUSH), rss("Taboo – 1×04", DATE, "http://serialcrush/1"),
				url(SubtitlesProvider.TRADUTTORI_ANONIMI), rss("Sneaky Pete 1x05", DATE, "http://www.traduttorianomini.it/1"),
				url(SubtitlesProvider.ANGELS_DEMONS), described("Taken – S01E02", "720p"));
	}

	private static ListFragment tab(ItasubsnotifierActivity activity, int position) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
		idle();
		// Selecting the item makes the pager add that tab's fragment, and idling commits it. The
		// tag is the one FragmentPagerAdapter gives the fragment at that position.
		return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	@Test
	public void fetchesEveryProviderIntoItsTabsMergingTheFormatsOfAnEpisode() throws Exception {
		allSites();
		ItasubsnotifierActivity activity = open();
		runDevice();

		for (SubtitlesProvider provider : SubtitlesProvider.values())
			assertEquals(provider.getName(), 1, app().getReleases(provider).size());
		// The Totale tab at position 1 lists the releases of all ten providers, and position 2 is
		// ITASA's tab.
		assertEquals(10, tab(activity, 1).getListAdapter().getCount());
		Release itasa = (Release) tab(activity, 2).getListAdapter().getItem(0);
		assertEquals("Westworld", itasa.getSeriesTitle());
		assertEquals("http://itasa/720p", itasa.getLinkForFormat(VideoFormat.HD_720p));
		assertEquals("http://itasa/sd", itasa.getLinkForFormat(VideoFormat.STANDARD));
		assertEquals("http://www.traduttorianonimi.it/1", app().getReleases(SubtitlesProvider.getInstance(8)).get(0).getLinkForFormat(VideoFormat.STANDARD));
	}

	@Test
	public void aFailedProviderShowsItsErrorInItsTab() throws Exception {
		setProviders("ITASA", "SUBSFACTORY", "SUBSPEDIA", "SUBSCLOUD");
		sites(url(SubtitlesProvider.SUBSFACTORY), "not a feed",
				url(SubtitlesProvider.SUBSPEDIA), "[{\"nome_serie\":\"Legion\"}]",
				url(SubtitlesProvider.SUBSCLOUD), "not json");
		ItasubsnotifierActivity activity = open();
		runDevice();

		// Tabs follow the selection in provider order from position 2. ITASA has no file served,
		// SUBSFACTORY gets text that is not a feed, SUBSPEDIA gets an entry missing its fields,
		// and SUBSCLOUD gets text that is not JSON. Each case maps to the error string asserted.
		assertEquals(app().getString(R.string.retrieval_error_file_not_found), tab(activity, 2).getListAdapter().getItem(0));
		assertEquals(app().getString(R.string.retrieval_error_generic), tab(activity, 3).getListAdapter().getItem(0));
		assertEquals(app().getString(R.string.retrieval_error_generic), tab(activity, 4).getListAdapter().getItem(0));
		assertEquals(app().getString(R.string.retrieval_error_io), tab(activity, 5).getListAdapter().getItem(0));
	}

	@Test
	public void outsideTheWorkingDaysFetchesOnlyWhileTheAppIsOpen() throws Exception {
		allSites();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this is tomorrow's number: 3 gives 4, and 7
		// wraps to 1. Making tomorrow the only working day rules out today.
		String tomorrow = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putStringSet(app().getString(R.string.setting_wakelocks_key), Collections.singleton(tomorrow)).commit();
		// Running the service directly, with no activity open, fetches nothing on a day outside
		// the set.
		Robolectric.buildIntentService(RetrieveReleasesService.class, new Intent()).create().handleIntent();
		idle();
		assertTrue(app().getReleases(SubtitlesProvider.values()).isEmpty());

		// Opening the main screen lets the next round fetch despite the day.
		open();
		runDevice();
		assertEquals(10, app().getReleases(SubtitlesProvider.values()).size());
	}
}
