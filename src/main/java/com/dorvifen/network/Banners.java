/*
 * Loads a featured banner bitmap, reading it from the on-device cache when a file for the name
 * already exists and downloading it otherwise. The cache check and the cache read use the same
 * relative path. The network link ends in that same "/media/feature/featured/" part, so Cache
 * stores a download exactly where the next isCached call looks.
 */
package com.dorvifen.network;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Banners {

	public static Bitmap getBanner(Context context, String bannerURL) throws IOException {
		if (isCachedBanner(context, bannerURL)) {
			return getBannerFromCache(context, bannerURL);
		} else {
			return getBannerFromNetwork(context, bannerURL);
		}
	}
	
	private static Bitmap getBannerFromNetwork(Context context, String bannerURL) throws IOException {
		String fullFilename = "http://comics.example/library/media/feature/featured/" + bannerURL;
		return Cache.getBitmapFromNetwork(context, fullFilename);
	}
	
	private static Bitmap getBannerFromCache(Context context, String bannerURL) throws FileNotFoundException {
		String fullFilename = "media/feature/featured/" + bannerURL;
		return Cache.getBitmapFromCache(context, fullFilename);
	}
	
	private static boolean isCachedBanner(Context context, String bannerURL) {
		String fullFilename = "media/feature/featured/" + bannerURL;
		return Cache.isCached(context, fullFilename);
	}
}
