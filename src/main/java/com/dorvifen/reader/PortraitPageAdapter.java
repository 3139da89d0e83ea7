/*
 * Loads each comic page straight from the ComicsReader, using page ids as the logical page
 * numbers, and returns that page's panel rectangles from ComicsPanels or a shared empty array.
 */
package com.dorvifen.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.dorvifen.data.ComicsPanels;
import com.dorvifen.storage.ComicsReader;
import com.dorvifen.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The original page loader.
 */
public class PortraitPageAdapter implements PageAdapter {
	public static final Rect[] NO_PANELS = new Rect[0];

	private final ComicsReader reader;
	private final ComicsPanels panels;

	public PortraitPageAdapter(ComicsReader reader, ComicsPanels panels) {
		this.reader = reader;
		this.panels = panels;
	}

	@Override
	public int getPageCount() {
		return reader.getPageCount();
	}

	@Override
	public int getPageId(int pageNumber) {
		return pageNumber;
	}

	@Override
	public int getPageNumber(int pageId) {
		return pageId;
	}

	@Override
	public Bitmap loadPage(int index) throws IOException {
		Bitmap bmp;
		InputStream is = reader.openPageStream(index);
		try {
			// A stream that BitmapFactory cannot decode gives null and becomes an IOException; the
			// finally block closes the stream whether decoding succeeds or fails.
			bmp = BitmapFactory.decodeStream(is);
			if (bmp == null) {
				// TODO:localize me
				throw new IOException("Illegal bitmap format");
			}
		} finally {
			StreamUtils.closeSilent(is);
		}
		return bmp;
	}

	@Override
	public Rect[] getPanels(int page) {
		// Null panel data or a page beyond its count gives NO_PANELS instead of an error.
		return panels != null && page < panels.getPageCount() ? panels.getPanels(page) : NO_PANELS;
	}
}
