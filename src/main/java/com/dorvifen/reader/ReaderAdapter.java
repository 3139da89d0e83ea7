/*
 * Flattens a comic's panel data into one list with a Panel entry for each rectangle, ordered by
 * page and then by the page's own order, and decodes page bitmaps from the ComicsReader by index.
 * The constructor builds the list once.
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
import java.util.ArrayList;

/**
 * Lists the panels of all pages as elements.
 */
public class ReaderAdapter {
	
	private ArrayList<Object> elements = new ArrayList<Object>();
	private ComicsPanels panels;
	private ComicsReader reader;

	public ReaderAdapter(ComicsReader reader, ComicsPanels panels) {
		this.panels = panels;
		this.reader = reader;
		// panels must be non-null here, because fillElements reads its page count.
		fillElements(elements);
	}
	
	public int getNumElements() {
		return elements.size();
	}
	
	public Object getElement(int index){
		// Entries are Panel objects, and index runs from 0 to getNumElements() - 1.
		return elements.get(index);
	}

	// portrait code
	public Bitmap loadPage(int index) throws IOException {
		Bitmap bmp;
		InputStream is = reader.openPageStream(index);
		try {
			// Decodes the same way as PortraitPageAdapter: data that cannot be decoded becomes an
			// IOException, and the stream is closed either way.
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
	
	private void fillElements(ArrayList<Object> elements) {
		elements.clear();
		int pageCount = panels.getPageCount();
		for (int i = 0; i < pageCount; i++) {
			Rect[] rects = panels.getPanels(i);
			for(int j = 0; j < rects.length; j++){
				// Pages 0 and 1 with 2 and 1 rectangles give Panel(0, r0), Panel(0, r1) and
				// Panel(1, r0), so getNumElements returns 3.
				elements.add(new Panel(i, rects[j]));
			}
		}
	}
	
	public static class Panel {
		public final int pageNumber;
		public final Rect rect;
		
		public Panel(int pageNumber, Rect rect){
			this.pageNumber = pageNumber;
			this.rect = rect;
		}
	}
	
	public static class Page {
		public final int number;
		public Page(int number){
			this.number = number;
		}
	}
}
