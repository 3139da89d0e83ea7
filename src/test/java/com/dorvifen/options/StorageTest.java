/*
 * Robolectric tests of NotificationsActivity on the options' storage tab. They cover the storage
 * limit seek bar in 512 MB steps, which cannot go below the space downloads already use, and the
 * three notification check boxes saved in default SharedPreferences. They also cover the Manage
 * comics table, which lists downloaded comics and deletes one only after an alert is confirmed.
 * Files written into the app's external files folder count as downloads.
 */
package com.dorvifen.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.storage.ComicsStorage;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Storage limit, notification check boxes, Manage comics. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final long MB = 1024 * 1024;

    @Test
    public void limitInStepsNeverBelowDownloadsAndCheckBoxesKept() throws Exception {
        MainActivity main = TestDevice.start();
        OptionsActivity options = (OptionsActivity) TestDevice.openTab(main, MainActivity.OPTIONS_TAB);
        NotificationsActivity storage = (NotificationsActivity) TestDevice.openTab(options, OptionsActivity.STORAGE_TAB);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(storage);
        SeekBar bar = (SeekBar) storage.findViewById(R.id.storageSeekBar);
        TextView text = (TextView) storage.findViewById(R.id.storageTextView);
        // One step per 512 MB of card: 4096 / 512 = 8.
        assertEquals(4096 / 512, bar.getMax()); // the 4 GB card of TestDevice
        assertEquals(4, bar.getProgress());
        // Position 4 × 512 MB = 2048 MB, shown as "2.0 Gb".
        assertEquals("2.0 Gb", text.getText().toString());
        bar.setProgress(1);
        // Position 1 saves 1 × 512 MB and shows "0.5 Gb".
        assertEquals(512 * MB, sp.getLong(OptionConsts.STORAGE_SIZE, 0));
        assertEquals("0.5 Gb", text.getText().toString());

        // setLength makes a 600 MB file under downloadmanager without writing data; it counts as
        // downloaded.
        try (RandomAccessFile comic = new RandomAccessFile(new File(storage.getExternalFilesDir(null), "downloadmanager/big.zip"), "rw")) {
            comic.setLength(600 * MB);
        }
        bar.setProgress(0);
        // Position 0 is raised to 2: one step (512 MB) is below the 600 MB in use, and two steps
        // (1024 MB) is the smallest limit that holds it.
        assertEquals(2, bar.getProgress());
        assertEquals(1024 * MB, sp.getLong(OptionConsts.STORAGE_SIZE, 0));
        assertEquals("1.0 Gb", text.getText().toString());

        int[] boxes = {R.id.updateCheckBox, R.id.newIssuesCheckBox, R.id.newComixCheckBox};
        String[] keys = {OptionConsts.UPDATE, OptionConsts.NEW_ISSUES, OptionConsts.NEW_COMIX};
        storage.findViewById(boxes[1]).performClick();
        // Only the middle key reads false; read with a default of true, the other two are true
        // whether saved or unset.
        for (int i = 0; i < boxes.length; i++) assertEquals(i != 1, sp.getBoolean(keys[i], true));
        // A fresh instance reads both the boxes and the bar position 2 back from preferences.
        NotificationsActivity again = (NotificationsActivity) TestDevice.openTab(options, OptionsActivity.STORAGE_TAB);
        for (int i = 0; i < boxes.length; i++) assertEquals(i != 1, ((CheckBox) again.findViewById(boxes[i])).isChecked());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.storageSeekBar)).getProgress());
    }

    @Test
    public void manageComicsListsAndDeletesAfterConfirmation() throws Exception {
        MainActivity main = TestDevice.start();
        TestDevice.openStore(main);
        ComicsLoader loader = ComicsApplication.getInstance().getComicsLoader();
        loader.beginDownloadComics(101);
        // The download is begun on the loader and awaited until it reports 100.
        TestDevice.waitFor(() -> loader.getDownloadProgress(101) == 100);
        File file = ComicsStorage.getComicsFile(main, 101);
        assertTrue(file.isFile());

        OptionsActivity options = (OptionsActivity) TestDevice.openTab(main, MainActivity.OPTIONS_TAB);
        NotificationsActivity storage = (NotificationsActivity) TestDevice.openTab(options, OptionsActivity.STORAGE_TAB);
        View manage = storage.findViewById(R.id.manageComicsView);
        // The manage panel stays hidden until its button is pressed.
        assertEquals(View.GONE, manage.getVisibility());
        storage.findViewById(R.id.manageComicsButton).performClick();
        assertEquals(View.VISIBLE, manage.getVisibility());
        TableLayout table = (TableLayout) storage.findViewById(R.id.comicsTableLayout);
        // One row per downloaded comic, and only 101 is downloaded.
        assertEquals(1, table.getChildCount());
        View row = table.getChildAt(0);
        assertEquals("Sky Riders #1", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        // The size is whole megabytes, the file length divided by MB and truncated, followed by "
        // Mb".
        assertEquals(file.length() / MB + " Mb", ((TextView) row.findViewById(R.id.sizeTextView)).getText().toString());

        row.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(storage.getString(R.string.are_you_sure, "Sky Riders #1"), shadowOf(confirm).getMessage().toString());
        // The delete button only asks; the file is still there until the alert is confirmed.
        assertTrue(file.isFile());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the confirmation, after which the row, the file and
        // the stored record are all gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, table.getChildCount());
        assertFalse(file.exists());
        assertEquals(0, ComicsApplication.getInstance().getComicsStorage().selectDonloaded().length);

        storage.findViewById(R.id.closeButton).performClick();
        // Close hides the panel again.
        assertEquals(View.GONE, manage.getVisibility());
    }
}
