/*
 * Checks the My Comics shelf and its series popup. startWithDownloaded starts the app, runs the
 * catalog download task to DONE and then downloads the given comic ids, and each test opens the
 * library tab on top of that. shelf reads the TableLayout row by row into a single string of
 * "title count" or "-" cells, checking the row and column counts on the way. cell digs the
 * LibraryCellView out of its row's LinearLayout. Pause and resume, and a configuration change, are
 * driven by hand to check that the shelf is rebuilt.
 */
package com.dorvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.util.BackgroundTask;
import com.inmobi.androidsdk.IMAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/** The My Comics shelf and the series popup. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void shelfHasOneCellPerSeriesPaddedAndRebuiltOnResume() {
        MainActivity main = startWithDownloaded(101, 102, 201);
        LibraryActivity library = (LibraryActivity) TestDevice.openTab(main, MainActivity.LIBRARY_TAB);
        // portrait: 4 rows of 3, the series by title, each with its count of downloaded issues
        assertEquals("Deep Harbor 1|Sky Riders 2|-|-|-|-|-|-|-|-|-|-", shelf(library, 4, 3));
        assertTrue(library.findViewById(R.id.imAdview) instanceof IMAdView);
        // The ad view is present, and its failed ad request shows in the SDK's log tag.
        assertTrue(ShadowLog.getLogsForTag("InMobiAndroidSDK_3.0.1").get(0).msg.contains("onAdRequestFailed"));

        // a comic downloaded meanwhile shows when the tab comes back
        assertTrue(ComicsApplication.getInstance().getComicsLoader().downloadComics(202));
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause then resume, as when the tab comes back; the new count shows that the shelf is
        // rebuilt on resume.
        instrumentation.callActivityOnPause(library);
        instrumentation.callActivityOnResume(library);
        assertEquals("Deep Harbor 2|Sky Riders 2|-|-|-|-|-|-|-|-|-|-", shelf(library, 4, 3));

        // landscape: 2 rows of 4
        RuntimeEnvironment.setQualifiers("+land");
        library.onConfigurationChanged(library.getResources().getConfiguration());
        // 2 rows of 4 give 8 cells: the 2 series followed by 6 padding cells.
        assertEquals("Deep Harbor 2|Sky Riders 2|-|-|-|-|-|-", shelf(library, 2, 4));
    }

    @Test
    public void seriesPopupListsDownloadedIssuesAndReadOpensReader() {
        MainActivity main = startWithDownloaded(101, 102);
        LibraryActivity library = (LibraryActivity) TestDevice.openTab(main, MainActivity.LIBRARY_TAB);
        // Only Sky Riders has downloads here, so it fills cell 0,0.
        cell(library, 0, 0).findViewById(R.id.coverImageView).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SeriesPopupDialog);
        assertEquals("Sky Riders", ((TextView) popup.findViewById(R.id.seriesTitleTextView)).getText().toString());
        // the downloaded issues only (#3 is not), each with its Read button
        ViewGroup issues = popup.findViewById(R.id.mainLinearLayout);
        assertEquals(2, issues.getChildCount());
        // Issues are listed in descending issue order, #2 above #1.
        assertEquals("Sky Riders #2", ((TextView) issues.getChildAt(0).findViewById(R.id.issueTextView)).getText().toString());
        assertEquals("Sky Riders #1", ((TextView) issues.getChildAt(1).findViewById(R.id.issueTextView)).getText().toString());

        // Read on #1 shows a wait dialog, starts ReaderActivity with 101 as its "id" extra, and
        // closes the popup.
        issues.getChildAt(1).findViewById(R.id.readButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101L, reader.getLongExtra("id", -1));
        assertFalse(popup.isShowing());
    }

    /** The app's start, the catalog downloaded as the Store does, then the comics downloaded. */
    private static MainActivity startWithDownloaded(long... ids) {
        MainActivity main = TestDevice.start();
        // The task is started and awaited here so the catalog's comics are known before
        // downloadComics is called for them.
        BackgroundTask<?> catalog = ComicsApplication.getInstance().network().downloadComices();
        catalog.start();
        TestDevice.waitFor(() -> catalog.getState() == BackgroundTask.State.DONE);
        ComicsLoader loader = ComicsApplication.getInstance().getComicsLoader();
        // Each download must report true; a false stops the test at this line.
        for (long id : ids) assertTrue(loader.downloadComics(id));
        return main;
    }

    private static LibraryCellView cell(LibraryActivity library, int row, int column) {
        TableLayout table = library.findViewById(R.id.libraryTableLayout);
        // Each table row holds LinearLayout cells, and each of those wraps one LibraryCellView as
        // child 0.
        return (LibraryCellView) ((LinearLayout) ((ViewGroup) table.getChildAt(row)).getChildAt(column)).getChildAt(0);
    }

    /** The shelf's cells, "series-title count" or "-" for an empty one; checks rows x columns. */
    private static String shelf(LibraryActivity library, int rows, int columns) {
        TableLayout table = library.findViewById(R.id.libraryTableLayout);
        // Checking the row count first keeps the loop below from reading past the table, and it
        // also checks the layout's row count.
        assertEquals(rows, table.getChildCount());
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            assertEquals(columns, ((ViewGroup) table.getChildAt(r)).getChildCount());
            for (int c = 0; c < columns; c++) {
                LibraryCellView cell = cell(library, r, c);
                // The separator is added before every cell except the first.
                if (sb.length() > 0) sb.append('|');
                // A cell whose cover is not VISIBLE counts as empty padding and prints as "-".
                sb.append(cell.findViewById(R.id.coverImageView).getVisibility() != View.VISIBLE ? "-"
                        : ((TextView) cell.findViewById(R.id.titleTextView)).getText() + " "
                        + ((TextView) cell.findViewById(R.id.numberOfComixTextView)).getText());
            }
        }
        return sb.toString();
    }
}
