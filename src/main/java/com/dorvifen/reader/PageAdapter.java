package com.dorvifen.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;

/**
 * Loads bitmaps of pages.
 */
public interface PageAdapter {

	/**
	 * @return number of logical pages, real number may be higher.
	 */
	public int getPageCount();

	/**
	 * @param pageNumber logical page number, 0 to getPageCount()
	 * @return the real page id
	 */
	public int getPageId(int pageNumber);

	/**
	 * @param pageId the real page id
	 * @return pageNumber logical page number, 0 to getPageCount()
	 */
	public int getPageNumber(int pageId);

	/**
	 * Loads bitmap for specified page.
	 *
	 * @param page logical page number
	 * @return bitmap
	 * @throws java.io.IOException
	 */
	public Bitmap loadPage(int page) throws IOException;

	/**
	 * @param page logical page
	 * @return panels of the specified page
	 */
	public Rect[] getPanels(int page);
}
