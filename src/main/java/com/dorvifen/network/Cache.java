/*
 * Keeps downloaded images as files under the app's external files directory and decodes them into
 * bitmaps. getBitmapFromNetwork opens the link with timeouts, streams the body into a file named
 * by the part of the link from "/media" on, then decodes that file. getBitmapFromCache and
 * isCached resolve a relative name against the same root. Each of these paths is checked with
 * isWithin, which compares canonical paths, so a name that resolves outside the root is refused.
 */
package com.dorvifen.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvifen.util.StreamUtils;
import com.dorvifen.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Cache {
	
	static Bitmap getBitmapFromCache(Context context, String filenameOfURL) throws FileNotFoundException {
		File root = context.getExternalFilesDir(null);
		File f = new File(root, filenameOfURL);
		boolean inside;
		try {
			inside = isWithin(root, f);
		} catch (IOException e) {
			inside = false;
		}
		// A name that resolves outside the root, or whose canonical path cannot be computed, is
		// reported as missing rather than read.
		if (!inside) {
			throw new FileNotFoundException(filenameOfURL);
		}
		return decode(f);
	}

	// The file is closed after decoding.
	private static Bitmap decode(File f) throws FileNotFoundException {
		FileInputStream inFileStream = new FileInputStream(f);
		try {
			// BitmapFactory returns null for data it cannot decode, so callers may receive null
			// rather than an exception.
			return BitmapFactory.decodeStream(inFileStream);
		} finally {
			StreamUtils.closeSilent(inFileStream);
		}
	}

	static Bitmap getBitmapFromNetwork(Context context, String link) throws IOException {
		// Only spaces are encoded. putThumbToCache turns "%20" back into spaces, so the stored
		// file name matches the plain names that isCached is given.
		String encodedLink = link.replace(" ", "%20");
		URLConnection conn = new URL(encodedLink).openConnection();
		conn.setReadTimeout(NetworkUtils.TIMEOUT);
		conn.setConnectTimeout(NetworkUtils.TIMEOUT);
		conn.connect();
		InputStream is = conn.getInputStream();
		File f;
		try {
			f = putThumbToCache(context, encodedLink, is);
		} finally {
			is.close();
		}
		return decode(f);
	}

	// Stores the downloaded data under the "/media..." part of the link
	private static File putThumbToCache(Context context, String link, InputStream is) throws IOException {
		String decodedLink = link.replace("%20", " ");
		// For example, ".../library/media/feature/featured/a b.png" becomes
		// "/media/feature/featured/a b.png". A link without "/media" makes indexOf return -1, and
		// substring then throws StringIndexOutOfBoundsException.
		String path = decodedLink.substring(decodedLink.indexOf("/media"));
		File root = context.getExternalFilesDir(null);
		File f = new File(root, path);
		if (!isWithin(root, f)) {
			throw new IOException("Invalid cache path: " + path);
		}
		// The path starts with "/", so lastIndexOf finds at least that slash. The parent folders
		// are created before the file is opened for writing.
		File dirs = new File(root, path.substring(0, path.lastIndexOf('/')));
		dirs.mkdirs();
		
		FileOutputStream outFileStream = new FileOutputStream(f);
		boolean written = false;
		try {
			byte buffer[] = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) != -1) {
				outFileStream.write(buffer, 0, count);
			}
			written = true;
		} finally {
			outFileStream.close();
			// A part of the file is not kept, or isCached would take it for the whole image.
			if (!written) {
				f.delete();
			}
		}
		return f;
	}

	private static void createDirectories(File root, String path) {
		File currentPath = root;
		String[] directoryNames = path.split("/");
		for (int i = 0; i < directoryNames.length - 1; i++) {
			String directoryName = directoryNames[i];
			if (StringUtils.isNullOrEmpty(directoryName)) {
				continue;
			}
			currentPath = new File(currentPath, directoryName);
			if (currentPath.isDirectory() == false) {
				currentPath.mkdirs();
			}
		}
		directoryNames[0] = null;
	}
	
	static boolean isCached(Context context, String filenameOfURL) {
		File root = context.getExternalFilesDir(null);
		File f = new File(root, filenameOfURL);
		try {
			if (!isWithin(root, f)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return f.exists();
	}

	private static boolean isWithin(File root, File f) throws IOException {
		// A null root, as returned when external storage is unavailable, falls back to the working
		// directory. The trailing separator stops a sibling such as "files2" from passing as
		// inside "files".
		String base = (root != null ? root : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}
	
	private static final int BUFFER_SIZE = 4096;
}
