/*
 * Checks how the main screen starts in Robolectric: the retrieval alarm the application schedules,
 * the tabs built from the selected providers, and the changelog and connection dialogs, found by
 * fragment tag. The first test keeps the default provider selection and a connected network. The
 * second selects one provider, removes the active network and re-creates the activity to see that
 * both dialogs come back.
 */
package com.pritalix.itasubsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class ItasubsnotifierActivityTest extends AppTest {

	private static PagerAdapter tabs(ItasubsnotifierActivity activity) {
		return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	@Test
	public void startsTheRetrievalAlarmAndOpensTheTabsAndTheChangelogOnce() {
		// The alarm exists before any activity opens, so the application schedules it. It is due
		// at once and repeats every 1800000 ms, that is 30 minutes.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis());
		assertEquals(1800000, alarm.getIntervalMs());
		assertEquals(RetrieveReleasesService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		ItasubsnotifierActivity activity = open();
		PagerAdapter tabs = tabs(activity);
		// Twelve tabs: Preferiti, Totale, then one tab per provider in SubtitlesProvider.values()
		// order, ten in all.
		assertEquals(12, tabs.getCount());
		assertEquals("Preferiti", tabs.getPageTitle(0));
		assertEquals("Totale", tabs.getPageTitle(1));
		for (int i = 0; i < 10; i++)
			assertEquals(SubtitlesProvider.values()[i].getName(), tabs.getPageTitle(i + 2));
		assertNotNull(activity.getFragmentManager().findFragmentByTag("Changelog Dialog"));
		assertNull(activity.getFragmentManager().findFragmentByTag("Connection Dialog"));

		// A second opening finds no changelog, so it appears only on the first opening.
		assertNull(open().getFragmentManager().findFragmentByTag("Changelog Dialog"));
	}

	@Test
	public void oneProviderHasNoTotalTabAndOfflineShowsTheDialogAlsoOnceRecreated() {
		setProviders("ITASA");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		ActivityController<ItasubsnotifierActivity> controller = Robolectric.buildActivity(ItasubsnotifierActivity.class).setup();
		PagerAdapter tabs = tabs(controller.get());
		// With a single provider the Totale tab is left out, leaving Preferiti plus the ITASA tab.
		assertEquals(2, tabs.getCount());
		assertEquals("ITASA", tabs.getPageTitle(1));
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag("Connection Dialog"));

		ItasubsnotifierActivity recreated = controller.recreate().get();
		assertNotNull(recreated.getFragmentManager().findFragmentByTag("Connection Dialog"));
		assertNotNull(recreated.getFragmentManager().findFragmentByTag("Changelog Dialog"));
	}
}
