/*
 * Shows two original pages side by side as one logical page by wrapping a PortraitPageAdapter, so
 * logical page n covers original pages 2n and 2n+1. The panels of each pair are merged into one
 * array at construction. The right page's rectangles are moved into the combined bitmap's
 * coordinates the first time loadPage builds that pair, and transformed records which pairs are
 * done.
 */
package com.dorvifen.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dorvifen.data.ComicsPanels;
import com.dorvifen.storage.ComicsReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Page loader for landscape view mode.
 * Each logical page consists of 2 original pages put together.
 */
public class LandscapePageAdapter implements PageAdapter {
	private final PortraitPageAdapter portrait;
	private boolean[] transformed;
	private ArrayList<Rect[]> panels = new ArrayList<Rect[]>();

	public LandscapePageAdapter(ComicsReader reader, ComicsPanels panels) {
		portrait = new PortraitPageAdapter(reader, panels);
		transformed = new boolean[reader.getPageCount()];
		fillPanels();
	}

	@Override
	public int getPageCount() {
		// Rounds up so a lone last page still counts: 5 original pages give (5+1)/2 = 3.
		return (portrait.getPageCount() + 1) / 2;
	}

	@Override
	public int getPageId(int pageNumber) {
		return pageNumber * 2;
	}

	@Override
	public int getPageNumber(int pageId) {
		// Integer division maps both pages of a pair to one number, so ids 4 and 5 both give 2.
		return pageId / 2;
	}

	@Override
	public Bitmap loadPage(int index) throws IOException {
		int page1 = getPageId(index);
		int page2 = page1 + 1;

		Bitmap bmp1 = portrait.loadPage(page1);
		Bitmap bmp;
		// With an odd page count the last index has no partner: index 2 of 5 pages loads page 4
		// alone and returns that bitmap unchanged.
		if (page2 < portrait.getPageCount()) {
			Bitmap bmp2 = portrait.loadPage(page2);
			int leftWidth = bmp1.getWidth();
			// The height comes from the left page only, and both sources are recycled after
			// drawing, so only bmp stays usable.
			bmp = Bitmap.createBitmap(leftWidth + bmp2.getWidth(), bmp1.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmp);
			Paint p = new Paint();
			c.drawBitmap(bmp1, 0, 0, p);
			c.drawBitmap(bmp2, bmp1.getWidth(), 0, p);
			bmp1.recycle();
			bmp2.recycle();

			// Until this has run for an index, getPanels returns the right page's rectangles in
			// that page's own coordinates.
			if (!transformed[index]) {
				transformRects(index, leftWidth);
				transformed[index] = true;
			}
		} else {
			bmp = bmp1;
		}
		return bmp;
	}

	@Override
	public Rect[] getPanels(int page) {
		return page >= panels.size() ? PortraitPageAdapter.NO_PANELS : panels.get(page);
	}

	// The right page's panels move right by the width of the left page.
	private void transformRects(int page, int leftWidth) {
		int page1 = page * 2;
		// Entries from start onward belong to the right page: with 3 left panels and a left width
		// of 800, a right rect spanning 10 to 100 becomes a copy spanning 810 to 900.
		int start = portrait.getPanels(page1).length;
		Rect[] rects = getPanels(page);
		for (int i = start; i < rects.length; i++) {
			Rect r = new Rect(rects[i]);
			r.left += leftWidth;
			r.right += leftWidth;
			rects[i] = r;
		}
	}

	private void fillPanels() {
		int pageCount = portrait.getPageCount();
		panels.clear();
		panels.ensureCapacity(pageCount);
		for (int i = 0; i < pageCount; i += 2) {
			Rect[] panels1 = portrait.getPanels(i);
			// Past the last page this returns the empty array, so an odd final page keeps only its
			// own panels.
			Rect[] panels2 = portrait.getPanels(i + 1);
			Rect[] panels12 = new Rect[panels1.length + panels2.length];
			System.arraycopy(panels1, 0, panels12, 0, panels1.length);
			System.arraycopy(panels2, 0, panels12, panels1.length, panels2.length);
			panels.add(panels12);
		}
	}
}
