/*
 * Opens ReaderActivity on comics fetched through TestDevice and drives it with built touch events,
 * checking that the GL view, the seek bar and the two page labels stay in step. The main field
 * holds the MainActivity started by a test or by reader(); open() builds its intents from it, and
 * the tab test feeds it the intents the reader starts. touch() dispatches a multi-pointer event
 * and then runs the main looper for one step, so work the reader posts is done before the next
 * check. One test checks GLSprite's zoom arithmetic on its own.
 */
package com.dorvifen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import by.fenteto.multitouchopengl.GLSprite;
import by.fenteto.multitouchopengl.MyGLSurfaceView;

import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.dialogs.RateComicsDialog;
import com.dorvifen.storage.ComicsStorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading a comic and the reader bar. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private MainActivity main;

    @Test
    public void readsPagesAndReopensAtTheLastPage() {
        ActivityController<ReaderActivity> controller = reader(101);
        ReaderActivity reader = controller.get();
        MyGLSurfaceView view = reader.findViewById(R.id.glSurfaceView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        assertPage(reader, 0);
        assertEquals(1f, view.getZoomFactor(), 0.001f);
        // A leftward swipe (negative dx) turns to the next page and a rightward one to the
        // previous; at page 0 a rightward swipe stays there.
        swipe(view, -150);
        assertPage(reader, 1);
        swipe(view, 150);
        assertPage(reader, 0);
        swipe(view, 150);
        assertPage(reader, 0);

        // Dragging the bar to its end goes to the last page, index 3 of 4.
        dragSeekBar(reader);
        assertPage(reader, 3);
        swipe(view, 150);
        assertPage(reader, 2);
        // a touch on the bar's thumb that moves nothing stays on the page shown
        SeekBar seekBar = reader.findViewById(R.id.pageSeekBar);
        // On page 2 of the range 0 to 3, the thumb sits 2/3 of the way along the track between the
        // paddings.
        float thumb = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 2f / 3;
        touch(seekBar, MotionEvent.ACTION_DOWN, thumb, 5);
        touch(seekBar, MotionEvent.ACTION_UP, thumb, 5);
        assertPage(reader, 2);

        // pinch out zooms; a drag of the zoomed page pans it and turns no page
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // The second pointer goes down 50 pixels from the first; its index 1 is shifted into the
        // action.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200);
        // Both pointers move apart to 100 pixels, twice the starting spread, which gives the zoom
        // of 2.
        touch(view, MotionEvent.ACTION_MOVE, 75, 200, 175, 200);
        touch(view, MotionEvent.ACTION_UP, 75, 200);
        assertEquals(2f, view.getZoomFactor(), 0.001f);
        swipe(view, 150);
        assertPage(reader, 2);
        // Closing the reader keeps the page it showed, so opening comic 101 again starts at page
        // 2.
        controller.pause().stop().destroy();

        assertPage(open(101).get(), 2);
    }

    @Test
    public void landscapeComicShowsPagesSideBySide() {
        main = TestDevice.start();
        TestDevice.openStore(main);
        TestDevice.download(201);
        // the device held in landscape: two pages side by side, the seek bar in real pages
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity reader = open(201).get();
        MyGLSurfaceView view = reader.findViewById(R.id.glSurfaceView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        assertEquals(View.GONE, reader.findViewById(R.id.glideImageButton).getVisibility());
        // Comic 201 has three pages; in landscape a swipe moves two pages, and the labels and the
        // bar show real page numbers.
        assertPage(reader, 0, 3);
        swipe(view, -150);
        assertPage(reader, 2, 3);
        swipe(view, 150);
        assertPage(reader, 0, 3);
        dragSeekBar(reader);
        assertPage(reader, 2, 3);
    }

    @Test
    public void unreadableComicsGiveTheirMessages() throws IOException {
        main = TestDevice.start();
        TestDevice.openStore(main);
        // Id 999 is not in the catalog and gives an alert; its OK button finishes the reader.
        ReaderActivity reader = open(999).get();
        assertEquals(reader.getString(R.string.comic_not_found), alertMessage());
        clickOk();
        assertTrue(reader.isFinishing());

        // in the catalog, but no file stored
        assertTrue(open(102).get().isFinishing());
        assertEquals("Unable to open comics", ShadowToast.getTextOfLatestToast());

        // a stored file that is no zip
        try (FileOutputStream out = new FileOutputStream(ComicsStorage.getComicsFile(main, 103))) {
            out.write("not a zip".getBytes());
        }
        // Clears the earlier toast so the next check can only pass on a new one.
        ShadowToast.reset();
        assertTrue(open(103).get().isFinishing());
        assertEquals("Unable to open comics", ShadowToast.getTextOfLatestToast());

        // a zip without pages
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ComicsStorage.getComicsFile(main, 202)))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("no pages".getBytes());
        }
        reader = open(202).get();
        assertEquals(reader.getString(R.string.comic_is_empty), alertMessage());
        clickOk();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void readerBarLeavesForTheTabs() {
        ReaderActivity reader = reader(101).get();
        View bar = reader.findViewById(R.id.barLinearLayout);
        View watermark = reader.findViewById(R.id.watermarkImageButton);
        // The bar starts hidden; the watermark shows it, hides itself and opens the rate dialog,
        // which is dismissed before the close button is tried.
        assertEquals(View.GONE, bar.getVisibility());
        watermark.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, watermark.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateComicsDialog);
        ShadowDialog.getLatestDialog().dismiss();
        reader.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, watermark.getVisibility());

        int[] buttons = {R.id.storeButton, R.id.myComixButton, R.id.optionsButton};
        int[] tabs = {MainActivity.CATALOG_TAB, MainActivity.LIBRARY_TAB, MainActivity.OPTIONS_TAB};
        // Starting on the options tab makes the first button, the store, a real change of tab.
        main.getTabHost().setCurrentTab(MainActivity.OPTIONS_TAB);
        for (int i = 0; i < 3; i++) {
            // Each button finishes the reader and starts MainActivity; handing that intent to
            // onNewIntent must select the matching tab.
            reader.findViewById(buttons[i]).performClick();
            assertTrue(reader.isFinishing());
            Intent intent = shadowOf(reader).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            main.onNewIntent(intent);
            assertEquals(tabs[i], main.getTabHost().getCurrentTab());
        }
    }

    /** The app's start, comic {@code id} downloaded from the store, then the reader opened on it. */
    private ActivityController<ReaderActivity> reader(long id) {
        main = TestDevice.start();
        TestDevice.openStore(main);
        TestDevice.download(id);
        return open(id);
    }

    /** Shows the reader bar and drags its seek bar from the middle to the end. */
    @Test
    public void zoomToARectangleKeepsItsCentreOnBothAxes() {
        GLSprite page = new GLSprite();
        page.width = page.height = page.bitmapWidth = page.bitmapHeight = 100;
        // A 50-wide rectangle on a 100-wide page doubles the zoom; its centre lies 25 pixels from
        // the page centre on each axis, so both offsets come out at -25.
        page.zoom(0, 50, 50, 100); // the bottom left quarter
        assertEquals(2f, page.getZoomFactor(), 0f);
        assertEquals(-25f, page.dX, 0.001f);
        assertEquals(-25f, page.dY, 0.001f);
    }

    private static void dragSeekBar(ReaderActivity reader) {
        // The watermark shows the bar and also opens the rate dialog, which must be dismissed
        // first.
        reader.findViewById(R.id.watermarkImageButton).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        SeekBar seekBar = reader.findViewById(R.id.pageSeekBar);
        // The bar has no width until layout has run, and touch positions are taken from that
        // width.
        TestDevice.waitFor(() -> seekBar.getWidth() > 0);
        // Pressing at the middle and lifting at the full width drags to the end, so the last page
        // is shown.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2, 5);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth(), 5);
    }

    /** Opens the reader as BuyButton's Read does. */
    private ActivityController<ReaderActivity> open(long id) {
        // id is boxed to Long so the extra is put as a long, not an int.
        return Robolectric.buildActivity(ReaderActivity.class,
                new Intent(main, ReaderActivity.class).putExtra("id", (Long) id)).setup();
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper for one step so the click's posted work, such as finishing, is
        // done.
        TestDevice.waitFor(() -> true);
    }

    private static String alertMessage() {
        // The alert may be shown after the reader's setup, so the test waits for it.
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertPage(ReaderActivity reader, int page) {
        // Comics read in portrait here have four pages.
        assertPage(reader, page, 4);
    }

    /** The view, the seek bar and the page numbers are at page (counted from 0) of count. */
    private static void assertPage(ReaderActivity reader, int page, int count) {
        assertEquals(page, ((MyGLSurfaceView) reader.findViewById(R.id.glSurfaceView)).getPage());
        assertEquals(page, ((SeekBar) reader.findViewById(R.id.pageSeekBar)).getProgress());
        assertEquals(String.valueOf(page + 1), ((TextView) reader.findViewById(R.id.pageTextViewLeft)).getText().toString());
        assertEquals(String.valueOf(count), ((TextView) reader.findViewById(R.id.pageTextViewRight)).getText().toString());
    }

    private static void swipe(View view, float dx) {
        // Starts at x 160, moves halfway, and lifts at 160 + dx on the same line.
        touch(view, MotionEvent.ACTION_DOWN, 160, 200);
        touch(view, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200);
        touch(view, MotionEvent.ACTION_UP, 160 + dx, 200);
    }

    /** A touch event with a pointer at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // Each pair of values is one pointer; pointer ids follow their order from 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // One looper step after each event lets the view's posted updates reach the bar and the
        // labels before any assertion.
        TestDevice.waitFor(() -> true);
    }
}
