package com.pritalix.itasubsnotifier.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;

/**
 * Hosts SettingsFragment. The menus finish the main activity when they open this screen, so
 * leaving it opens the main activity again.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ItasubsnotifierActivity.class));
		super.onBackPressed();
	}
}
