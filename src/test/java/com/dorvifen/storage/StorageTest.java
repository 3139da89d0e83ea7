/*
 * Robolectric tests that drive the app's storage layer through the objects the application
 * singleton hands out. They cover comic rows with their groups, flags and series, pages written
 * through an XOR mask into a zip and read back, panel rectangles kept per comic, the image cache,
 * and SQL errors surfacing as IOException. Each test builds its own inputs. The private helpers at
 * the end make comic fixtures and turn query results into lists of ids or titles, so that order
 * can be checked with assertEquals.
 */
package com.dorvifen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import com.dorvifen.ComicsApplication;
import com.dorvifen.data.Comics;
import com.dorvifen.data.ComicsPanels;
import com.dorvifen.data.Group;
import com.dorvifen.storage.common.SelectBuilder;
import com.dorvifen.storage.common.SelectionQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage rules the store, downloads and reader rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Any int works as the mask key, as long as writer and reader get the same one.
     * String.hashCode is fixed by its specification, so this value is the same on every run.
     */
    private static final int KEY = "UnbreakAble ;)".hashCode();

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the zip written below
     * never outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken from the application object rather than constructed, so the tests exercise the
     * instance and database the app itself uses.
     */
    private final ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();

    @Test
    public void comicsAreStoredWithTheirGroupsAndListedByGroup() throws IOException {
        Comics first = comic(1, "First", 100, Group.CATALOG, Group.FREE_VIM);
        Comics second = comic(2, "Second", 200, Group.CATALOG, Group.NEW);
        Comics deleted = comic(3, "Gone", 300, Group.CATALOG, Group.NEW);
        deleted.isDeleted = true;
        // Comic 3 is the newest but is flagged deleted before the batch write, so every listing
        // below must leave it out.
        storage.putAll(Arrays.asList(first, second, deleted));

        Comics read = storage.get(1);
        assertEquals("First", read.title);
        assertEquals("1.99", read.price);
        assertEquals(7, read.series);
        assertEquals(Comics.SupportedOrientation.Landscape, read.supportedOrientation);
        assertArrayEquals(first.imageLargeUrls, read.imageLargeUrls);
        // Order is newest dateModified first: comic 2 (200) before comic 1 (100); comic 3 (300)
        // would lead if deleted rows were listed.
        assertEquals(Arrays.asList(2L, 1L), ids(storage.selectComicesByGroup(Group.CATALOG)));
        assertEquals(Arrays.asList(2L), ids(storage.selectComicesByGroup(Group.NEW)));
        // A deleted comic cannot be read by id: get throws IOException rather than returning null.
        assertThrows(IOException.class, () -> storage.get(3));

        // Writing a comic again replaces its groups and keeps its flags.
        storage.setBought(1, true);
        // setBought changed only the stored row, not this object, so the isBought check after the
        // put proves put keeps the stored flag.
        first.groups = new Group[] {Group.NEW};
        storage.put(first);
        assertEquals(Arrays.asList(2L, 1L), ids(storage.selectComicesByGroup(Group.NEW)));
        // Comic 1 dropped out of CATALOG, so a put removes the old group links instead of merging
        // with them.
        assertEquals(Arrays.asList(2L), ids(storage.selectComicesByGroup(Group.CATALOG)));
        assertTrue(storage.get(1).isBought);
        // Both live comics have series 7 and come newest first, as in the group listings.
        assertEquals(Arrays.asList("Second", "First"), titles(storage.selectComicesBySeries(7)));
        // ItemExist is true where no row has the id
        assertFalse(storage.ItemExist(1));
        assertTrue(storage.ItemExist(99));
        // a DISTINCT query with its columns
        Cursor series = ComicsApplication.getInstance().getDbHelper().getReadableDatabase().rawQuery(
                SelectBuilder.distinct(ComicesTable.Columns.SERIES).from(ComicesTable.NAME).toString(), null);
        try {
            // Comic 3 also has series 7, so there is one distinct value whether or not deleted
            // rows count.
            assertEquals(1, series.getCount());
        } finally {
            series.close();
        }
    }

    @Test
    public void xorWrittenComicIsReadBackPageForPage() throws IOException {
        File file = folder.newFile("comic.zip");
        // The seeded Random gives the same 3000 bytes on every run; that spans almost three
        // 1024-byte blocks, while the 5-byte page is shorter than one.
        byte[] big = new byte[3000], small = {1, 2, 3, 4, 5};
        new Random(1).nextBytes(big);
        XorComicsWriter writer = new XorComicsWriter(new Zip4JComicsWriter(file), KEY, 1024);
        writer.writePage("p2.png", new ByteArrayInputStream(big));
        // Written p2 first, then p1, so the read order below cannot simply be the write order.
        writer.writePage("p1.png", new ByteArrayInputStream(small));
        writer.close();

        // Stored: the first 1024 bytes of a page are changed, the rest kept.
        Zip4JComicsReader stored = new Zip4JComicsReader(file);
        // p1.png, written second, is index 0, so index 1 below is the 3000-byte page.
        assertEquals("p1.png", stored.getFileName(0));
        byte[] raw = readAll(stored.openPageStream(1));
        // Reading the zip without the XOR layer shows the mask: bytes 0..1023 differ from the
        // input while 1024..2999 are stored as given.
        assertFalse(Arrays.equals(Arrays.copyOf(big, 1024), Arrays.copyOf(raw, 1024)));
        assertArrayEquals(Arrays.copyOfRange(big, 1024, 3000), Arrays.copyOfRange(raw, 1024, 3000));

        XorComicsReader reader = new XorComicsReader(new Zip4JComicsReader(file), KEY, 1024);
        assertEquals(2, reader.getPageCount());
        // The 5-byte page, shorter than one block, still round-trips.
        assertArrayEquals(small, readAll(reader.openPageStream(0)));
        // Byte reads and block reads decode alike.
        InputStream page = reader.openPageStream(1);
        // read() returns 0..255 as an int; casting back to byte restores negative values, so the
        // three bytes match the signed originals.
        byte[] head = {(byte) page.read(), (byte) page.read(), (byte) page.read()};
        assertArrayEquals(Arrays.copyOf(big, 3), head);
        // The rest, read in bulk from offset 3, crosses the 1024-byte boundary between masked and
        // plain bytes.
        assertArrayEquals(Arrays.copyOfRange(big, 3, 3000), readAll(page));
    }

    @Test
    public void panelsAreKeptAndFoundInTheDatabase() throws IOException {
        // Each line is a file name, then left, top, right, bottom in the order
        // android.graphics.Rect takes them. The two b.png lines become one page with two
        // rectangles.
        ComicsPanels panels = ComicsPanels.fromStream(new ByteArrayInputStream(
                "b.png,0,0,10,20\nb.png,0,20,10,40\na.png,1,2,3,4\n".getBytes()));
        assertFalse(storage.hasLoadedPanels(5));
        // A comic with no saved panels gives null, not an exception.
        assertNull(storage.loadPanels(5));
        storage.savePanels(5, panels);
        assertTrue(storage.hasLoadedPanels(5));
        ComicsPanels read = storage.loadPanels(5);
        assertEquals(2, read.getPageCount());
        // b.png, listed first, becomes page 0 even though a.png sorts before it.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 10, 20), new Rect(0, 20, 10, 40)}, read.getPanels(0));
        assertArrayEquals(new Rect[] {new Rect(1, 2, 3, 4)}, read.getPanels(1));
        // A non-numeric coordinate makes parsing fail with IOException.
        assertThrows(IOException.class,
                () -> ComicsPanels.fromStream(new ByteArrayInputStream("a.png,1,2,x,4".getBytes())));
    }

    @Test
    public void imageCacheGivesBackWhatItStored() throws IOException {
        ImageCache cache = ComicsApplication.getInstance().getImageCache();
        cache.put("http://a/1.png", new byte[] {1, 2});
        cache.put("http://a/2.png", new byte[] {3});
        // A second put for the same URL replaces the bytes stored first.
        cache.put("http://a/1.png", new byte[] {4, 5, 6});
        ImageCache.CacheCursor cursor = cache.selectAll(Arrays.asList("http://a/1.png", "http://a/9.png"));
        try {
            // Count 1: the absent 9.png gives no row, and the repeated put left one row, not two.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToNext());
            assertEquals("http://a/1.png", cursor.getId());
            assertArrayEquals(new byte[] {4, 5, 6}, cursor.getData());
        } finally {
            cursor.close();
        }
    }

    @Test
    public void sqlFailuresAreRaisedAsIOException() {
        SQLiteDatabase db = ComicsApplication.getInstance().getDbHelper().getReadableDatabase();
        // A missing table, and on the next line a missing column, must both surface from execute
        // as IOException.
        assertThrows(IOException.class, () -> new SelectionQuery().from("no_such_table").execute(db));
        assertThrows(IOException.class, () -> new SelectionQuery().from("comices").where("nothing=1").execute(db));
        // More values than the clause has ?s for.
        assertThrows(IOException.class, () -> new SelectionQuery().from("comices").where("_id=?").withValues(1, 2)
                .execute(db));
    }

    /**
     * Fixture with fixed price, series 7 and landscape orientation; only id, title, date and
     * groups vary. The loop writes into URL arrays that Comics must already allocate with four
     * slots, e.g. First0_thumb.png for i = 0.
     */
    private static Comics comic(long id, String title, long modified, Group... groups) {
        Comics c = new Comics();
        c.id = id;
        c.title = title;
        c.price = "1.99";
        c.series = 7;
        c.dateModified = modified;
        c.supportedOrientation = Comics.SupportedOrientation.Landscape;
        c.groups = groups;
        for (int i = 0; i < 4; i++) {
            c.imageThumbUrls[i] = title + i + "_thumb.png";
            c.imageLargeUrls[i] = title + i + "_large.png";
        }
        return c;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream even when reading fails; readAllBytes needs Java 9 or later.
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * Keeps the array's order, so the tests can assert the order the storage returns.
     */
    private static List<Long> ids(Comics[] comics) {
        List<Long> ids = new ArrayList<>();
        for (Comics c : comics) ids.add(c.id);
        return ids;
    }

    private static List<String> titles(Comics[] comics) {
        List<String> titles = new ArrayList<>();
        for (Comics c : comics) titles.add(c.title);
        return titles;
    }
}
