package com.pritalix.itasubsnotifier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.pritalix.itasubsnotifier.favorite.FavoriteOpenHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubsites.StubSites;

/**
 * Base of the tests that run the app in Robolectric, with the host's part that Robolectric only
 * records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The app keeps its database helper, and the support library its broadcast manager with the
	 * receivers registered, in static fields, which outlive each test's application.
	 */
	@After
	public void forgetStaticState() throws Exception {
		for (Field field : new Field[] { FavoriteOpenHelper.class.getDeclaredField("favoriteDB"),
				LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		ItasubsnotifierApplication.isApplicationRunning = false;
	}

	protected static ItasubsnotifierApplication app() {
		return (ItasubsnotifierApplication) RuntimeEnvironment.getApplication();
	}

	protected static FavoriteOpenHelper favorites() {
		return app().getFavoriteDatabase();
	}

	protected static void setProviders(String... names) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putStringSet(app().getString(R.string.setting_select_providers_key), new HashSet<String>(Arrays.asList(names))).commit();
	}

	/**
	 * Writes the stand-in sites' files, given as url and body pairs, and serves them.
	 */
	protected void sites(String... urlsAndBodies) throws Exception {
		File data = folder.newFolder();
		for (int i = 0; i < urlsAndBodies.length; i += 2) {
			File file = StubSites.fileFor(data, urlsAndBodies[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), urlsAndBodies[i + 1].getBytes(UTF_8));
		}
		StubSites.serve(data);
	}

	/**
	 * An RSS 2.0 feed with one item for each title, date and link triple.
	 */
	protected static String rss(String... titlesDatesLinks) {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		for (int i = 0; i < titlesDatesLinks.length; i += 3)
			feed.append("<item><title>" + titlesDatesLinks[i] + "</title><pubDate>" + titlesDatesLinks[i + 1] + "</pubDate><link>"
					+ titlesDatesLinks[i + 2] + "</link></item>");
		return feed.append("</channel></rss>").toString();
	}

	protected static ItasubsnotifierActivity open() {
		return Robolectric.buildActivity(ItasubsnotifierActivity.class).setup().get();
	}

	/**
	 * Fires the alarms that are due, runs the services started meanwhile and delivers what they
	 * post to the main looper.
	 */
	public static void runDevice() throws PendingIntent.CanceledException {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
				alarm.operation.send();
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildIntentService(RetrieveReleasesService.class, service).create().handleIntent();
			idle();
		}
		idle();
	}

	/**
	 * The row at the position, once the list is laid out as a screen would.
	 */
	protected static View row(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position);
	}

	/**
	 * An app that opens links.
	 */
	protected static ResolveInfo browser() {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		browser.activityInfo.applicationInfo = new ApplicationInfo();
		browser.activityInfo.applicationInfo.packageName = "browser";
		return browser;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds: loaders and tasks work on threads of their
	 * own.
	 */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
