/*
 * Tests the settings screen, the refresh schedule and the boot receiver against the default shared
 * preferences and the shadowed AlarmManager, where interval reads the repeat period of the next
 * scheduled alarm. Committing a preference is expected to act at once: a new provider set starts
 * RetrieveReleasesService, and a new static refresh time reschedules the alarm and removes the
 * older refresh-time key. While that older key holds a value in seconds,
 * restartPeriodicRetrievalService uses it times 1000 as the interval.
 */
package com.pritalix.itasubsnotifier.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.BootReceiver;
import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.RetrieveReleasesService;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsActivityTest extends AppTest {

	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static long interval() {
		return alarms().getNextScheduledAlarm().getIntervalMs();
	}

	@Test
	public void showsEverySettingAndActsOnProviderAndIntervalChanges() {
		// The older seconds key is set before the activity starts, so the later commit of the
		// static key can be shown to remove it.
		settings().edit().putString(app().getString(R.string.setting_preference_refresh_time_key), "600").commit();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		// Each of these key resources must resolve to a preference on the fragment.
		for (int key : new int[] { R.string.sound_notification_preference_key, R.string.setting_preference_key_favorites_sorting,
				R.string.setting_wakelocks_key, R.string.setting_automatic_backup_time_key, R.string.setting_preference_static_refresh_time_key })
			assertNotNull(fragment.findPreference(app().getString(key)));
		assertNotNull(fragment.findPreference("setting_run_boot"));
		MultiSelectListPreference providers = (MultiSelectListPreference) fragment.findPreference(app().getString(R.string.setting_select_providers_key));
		assertEquals(10, providers.getEntries().length);
		// Entry values are provider names indexed by provider id.
		assertEquals("TV24/7", providers.getEntryValues()[SubtitlesProvider.TV247]);

		settings().edit().putStringSet(providers.getKey(), new HashSet<String>(Arrays.asList("ITASA"))).commit();
		// The commit alone starts the service, with no further call.
		assertEquals(RetrieveReleasesService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		settings().edit().putString(app().getString(R.string.setting_preference_static_refresh_time_key), "3600000").commit();
		assertEquals(3600000, interval());
		assertFalse(settings().contains(app().getString(R.string.setting_preference_refresh_time_key)));

		controller.get().onBackPressed();
		assertEquals(ItasubsnotifierActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// A freshly built main activity has two pager pages.
		assertEquals(2, ((android.support.v4.view.ViewPager) Robolectric.buildActivity(ItasubsnotifierActivity.class).setup().get()
				.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void theIntervalComesFromTheOldSecondsOnceMappedToTheNearestOption() {
		// Before any change the alarm repeats every 1800000 ms.
		assertEquals(1800000, interval());
		String staticKey = app().getString(R.string.setting_preference_static_refresh_time_key);

		settings().edit().putString(app().getString(R.string.setting_preference_refresh_time_key), "600").commit();
		app().restartPeriodicRetrievalService();
		// 600 seconds gives 600000 ms, while the static key is written as "300000"; with 3000
		// seconds the static key stays "300000" and the interval is 3000000.
		assertEquals(600000, interval());
		assertEquals("300000", settings().getString(staticKey, null));

		settings().edit().putString(app().getString(R.string.setting_preference_refresh_time_key), "3000").commit();
		app().restartPeriodicRetrievalService();
		assertEquals(3000000, interval());
		assertEquals("300000", settings().getString(staticKey, null));

		settings().edit().remove(app().getString(R.string.setting_preference_refresh_time_key)).commit();
		app().restartPeriodicRetrievalService();
		// Once the older key is removed, the stored static "300000" sets the interval.
		assertEquals(300000, interval());
	}

	@Test
	public void preferredProvidersAreSavedOnFirstUseAndReadInIdOrder() {
		String key = app().getString(R.string.setting_select_providers_key);
		settings().edit().remove(key).commit();
		// With no stored set, every provider is returned and the full set of names is saved.
		assertArrayEquals(SubtitlesProvider.values(), app().getPreferredProviders());
		assertEquals(SubtitlesProvider.getSetValues(), settings().getStringSet(key, null));

		setProviders("HASHSUBS", "ITASA", "subspedia");
		// The result follows id order 0, 2, 6, not the order the names were given in.
		assertArrayEquals(new SubtitlesProvider[] { SubtitlesProvider.getInstance(0), SubtitlesProvider.getInstance(2),
				SubtitlesProvider.getInstance(6) }, app().getPreferredProviders());
	}

	@Test
	public void bootStartsTheRetrievalUnlessRunAtBootIsOff() {
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The alarm from startup is cancelled, so any alarm seen afterwards comes from the
		// receiver.
		alarmManager.cancel(alarms().getNextScheduledAlarm().operation);
		settings().edit().putBoolean("setting_run_boot", false).commit();
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(alarms().getNextScheduledAlarm());

		settings().edit().putBoolean("setting_run_boot", true).commit();
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With run at boot on, the receiver schedules an alarm that is already due.
		assertTrue(alarms().getNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis());
	}
}
