/*
 * Robolectric tests that drive the Store list of CatalogActivity through a free comic, a download
 * that keeps failing and a paid comic. They check storage flags, the text of each comic's list
 * button, the intents started, toasts and log output. Progress is watched through listeners
 * registered on the application's ComicsLoader. Each test blocks with TestDevice.waitFor until the
 * background work reports its end. Tests that open the store keep it in the store field so the
 * @After method can destroy it.
 */
package com.dorvifen.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.storage.XorComicsReader;
import com.dorvifen.storage.Zip4JComicsReader;
import com.dorvifen.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Free and paid comics: buying and downloading from the Store list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private CatalogActivity store;

    @After
    public void destroyStore() {
        // its billing observer is registered until then
        if (store != null) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(store);
    }

    @Test
    public void freeComicIsBoughtDownloadedEncodedAndRead() throws IOException {
        store = TestDevice.openStore(TestDevice.start());
        ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();
        // the button's text after each progress step, read once the list has shown it
        List<String> texts = new CopyOnWriteArrayList<>();
        // Progress callbacks come from the loader, not from the list, so reading the button is
        // posted to the main looper; the CopyOnWriteArrayList lets the waiting test thread read
        // while those posts add to it.
        Handler main = new Handler(Looper.getMainLooper());
        ComicsApplication.getInstance().getComicsLoader().registerProgressListener(
                (id, progress) -> main.post(() -> texts.add(button(store, 101).getText().toString())));
        assertEquals("Free", button(store, 101).getText().toString());
        // Marking the comic bought happens inside the click, as the next line checks before any
        // waiting; only the download runs in the background.
        button(store, 101).performClick();
        assertTrue(storage.get(101).isBought);
        TestDevice.waitFor(() -> texts.contains("Read"));
        // The first step reported is 0%, so the button switches from Free to a percentage as the
        // download starts.
        assertEquals("0%", texts.get(0));
        // The entry just before the last (which is Read) must still be a percentage such as
        // "100%", so progress text is shown right up to the switch to Read.
        assertTrue(texts.get(texts.size() - 2).matches("\\d+%"));
        assertEquals("Read", button(store, 101).getText().toString());
        assertTrue(storage.get(101).isDownloaded);
        assertNotNull(storage.loadPanels(101));
        // Read, in the list and in the comic's popup, opens the reader on it
        button(store, 101).performClick();
        // The -1 default makes a missing "id" extra fail the check rather than pass by accident.
        assertEquals(101L, shadowOf(store).getNextStartedActivity().getLongExtra("id", -1));
        // The cover image is found from the row, not from the button, so this climbs the parents
        // until reaching the direct child of the ListView.
        View row = button(store, 101);
        while (row.getParent() != store.getListView()) row = (View) row.getParent();
        // Clicking the cover opens the comic's popup dialog, whose buyButton reads Read once the
        // comic is downloaded.
        row.findViewById(R.id.comixCoverImageView).performClick();
        Button read = ShadowDialog.getLatestDialog().findViewById(R.id.buyButton);
        assertEquals("Read", read.getText().toString());
        read.performClick();
        // getNextStartedActivity removes each intent it returns, so this is the one started from
        // the popup, not the earlier one from the list.
        Intent open = shadowOf(store).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101L, open.getLongExtra("id", -1));

        // the stored archive has the server's pages, XOR-encoded
        File stored = ComicsStorage.getComicsFile(store, 101);
        // The relative path is resolved against the test run's working directory.
        File[] pages = new File("stubs/storeserver/data/pages/101").listFiles();
        // listFiles gives no set order, so sorting by path makes pages[0] the file the test
        // compares with page index 0 of the archive.
        Arrays.sort(pages);
        // The XOR reader wraps the zip reader with the hash code of this literal as key and 1024
        // as its other argument; these must match what was used when the archive was written, or
        // the comparison below fails.
        XorComicsReader reader = new XorComicsReader(new Zip4JComicsReader(stored), "UnbreakAble ;)".hashCode(), 1024);
        assertEquals(pages.length, reader.getPageCount());
        byte[] page = Files.readAllBytes(pages[0].toPath());
        // Decoded through the XOR reader, page 0 equals the server's file byte for byte.
        assertArrayEquals(page, read(reader.openPageStream(0)));
        // Read raw from the zip, the same page differs, which shows it is stored encoded and not
        // as a plain copy.
        assertFalse(Arrays.equals(page, read(new Zip4JComicsReader(stored).openPageStream(0))));
    }

    @Test
    public void failingDownloadIsTriedFourTimesThenReported() {
        // Only the main activity is started; the download is begun straight on the loader, with no
        // screen involved.
        TestDevice.start();
        ComicsLoader loader = ComicsApplication.getInstance().getComicsLoader();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        loader.registerProgressListener((id, p) -> progress.add(p));
        loader.beginDownloadComics(999);
        // UNKNOWN arrives last, after the error, so waiting for it covers every retry.
        TestDevice.waitFor(() -> progress.contains(ComicsLoader.UNKNOWN));
        // Exactly three values reach the listener: a single 0, then one DOWNLOAD_ERROR after all
        // tries rather than one per try, then UNKNOWN; no percentage is reported in between.
        assertEquals(List.of(0, ComicsLoader.DOWNLOAD_ERROR, ComicsLoader.UNKNOWN), progress);
        // One log line per attempt under the ComicsLoader tag, four in all.
        assertEquals(4, ShadowLog.getLogsForTag("ComicsLoader").stream()
                .filter(log -> log.msg.startsWith("download comics try")).count());
        // The toast is awaited on its own because it may be posted after the last progress value.
        TestDevice.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ComicsApplication.getInstance().getString(R.string.comics_download_error),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidComicAsksBillingAndDownloadsOncePurchased() throws IOException {
        store = TestDevice.openStore(TestDevice.start());
        ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();
        assertEquals("$0.99", button(store, 202).getText().toString());

        // no connection: a toast, no confirmation
        ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real connection can be restored once the disconnected case is checked.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Arguments are detailed state, network type, subtype 0, not available, and state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        button(store, 202).performClick();
        assertEquals(store.getString(R.string.alert_title_failure), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Without restoring it, the next click would only show the failure toast again.
        shadowOf(cm).setActiveNetworkInfo(connected);

        // confirmed: billing asked, the stand-in answers unpaid, nothing bought
        button(store, 202).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.buying_confirm_title), shadowOf(confirm).getTitle().toString());
        // The confirmation names the comic by its title.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Deep Harbor #2"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the positive button, so the purchase response is
        // logged before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CatalogActivity").stream()
                .anyMatch(log -> log.msg.contains("On Request Purchase Response | Item ID: 202")));
        assertFalse(storage.get(202).isBought);
        assertEquals("$0.99", button(store, 202).getText().toString());

        // the store reports the purchase: bought and downloaded
        BillingController.notifyPurchaseStateChanged("202", Transaction.PurchaseState.PURCHASED);
        // The bought flag is set within the notification itself, before any waiting.
        assertTrue(storage.get(202).isBought);
        // contentEquals is used because getText returns a CharSequence.
        TestDevice.waitFor(() -> "Read".contentEquals(button(store, 202).getText()));
        assertTrue(storage.get(202).isDownloaded);
        assertTrue(ComicsStorage.getComicsFile(store, 202).isFile());
    }

    /**
     * Each list button is tagged with its comic id; findViewWithTag compares with equals, so the
     * long is boxed to a Long that matches. Returns null when no such button is in the list.
     */
    private static Button button(CatalogActivity store, long comicsId) {
        return store.getListView().findViewWithTag(comicsId);
    }

    /**
     * Copies the stream to the end and closes it even when copying throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtils.writeAll(out, in);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
