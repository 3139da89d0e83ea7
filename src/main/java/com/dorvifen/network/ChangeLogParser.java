/*
 * Reads a changelog entry from a plist file in the "dorvifen" folder of the external files
 * directory, using Android's SAX element listeners. Each key element stores its text in
 * currentKey, and the string or integer element that follows is routed by that key into the fields
 * of a fresh ChangeLogInfo. getStorageOrThrow runs a full parse on each call and returns the
 * filled object. Keys it does not know are ignored.
 */
package com.dorvifen.network;

import android.app.Activity;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

public class ChangeLogParser extends Parser {
	private ChangeLogInfo changeLogInfo;

	/**
	 * Holds the parsed values. Each field stays null or 0 when the plist lacks its key.
	 */
	public class ChangeLogInfo extends Storage {
		public final int getId() {
			return id;
		}
		

		public final String getVersionNumber() {
			return versionNumber;
		}

		public final String getDate() {
			return date;
		}
		public final String getChangeLog() {
			return changeLog;
		}
		
		int id;
		String versionNumber;
		String date;
		String changeLog;
	}
	
	public ChangeLogParser(Activity _activity) {
		super(_activity);
		changeLogInfo = new ChangeLogInfo();
	}

	@Override
	public ChangeLogInfo getStorageOrThrow() throws IOException, SAXException {
		parse();
		return changeLogInfo;
	}

	// Parses a plist whose dict holds key/value pairs for the changelog entry
	@Override
	protected void parse() throws IOException, SAXException {
		// A new object per parse keeps values from an earlier call from surviving when a key is
		// missing this time.
		changeLogInfo = new ChangeLogInfo();
		RootElement root = new RootElement("plist");
		// Only dict elements directly under plist/array match. With several dicts, each value
		// overwrites the one from the earlier dict, so the last entry wins.
		Element dict = root.getChild("array").getChild("dict");
		Element key = dict.getChild("key");
		key.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentKey = body;
			}
		});
		Element string = dict.getChild("string");
		string.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Relies on a key element coming before each value, because currentKey starts out
				// null.
				if (currentKey.equals("vno")) {
					changeLogInfo.versionNumber = body;
				} else if (currentKey.equals("date")) {
					changeLogInfo.date = body;
				} else if (currentKey.equals("changelog")) {
					changeLogInfo.changeLog = body;
				}
			}
		});
		
		Element integer = dict.getChild("integer");
		integer.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				if (currentKey.equals("id")) {
					// A non-numeric id makes parseInt throw NumberFormatException, which ends the
					// parse.
					changeLogInfo.id = Integer.parseInt(body);
				}
			}
		});
		
		long start = System.currentTimeMillis();
		FileInputStream in = getInputStream();
		try {
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		} finally {
			// The stream is closed even when parsing throws.
			in.close();
		}
		long end = System.currentTimeMillis();
		Log.d(TAG, "Changelog parsing is completed and took " + (end - start) + " ms");
	}

	@Override
	protected FileInputStream getInputStream() throws IOException {
		File mainDir = new File(activity.getExternalFilesDir(null), "/dorvifen/");
		File file = new File(mainDir, "changelogplist.html");
		return new FileInputStream(file);
	}

	private static final String TAG = "ChangeLogParser";
	
	private String currentKey;
}
