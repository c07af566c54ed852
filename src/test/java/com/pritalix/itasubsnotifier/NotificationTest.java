/*
 * Runs the background fetch round end to end against the ITASA feed and checks what the
 * notification manager holds afterwards. Each round adds one item to a feed kept across rounds,
 * serves that feed, fires the due alarm and runs the service it starts. One unseen release gives a
 * notification that opens its link. Two give an inbox summary that opens the main screen, until
 * dismissing the notification or opening that screen resets the count.
 */
package com.pritalix.itasubsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.ImportRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppTest {

	/**
	 * Grows by one title, date and link triple per round, so each round serves every earlier item
	 * again and only the newest one is new.
	 */
	private final List<String> feed = new ArrayList<String>();

	/**
	 * The ITASA feed gains an item, then the alarm's fetch round runs; returns the notification.
	 */
	private Notification round(String title, String link) throws Exception {
		feed.addAll(Arrays.asList(title, "Tue, 15 Dec 2026 21:00:00 GMT", link));
		sites(SubtitlesProvider.getInstance(SubtitlesProvider.ITASA).getUrl(), rss(feed.toArray(new String[0])));
		runDevice();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static Intent opened(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void newEpisodesOfFavoritesAreStoredAndNotifiedUntilTheHistoryIsCleared() throws Exception {
		setProviders("ITASA");
		// Westworld is stored at 2x04, so the 2x05 served in the first round is a new episode.
		// Fargo is followed in 720p and Lost in the standard format.
		favorites().addSeries(new ImportRelease("westworld", "2x04", SubtitlesProvider.getInstance(0), new Date(0), "http://old", false,
				VideoFormat.HD_720p), VideoFormat.HD_720p);
		favorites().addSeries(new EmptyRelease("Fargo"), VideoFormat.HD_720p);
		favorites().addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);

		Notification single = round("Westworld 2x05 720p", "http://itasa/ww");
		assertEquals(Uri.parse("http://itasa/ww"), opened(single).getData());
		assertTrue(single.tickerText.toString().startsWith("Westworld 2x05 720p rilasciato da ITASA"));
		assertEquals(1, favorites().getSavedEpisodeInfo("westworld", "2x05").getCount());
		assertEquals(Notification.DEFAULT_SOUND, single.defaults);

		// Westworld 2x05 has not been cleared, so Fargo makes two unseen releases and the summary
		// opens the main activity.
		Notification inbox = round("Fargo 3x01 720p", "http://itasa/fargo");
		assertEquals("2 nuovi sottotitoli rilasciati", inbox.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ItasubsnotifierActivity.class.getName(), opened(inbox).getComponent().getClassName());

		// Firing the delete intent, as dismissing the notification would, resets the count, so the
		// next single release opens its own link.
		inbox.deleteIntent.send();
		idle();
		assertEquals(Uri.parse("http://itasa/lost"), opened(round("Lost 1x01", "http://itasa/lost")).getData());

		assertEquals(ItasubsnotifierActivity.class.getName(), opened(round("Fargo 3x02 720p", "http://itasa/fargo2")).getComponent().getClassName());
		// Opening the main activity with the summary's intent also resets the count.
		Robolectric.buildActivity(ItasubsnotifierActivity.class, opened(inbox)).setup();
		assertEquals(Uri.parse("http://itasa/lost2"), opened(round("Lost 1x02", "http://itasa/lost2")).getData());
	}

	@Test
	public void aRoundWithAFailedProviderStillNotifies() throws Exception {
		// No file is served for SUBSFACTORY, so its fetch fails, yet ITASA's item is still
		// notified.
		setProviders("ITASA", "SUBSFACTORY");
		favorites().addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);
		assertEquals(Uri.parse("http://itasa/lost"), opened(round("Lost 1x01", "http://itasa/lost")).getData());
	}

	@Test
	public void withTheSoundOffNotificationsAreSilent() throws Exception {
		setProviders("ITASA");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.sound_notification_preference_key), false).commit();
		favorites().addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);
		assertEquals(0, round("Lost 1x01", "http://itasa/lost").defaults);
	}
}
