/*
 * Opens a GET stream for a url with both timeouts set, and hands back the body only when the
 * server answers 200.
 */
package com.dorvifen.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	private static final String TAG = "NetworkUtils";
	/**
	 * Connect and read timeout in milliseconds.
	 */
	public static final int TIMEOUT = 30 * 1000;

	/**
	 * Any answer but 200 is reported as IOException.
	 */
	public static InputStream openStreamForUrl(String url) throws IOException {
		Log.v(TAG, "open " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// getResponseCode sends the request and waits for the status, so both timeouts must
		// already be set before this call.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// The caller gets no stream to close on failure, so the connection is released here
			// before throwing.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection.getInputStream();
	}
}
