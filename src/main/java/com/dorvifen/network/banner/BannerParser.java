/*
 * Downloads a plist feed and sorts its banner entries into the storage's top, left and right lists
 * using Android's SAX element listeners. Top-level key text picks the current section, each dict
 * inside an array starts a fresh BannerInfo, its key and value children fill that entry's fields,
 * and the dict's end adds it to the current section's list. All listeners are wired before the
 * stream is parsed, and storage listeners are notified only after parsing succeeds.
 */
package com.dorvifen.network.banner;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.dorvifen.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the featured banners plist and fills the banner storage.
 */
public class BannerParser {
	private static final String TAG = BannerParser.class.getSimpleName();

	private final BannersStorage bannerStorage;

	/**
	 * Set by the last recognized top-level key and null until one appears; while null, finished
	 * entries are added to no list.
	 */
	private State state;

	private static enum State {
		TOP_FEATURED, LEFT_FEATURED, RIGHT_FEATURED
	}
	
    /**
     * Shared between listeners during one parse: currentKey holds the latest inner key text, and
     * tempFeaturedItemData holds the entry being built.
     */
    protected String currentKey;
    protected BannerInfo tempFeaturedItemData;

	public BannerParser(BannersStorage storage) {
		bannerStorage = storage;
	}

	public void parse() throws IOException, SAXException {
		RootElement root = new RootElement("plist");
		Element dict = root.getChild("dict");
		Element key = dict.getChild("key");
		// Keys other than the three section names leave state unchanged, so the entries that
		// follow go to the previous section.
		key.setEndTextElementListener(new EndTextElementListener() {
			public void end(String text) {
				if (text.equals("TopFeatured")) {
					state = State.TOP_FEATURED;
				} else if (text.equals("LeftFeatured")) {
					state = State.LEFT_FEATURED;
				} else if (text.equals("RightFeatured")) {
					state = State.RIGHT_FEATURED;
				}
			}
		});
		Element dictFeatured = dict.getChild("array").getChild("dict");
		dictFeatured.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				tempFeaturedItemData = new BannerInfo();
			}
		});

		// Appends to the storage lists; nothing in this parse clears them beforehand.
		dictFeatured.setEndElementListener(new EndElementListener() {
			public void end() {
				if (state == State.TOP_FEATURED) {
					bannerStorage.getTopBanners().add(tempFeaturedItemData);
				} else if (state == State.LEFT_FEATURED) {
					bannerStorage.getLeftBanners().add(tempFeaturedItemData);
				} else if (state == State.RIGHT_FEATURED) {
					bannerStorage.getRightBanners().add(tempFeaturedItemData);
				}
			}
		});
		Element keyComix = dictFeatured.getChild("key");
		keyComix.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentKey = body;
			}
		});
		Element integer = dictFeatured.getChild("integer");
		integer.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Only the id and popup_id keys are stored and other integer keys are ignored;
				// non-numeric text throws NumberFormatException out of parse.
				if (currentKey.equals("id")) {
					tempFeaturedItemData.id = Integer.parseInt(body);
					return;
				}else if(currentKey.equals("popup_id")){
					tempFeaturedItemData.popupId = Integer.parseInt(body);
					return;
				}
			}
		});
		Element value = dictFeatured.getChild("string");
		value.setEndTextElementListener(new EndTextElementListener() {
			public void end(String text) {
				if (currentKey.equals("bannerimage")) {
					tempFeaturedItemData.bannerImage = text;
					return;
				}else if(currentKey.equals("title")){
					tempFeaturedItemData.title = text;
					return;
				}
			}
		});
		long start = System.currentTimeMillis();

		// The stream is closed even if parsing throws, and an exception skips both the timing log
		// and notifyUpdated.
		InputStream in = getInputStream();
		try {
			Xml.parse(in, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} finally {
			in.close();
		}
		long offset = System.currentTimeMillis() - start;
		Log.d(TAG, "Banner parsing is completed and took " + offset + " ms");

		bannerStorage.notifyUpdated();
	}

	/**
	 * Overriding this changes the data source without touching the handler setup.
	 */
	protected InputStream getInputStream() throws IOException {
		return NetworkUtils.openStreamForUrl("http://comics-server.example/app/fplistgenerator.html");
	}
}
