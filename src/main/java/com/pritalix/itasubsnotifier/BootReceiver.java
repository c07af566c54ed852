/*
 * On each broadcast it gets, reads the "setting_run_boot" preference, true when never set, and
 * only then has the application object start its periodic retrieval service.
 */
package com.pritalix.itasubsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean runStartUp = preferences.getBoolean("setting_run_boot", true);

		if (runStartUp) {
			// The cast requires the application class to be ItasubsnotifierApplication.
			ItasubsnotifierApplication isnContext = (ItasubsnotifierApplication) context.getApplicationContext();
			isnContext.startPeriodicRetrievalService();
		}
	}

}
