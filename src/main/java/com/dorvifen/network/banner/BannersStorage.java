/*
 * Holds three in-memory banner lists that a parser fills, filters them against comic ids stored in
 * the local database, and notifies registered listeners of changes. Filtering reads the set of ids
 * from the comices table once and drops each banner whose popup id is not in that set.
 */
package com.dorvifen.network.banner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.network.Storage;
import com.dorvifen.storage.ComicesTable;
import com.dorvifen.storage.common.SelectionQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BannersStorage extends Storage {
	private static final String TAG = BannersStorage.class.getSimpleName();

	/**
	 * Guarded by this object's lock; listeners must not register or unregister from inside
	 * onChange, because the list is being iterated at that point.
	 */
	private final LinkedList<ChangesListener> changeListeners = new LinkedList<ChangesListener>();
	/** list of banners to display */
	private final ArrayList<BannerInfo> topFeaturedList = new ArrayList<BannerInfo>();
	private final ArrayList<BannerInfo> leftFeaturedList = new ArrayList<BannerInfo>();
	private final ArrayList<BannerInfo> rightFeaturedList = new ArrayList<BannerInfo>();	

	/**
	 * The getters return the live lists, so callers such as the parser change the storage contents
	 * directly.
	 */
	public final ArrayList<BannerInfo> getTopBanners() {
		return topFeaturedList;
	}
	public final ArrayList<BannerInfo> getLeftBanners() {
		return leftFeaturedList;
	}
	public final ArrayList<BannerInfo> getRightBanners() {
		return rightFeaturedList;
	}

	public void removeBannersWithoutComicesDownloaded()
	{
		try {
			Log.v(TAG, "num banners=" + (topFeaturedList.size() + leftFeaturedList.size() + rightFeaturedList.size()));
			Log.v(TAG, "remove banners without comices downloaded");
			
			Set<Long> ids = getAllDownloadedComicsIds();
			removeBannersWithoutComicesDownloaded(topFeaturedList, ids);
			removeBannersWithoutComicesDownloaded(leftFeaturedList, ids);
			removeBannersWithoutComicesDownloaded(rightFeaturedList, ids);
			
			Log.v(TAG, "remove banners succeeded");	
			Log.v(TAG, "num banners=" + (topFeaturedList.size() + leftFeaturedList.size() + rightFeaturedList.size()));
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public synchronized void registerChangeListener(ChangesListener listener) {
		changeListeners.add(listener);
	}

	public synchronized void unregisterChangeListener(ChangesListener listener) {
		changeListeners.remove(listener);
	}

	public synchronized void notifyUpdated() {
		for (ChangesListener l : changeListeners) {
			l.onChange(this);
		}
	}

	private void removeBannersWithoutComicesDownloaded(List<BannerInfo> banners, Set<Long> comicsIds)
	{
		// Iterating from the end keeps the remaining lower indexes valid after remove(i).
		for(int i = banners.size() - 1; i >= 0; --i)
		{
			// Widening to long matters: the set holds Long keys, and a boxed Integer would never
			// equal them, so every banner would be removed.
			Long popupId = (long) banners.get(i).getPopupId(); 
			if(!comicsIds.contains(popupId))
			{
				banners.remove(i);
			}
		}
	}
	
	private Set<Long> getAllDownloadedComicsIds() throws IOException{
		SQLiteDatabase db = ComicsApplication.getInstance().getDbHelper().getReadableDatabase();
		Cursor c = new SelectionQuery().
				select(ComicesTable.Columns._ID).
				from("comices").execute(db);
		try {
			HashSet<Long> ids = new HashSet<Long>();
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			return ids;
		} finally {
			c.close();
		}		
    }	

	public interface ChangesListener {
		void onChange(BannersStorage storage);
	}
}
