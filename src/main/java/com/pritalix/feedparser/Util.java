/*
 * Reports whether the device is online: there must be an active network and it must be connected.
 * A null active network counts as offline.
 */
package com.pritalix.feedparser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

	/**
	 * True when the device has an active network connection.
	 */
	public static boolean isOnline(final Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
