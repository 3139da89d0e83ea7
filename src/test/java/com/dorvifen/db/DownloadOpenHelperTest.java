/*
 * Checks DownloadOpenHelper's per-comic download status table against real SQLite under
 * Robolectric. setComix writes a status, getComixStatus reads the status for a Comics with only
 * its id set, and getAllComixStatuses returns a map of the rows read. A second helper over the
 * same context sees the first one's writes. The second test shows how a stored status number the
 * enum has no value for is read.
 */
package com.dorvifen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dorvifen.ComicsApplication;
import com.dorvifen.data.Comics;
import com.dorvifen.db.DownloadOpenHelper.ComixStatus;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download statuses kept per comic. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOpenHelperTest {

    @Test
    public void oneStatusPerComicKeptInItsDatabase() {
        DownloadOpenHelper helper = new DownloadOpenHelper(ComicsApplication.getInstance());
        assertEquals(ComixStatus.NOT_DOWNLOAD, helper.getComixStatus(comics(101)));
        assertTrue(helper.getAllComixStatuses().isEmpty());
        // Comic 101 is written twice, and only the later status is kept: the map below holds 2
        // entries, not 3.
        helper.setComix(101, ComixStatus.START_DOWNLOAD);
        helper.setComix(202, ComixStatus.NOT_DOWNLOAD);
        helper.setComix(101, ComixStatus.DOWNLOAD);
        assertEquals(ComixStatus.DOWNLOAD, helper.getComixStatus(comics(101)));
        // A new helper instance reads the same database file, so the statuses must have been
        // stored there and not only in memory.
        Hashtable<Integer, ComixStatus> all = new DownloadOpenHelper(ComicsApplication.getInstance())
                .getAllComixStatuses();
        assertEquals(2, all.size());
        assertEquals(ComixStatus.DOWNLOAD, all.get(101));
        assertEquals(ComixStatus.NOT_DOWNLOAD, all.get(202));
        assertTrue(ComicsApplication.getInstance().getDatabasePath("downloadvimanika.db").exists());
    }

    @Test
    public void unknownStoredStatusReadsAsNotDownloaded() {
        DownloadOpenHelper helper = new DownloadOpenHelper(ComicsApplication.getInstance());
        helper.setComix(101, ComixStatus.START_DOWNLOAD);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Status 7 is inserted raw, bypassing setComix, to place a value in the table that the
        // enum does not map.
        db.execSQL("insert into comix_statuses (comic_id, status) values (?, ?)", new Object[] {150, 7});
        db.close();
        helper.setComix(202, ComixStatus.DOWNLOAD);
        assertEquals(ComixStatus.NOT_DOWNLOAD, helper.getComixStatus(comics(150)));
        assertEquals(ComixStatus.DOWNLOAD, helper.getComixStatus(comics(202)));
        // the rows read before the bad one are kept
        Hashtable<Integer, ComixStatus> all = helper.getAllComixStatuses();
        // Size 1: comic 202, written after the bad row, is missing from the map as well as 150, so
        // reading stops at the bad row.
        assertEquals(1, all.size());
        assertEquals(ComixStatus.START_DOWNLOAD, all.get(101));
    }

    /**
     * Builds a Comics with only its id set, which is all getComixStatus is given to look the
     * status up.
     */
    private static Comics comics(long id) {
        Comics comics = new Comics();
        comics.id = id;
        return comics;
    }
}
