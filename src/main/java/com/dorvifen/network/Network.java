package com.dorvifen.network;

import com.dorvifen.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Network {

	/**
	 * Reads the stream to its end as UTF-8, adding and stripping nothing. The stream is not closed.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		return new String(StreamUtils.readAll(is), "UTF-8");
	}

	/**
	 * The server's answer, read as convertStreamToString does; the stream is closed, also on an
	 * error.
	 */
	public static String readAnswer(InputStream is) throws IOException {
		try {
			return convertStreamToString(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Sends the form (name=value pairs, their values URL-encoded) as the body of a POST, so that
	 * none of it shows in the address, and returns the answer as convertStreamToString reads it.
	 * Both streams are closed.
	 */
	public static String post(String url, String form) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(form.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return readAnswer(connection.getInputStream());
	}
}
