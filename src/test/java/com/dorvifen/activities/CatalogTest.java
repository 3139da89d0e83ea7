/*
 * Drives the store tab through TestDevice against the store server it starts, then checks what the
 * catalog screen, the image cache and ComicsStorage hold. Each test begins with TestDevice.setUp,
 * which destroys activities a previous test left open and mounts external storage. Most tests then
 * call TestDevice.start and openStore to reach a CatalogActivity whose list is already filled.
 * Results of background work are only read through TestDevice.waitFor, which steps the main looper
 * until its condition holds. The private helpers read ids, titles and texts out of list rows and
 * cards, and check which of the four catalog buttons carries the hover background.
 */
package com.dorvifen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.data.Comics;
import com.dorvifen.data.Group;
import com.dorvifen.dialogs.CatalogFilterDialog;
import com.dorvifen.network.Images;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.util.BackgroundTask;
import com.dorvifen.util.PhotoLoader;
import com.dorvifen.util.TableAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The store: catalog download, browse, catalog filter, what's new. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private ComicsApplication app;
    private ComicsStorage storage;
    private CatalogActivity store;

    @Before
    public void setUp() {
        // Runs before any app object is read, so every test starts with mounted storage, a running
        // server and no activity left open by an earlier test.
        TestDevice.setUp();
        app = ComicsApplication.getInstance();
        storage = app.getComicsStorage();
    }

    /**
     * The download is stopped at two points so the empty view can be seen in each of its states
     * before the list fills.
     */
    @Test
    public void downloadStoresCatalogThenPanelsAndBanners() throws Exception {
        // A downloaded comic without its panels; the executor held so that the download waits.
        storage.setDownloaded(101, true);
        // queued holds the download before it starts; running holds it after its first state
        // change.
        CountDownLatch queued = new CountDownLatch(1), running = new CountDownLatch(1);
        // This task occupies the background executor until queued is released, so the catalog
        // download submitted after it cannot start yet.
        app.getBackgroundExecutor().execute(() -> await(queued));
        MainActivity main = TestDevice.start();
        store = (CatalogActivity) TestDevice.openTab(main, MainActivity.CATALOG_TAB);
        BackgroundTask<List<Long>> download = app.network().downloadComices();
        // The listener blocks on running at the first state change, so the Loading child can be
        // checked before the task goes on.
        download.registerStateListener((task, state) -> await(running));
        ViewAnimator empty = (ViewAnimator) store.getListView().getEmptyView();
        // Before anything is released the list is empty and shows child 0 of the empty view, not
        // the Loading text.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, empty.getDisplayedChild());
        // Rounded down to a whole second so the range check below still holds if the saved date
        // drops its milliseconds; e.g. 1234567 ms gives 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        queued.countDown();
        TestDevice.waitFor(() -> empty.getDisplayedChild() == 1);
        assertTrue(((TextView) empty.getCurrentView()).getText().toString().startsWith("Loading"));
        running.countDown();
        // Child 0 again together with a non-empty list means the download finished and the list
        // was loaded from storage.
        TestDevice.waitFor(() -> empty.getDisplayedChild() == 0 && store.getListView().getCount() > 0);
        assertEquals(Arrays.asList(), download.get()); // nothing is new on a first download
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The full catalog holds five comics; the FREE_VIM group lists them in the order the query
        // returns.
        assertEquals(5, storage.selectAllComices().length);
        assertEquals(Arrays.asList(202L, 201L, 101L), ids(storage.selectComicesByGroup(Group.FREE_VIM)));
        long saved = prefs().getLong("comics_update_date", 0);
        assertTrue(saved >= before && saved <= System.currentTimeMillis());
        // Panels are fetched after the catalog, and only for comic 101, which was marked
        // downloaded before the start; the wait covers that later step.
        TestDevice.waitFor(() -> storage.hasLoadedPanels(101));
        assertEquals(4, storage.loadPanels(101).getPageCount());
        // Banners come down as a task of their own, so the test waits for that task rather than
        // for the catalog.
        TestDevice.waitFor(() -> app.network().downloadBanners().getState() == BackgroundTask.State.DONE);
        assertEquals(2, app.getBannerStorage().getTopBanners().size());
    }

    @Test
    public void listShowsChosenGroupAsCardsAndFollowsChanges() throws Exception {
        // A cover already in the image cache is taken from there: here another picture, 320 wide.
        String cached = Images.getMainThumbUrl("c201_thumb.png");
        // The cached bytes are 320 pixels wide, so a cover drawn at that width can only have come
        // from the cache.
        app.getImageCache().put(cached,
                Files.readAllBytes(new File("stubs/storeserver/data/media/banner_top_101.png").toPath()));
        store = TestDevice.openStore(TestDevice.start());
        ListView list = store.getListView();
        assertEquals(Arrays.asList("Deep Harbor #2", "Deep Harbor #1", "Sky Riders #1"), titles(list));
        // With no group chosen, the list shows the our-picks group and that button is the
        // highlighted one.
        assertHighlighted(store, R.id.ourPicksImageButton);
        // The other covers come from the server (60 wide) and are kept in the image cache.
        TestDevice.waitFor(() -> coverWidth(list, 0) == 60 && coverWidth(list, 1) == 320);
        // The image fetched for comic 202 was written to the cache under its thumb URL, giving
        // exactly one row.
        try (Cursor c = app.getImageCache().selectAll(Arrays.asList(Images.getMainThumbUrl("c202_thumb.png")))) {
            assertEquals(1, c.getCount());
        }
        View card = card(list, 0);
        assertEquals("Deep Harbor #2", text(card, R.id.titleTextView));
        assertEquals("The harbor master keeps a secret.", text(card, R.id.descriptionTextView));
        assertEquals(5f, ((RatingBar) card.findViewById(R.id.ratingBarView)).getRating(), 0f);
        assertEquals("$0.99", text(card, R.id.buyButton));

        // Each group button swaps the list's contents and moves the hover background to itself.
        store.findViewById(R.id.whatsNewImageButton).performClick();
        TestDevice.waitFor(() -> titles(list).equals(Arrays.asList("Deep Harbor #1", "Sky Riders #2")));
        assertHighlighted(store, R.id.whatsNewImageButton);
        store.findViewById(R.id.comingSoonImageButton).performClick();
        TestDevice.waitFor(() -> titles(list).equals(Arrays.asList("Deep Harbor #2", "Sky Riders #3")));
        assertHighlighted(store, R.id.comingSoonImageButton);

        // A comic added to the shown group appears, its long description cut to 200 characters.
        Comics added = storage.get(103);
        // A copy of comic 103 under a new id, dated now and placed only in the NEW group that is
        // on screen.
        added.id = 301;
        added.title = "Sky Riders #4";
        added.dateModified = System.currentTimeMillis();
        // A string of 250 'x' characters, long enough to be cut.
        added.description = new String(new char[250]).replace('\0', 'x');
        added.groups = new Group[] {Group.NEW};
        storage.put(added);
        TestDevice.waitFor(() -> card(list, 0) != null
                && text(card(list, 0), R.id.titleTextView).equals("Sky Riders #4"));
        // The card shows the first 200 characters followed by "...".
        assertEquals(added.description.substring(0, 200) + "...", text(card(list, 0), R.id.descriptionTextView));
    }

    /**
     * NATIVE graphics mode makes bitmap decoding real, so the three cached bytes fail to decode
     * instead of giving a fake bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverThatDoesNotDecodeIsLoadedAsNoImage() throws Exception {
        String bad = Images.getMainThumbUrl("bad_thumb.png");
        app.getImageCache().put(bad, new byte[] {1, 2, 3});
        List<Bitmap> loaded = new ArrayList<>();
        new PhotoLoader(app).loadPhoto(1, bad, new PhotoLoader.CallbackAdapter() {
            @Override
            public void onLoaded(Bitmap bmp) {
                loaded.add(bmp);
            }
        });
        TestDevice.waitFor(() -> !loaded.isEmpty());
        // A cover that does not decode still reaches the callback, with a null bitmap.
        assertNull(loaded.get(0));
    }

    /**
     * On an extra-large landscape screen the list uses a TableAdapter with two comics per row:
     * three comics give two rows, and the second cell of the last row is left invisible.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeLandscapeShowsTwoColumns() {
        store = TestDevice.openStore(TestDevice.start());
        ListView list = store.getListView();
        assertTrue(list.getAdapter() instanceof TableAdapter);
        assertEquals(2, list.getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("Deep Harbor #2", text(row.getChildAt(0), R.id.titleTextView));
        assertEquals("Deep Harbor #1", text(row.getChildAt(1), R.id.titleTextView));
        row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Sky Riders #1", text(row.getChildAt(0), R.id.titleTextView));
        assertEquals(View.INVISIBLE, row.getChildAt(1).getVisibility());
        // the columns split the row's width evenly, whatever their cells hold
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // A row measured at exactly 1000 pixels gives each of the two columns 500.
        assertEquals(500, row.getChildAt(0).getMeasuredWidth());
        assertEquals(500, row.getChildAt(1).getMeasuredWidth());
    }

    @Test
    public void catalogFilterChoiceFiltersListAndNamesIt() {
        store = TestDevice.openStore(TestDevice.start());
        ListView list = store.getListView();
        // the highest price, times 100 just under 435
        app.getDbHelper().getWritableDatabase().execSQL("UPDATE comices SET price=? WHERE _id=?", new Object[] {"4.35", 103});
        store.findViewById(R.id.catalogImageButton).performClick();
        CatalogFilterDialog dialog = (CatalogFilterDialog) ShadowDialog.getLatestDialog();
        // 435 rather than 434 shows the maximum is rounded from the highest price, not truncated.
        assertEquals(435, ((SeekBar) dialog.findViewById(R.id.maxPriceSeekBar)).getMax());
        ListView items = (ListView) dialog.findViewById(R.id.mainListView);
        // The dialog opens on the publishers; the languages button refills the same list.
        assertEquals(Arrays.asList("Harbor Press", "North Studio"), texts(items));
        dialog.findViewById(R.id.buttonLanguages).performClick();
        assertEquals(Arrays.asList("English", "French"), texts(items));
        // Position 1 is French; choosing it closes the dialog at once.
        items.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        // Only comics in French stay in the list, and the filter text names the choice.
        TestDevice.waitFor(() -> titles(list).equals(Arrays.asList("Deep Harbor #1", "Deep Harbor #2")));
        assertEquals("French", text(store.getWindow().getDecorView(), R.id.filterTextView));
        assertHighlighted(store, R.id.catalogImageButton);
    }

    @Test
    public void whatsNewListsComicsCreatedSinceLastUpdateBySeries() throws Exception {
        // A saved last-update date makes this download an update rather than a first download.
        prefs().edit().putLong("comics_update_date", 1735689600000L).commit(); // 2025-01-01
        // Comic 103 is marked bought before the start.
        storage.setBought(103, true);
        store = TestDevice.openStore(TestDevice.start());
        // The server was asked for comics since that date only.
        assertEquals(Arrays.asList(202L, 103L), ids(storage.selectAllComices()));
        // The what's-new dialog appears only after the download, so the test waits for it.
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message lists new comics in two sections, one heading per section and one title per
        // line.
        assertEquals("New issues from the series I follow:\nSky Riders #3\n"
                + "New comics from Skyline Press:\nDeep Harbor #2\n",
                shadowOf(dialog).getMessage().toString());
    }

    /**
     * Used on executor and listener threads; on interruption it keeps the interrupt flag set
     * rather than losing it.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The default shared preferences, where the app keeps comics_update_date.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Exactly one of the four buttons, the given one, has the hover drawable; the others must
     * still have the plain one.
     */
    private static void assertHighlighted(CatalogActivity store, int button) {
        for (int id : new int[] {R.id.catalogImageButton, R.id.ourPicksImageButton, R.id.whatsNewImageButton,
                R.id.comingSoonImageButton}) {
            // Compares the resource id the background was created from, because the drawable
            // objects cannot be compared directly.
            int background = shadowOf(store.findViewById(id).getBackground()).getCreatedFromResId();
            assertEquals(id == button ? R.drawable.catalog_btn_hover : R.drawable.catalog_btn, background);
        }
    }

    private static List<Long> ids(Comics[] comics) {
        List<Long> ids = new ArrayList<>();
        for (Comics c : comics) ids.add(c.id);
        return ids;
    }

    /**
     * Each list item is a Cursor moved to its row; the title column is looked up by name and
     * throws if it is missing.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            titles.add(row.getString(row.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Filter dialog items are compared by their toString text.
        for (int i = 0; i < list.getCount(); i++) texts.add(list.getItemAtPosition(i).toString());
        return texts;
    }

    private static View card(ListView list, int position) {
        // Only visible rows have child views, so a position off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int coverWidth(ListView list, int position) {
        View card = card(list, position);
        // -1 stands for no card yet or no bitmap drawable yet, which keeps waitFor polling.
        Drawable cover = card == null ? null : ((ImageView) card.findViewById(R.id.comixCoverImageView)).getDrawable();
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap().getWidth() : -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
