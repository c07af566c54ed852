package com.pritalix.itasubsnotifier.favorite;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HttpClient used to download the series list.
 */
public class SeriesHttpClient extends DefaultHttpClient {

	public SeriesHttpClient(Context context) {
		super();
	}
}
