/*
 * Checks ReaderActivity2, the gallery reader, opened straight from an intent with an int "id"
 * extra: after a download it shows each stored page, and on a comic it cannot load it shows a
 * toast and finishes.
 */
package com.dorvifen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dorvifen.R;
import com.dorvifen.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The gallery reader. */
@RunWith(RobolectricTestRunner.class)
public class GalleryReaderTest {

    @Test
    public void showsEveryPageOfAStoredComic() {
        MainActivity main = TestDevice.start();
        TestDevice.openStore(main);
        TestDevice.download(101);

        Gallery gallery = open(main, 101).findViewById(R.id.gallery);
        // Comic 101 has four pages, and the first one is selected on opening.
        assertEquals(4, gallery.getCount());
        assertPage((ImageView) gallery.getSelectedView());
        ImageView recycled = null;
        // Each call passes the previous view as convertView, so the adapter must hand back that
        // same ImageView with the new page drawn into it.
        for (int page = 0; page < 4; page++) {
            ImageView view = (ImageView) gallery.getAdapter().getView(page, recycled, gallery);
            assertPage(view);
            assertTrue(recycled == null || view == recycled);
            recycled = view;
        }
    }

    @Test
    public void badComicGivesAToastAndCloses() {
        MainActivity main = TestDevice.start();
        // Comic 102 was never downloaded, and here the store is not even opened.
        ReaderActivity2 reader = open(main, 102);
        assertEquals("Can't load comics", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }

    private static ReaderActivity2 open(MainActivity main, int id) {
        return Robolectric.buildActivity(ReaderActivity2.class,
                new Intent(main, ReaderActivity2.class).putExtra("id", id)).setup().get();
    }

    /** The page decoded from the stored comic: 300 x 400 pixels. */
    private static void assertPage(ImageView view) {
        Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Every page of the stored comic decodes to 300 by 400 pixels.
        assertEquals(300, page.getWidth());
        assertEquals(400, page.getHeight());
    }
}
