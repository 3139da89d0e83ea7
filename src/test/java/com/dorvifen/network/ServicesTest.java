/*
 * Robolectric tests that call network and storage helpers directly rather than through a screen.
 * They cover PayPalService.buy and its result delegate, the Facebook integrator, ChangeLogParser
 * reading a plist from the app's external files folder, and
 * NotificationsActivity.getAvailableStorageBytes. The openStore helper opens the catalog tab and
 * waits for the catalog download task, so comics 101 and 102 can be read from ComicsStorage. Other
 * helpers search the shadow log by tag and write a minimal plist around one dict.
 */
package com.dorvifen.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dorvifen.ComicsApplication;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.data.Comics;
import com.dorvifen.network.facebook.ComixFacebookIntegrator;
import com.dorvifen.options.NotificationsActivity;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.util.BackgroundTask;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The calls no screen makes (PayPal, Facebook, changelog, available storage). */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * 1024 × 1024 = 1048576 bytes, computed in int and widened to long.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void payPalBuyInitsAndOpensCheckoutButNothingIsBought() throws Exception {
        Activity store = openStore();
        ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();
        PayPalService.buy(store, 102, storage.get(102).price);
        assertNotNull(PayPal.getInstance());
        // buy leaves its result as an ACTION_VIEW intent for checkout; the absence of a toast
        // shows no error was reported.
        Intent checkout = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(storage.get(102).isBought);
        // No download was begun for the comic, so its progress is still UNKNOWN.
        assertEquals(ComicsLoader.UNKNOWN, ComicsApplication.getInstance().getComicsLoader().getDownloadProgress(102));
    }

    @Test
    public void payPalPaymentSucceededMarksBoughtAndDownloads() throws Exception {
        openStore();
        ComicsStorage storage = ComicsApplication.getInstance().getComicsStorage();
        // the test's own call delivers the payment: the stand-in never does
        Constructor<?> delegate = Class.forName(PayPalService.class.getName() + "$ResultDelegate")
                .getDeclaredConstructor(long.class);
        // The constructor takes the comic id as a long; setAccessible lets the test call it
        // whatever its access.
        delegate.setAccessible(true);
        ((PayPalResultDelegate) delegate.newInstance(102L)).onPaymentSucceeded("KEY", "COMPLETED");
        assertTrue(storage.get(102).isBought);
        // storage.get throws a checked IOException, which the lambda turns into an AssertionError
        // so a storage failure ends the test instead of being waited on.
        TestDevice.waitFor(() -> {
            try {
                return storage.get(102).isDownloaded;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(ComicsStorage.getComicsFile(ComicsApplication.getInstance(), 102).length() > 0);
    }

    @Test
    public void facebookLoginAndPublishEndCanceled() throws Exception {
        Activity store = openStore();
        Comics comics = ComicsApplication.getInstance().getComicsStorage().get(101);
        ComixFacebookIntegrator facebook = new ComixFacebookIntegrator(store);
        // The login ends in the integrator's onCancel, seen only through its log line.
        facebook.loginToFacebook();
        assertTrue(logged("ComixFacebookIntegrator", "onCancel()"));
        facebook.publishStream(comics);
        // The logged JSON joins the comic's thumbImage onto the media path for src and uses the
        // comic's url for href.
        assertTrue(logged("Facebook", "\"src\": \"http://comics-server.example/app/media/book/thumb/"
                + comics.thumbImage + "\",  \"href\": \"" + comics.url + "\"}]}"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLogParsedFromTheAppFolder() throws Exception {
        Activity main = TestDevice.start();
        // The file the parser is expected to read, under the app's external files folder.
        File file = new File(main.getExternalFilesDir(null), "dorvifen/changelogplist.html");
        ChangeLogParser parser = new ChangeLogParser(main);
        try {
            // Before the file exists, parsing throws FileNotFoundException rather than returning
            // empty info.
            parser.getStorageOrThrow();
            fail("no changelog yet");
        } catch (FileNotFoundException expected) {
        }
        // Each key is followed by its value element: id as an integer, the rest as strings. The
        // unknown key "other" is skipped, and the &amp; entity is decoded to &.
        write(file, "<key>id</key><integer>7</integer><key>vno</key><string>1.5</string>"
                + "<key>date</key><string>12-01-2026</string><key>other</key><string>x</string>"
                + "<key>changelog</key><string>Glide &amp; ratings</string>");
        ChangeLogParser.ChangeLogInfo info = parser.getStorageOrThrow();
        assertEquals(7, info.getId());
        assertEquals("1.5", info.getVersionNumber());
        assertEquals("12-01-2026", info.getDate());
        assertEquals("Glide & ratings", info.getChangeLog());
        // a new parse starts from nothing
        write(file, "<key>vno</key><string>1.6</string>");
        info = parser.getStorageOrThrow();
        assertEquals("1.6", info.getVersionNumber());
        // Keys missing from the newer file come back null, so no value survives from the previous
        // parse.
        assertNull(info.getChangeLog());
        // A non-numeric integer value makes the parse throw NumberFormatException instead of
        // skipping the key.
        write(file, "<key>id</key><integer>seven</integer>");
        try {
            parser.getStorageOrThrow();
            fail("id must be a number");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void availableStorageIsLimitLessDownloads() throws Exception {
        Activity main = TestDevice.start();
        // the device's card holds 4096 MB: the default limit is 2048 MB
        assertEquals(2048 * MB, NotificationsActivity.getAvailableStorageBytes(main));
        // setLength extends the file at comic 101's storage path to 3 MB without writing data; its
        // size counts as downloaded.
        try (RandomAccessFile zip = new RandomAccessFile(ComicsStorage.getComicsFile(main, 101), "rw")) {
            zip.setLength(3 * MB);
        }
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong(OptionConsts.STORAGE_SIZE, 512 * MB).commit();
        // 512 MB limit − 3 MB downloaded = 509 MB.
        assertEquals(509 * MB, NotificationsActivity.getAvailableStorageBytes(main));
        // no limit saved and a 1000 MB card: the card is the limit
        PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
        // 256000 blocks at the shadow's 4096-byte block size make 1000 MB; with the limit cleared,
        // 1000 − 3 = 997 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 1000, 1000);
        assertEquals(997 * MB, NotificationsActivity.getAvailableStorageBytes(main));
    }

    /**
     * The Store tab once the catalog is stored. (TestDevice.openStore also waits for the list, which
     * misses a download that ends before its first query is shown.)
     */
    private static Activity openStore() {
        Activity store = TestDevice.openTab(TestDevice.start(), MainActivity.CATALOG_TAB);
        BackgroundTask<?> download = ComicsApplication.getInstance().network().downloadComices();
        // Waiting on the task's own state ends as soon as the catalog is stored, whether or not
        // the list has shown it.
        TestDevice.waitFor(() -> download.getState() == BackgroundTask.State.DONE);
        return store;
    }

    /**
     * Matches on contains, so a fragment of a longer message is enough.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /**
     * FileWriter truncates, so each call replaces the whole plist with one array holding the given
     * dict.
     */
    private static void write(File file, String dict) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array><dict>"
                    + dict + "</dict></array></plist>");
        }
    }
}
