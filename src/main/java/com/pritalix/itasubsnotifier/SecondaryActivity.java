package com.pritalix.itasubsnotifier;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens opened from the main activity.
 */
public class SecondaryActivity extends FragmentActivity {
}
