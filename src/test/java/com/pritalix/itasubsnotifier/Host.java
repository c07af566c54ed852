package com.pritalix.itasubsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the device's part that Robolectric only records: fires the alarms that are due, runs the
 * services started meanwhile and delivers what they post to the main looper.
 */
public class Host {

	public static void run() throws PendingIntent.CanceledException {
		Application application = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
				alarm.operation.send();
		Intent service;
		while ((service = shadowOf(application).getNextStartedService()) != null) {
			Robolectric.buildIntentService(RetrieveReleasesService.class, service).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
