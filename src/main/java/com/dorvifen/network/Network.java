package com.dorvifen.network;

import com.dorvifen.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class Network {

	/**
	 * Reads the stream to its end as UTF-8, adding and stripping nothing. The stream is not closed.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		return new String(StreamUtils.readAll(is), "UTF-8");
	}
}
