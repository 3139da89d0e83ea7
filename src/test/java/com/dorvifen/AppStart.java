package com.dorvifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.activities.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): `mvn test -Dtest=AppStart` runs the app in Robolectric from
 * its manifest, ComicsApplication first, then the splash screen, touched, to the Store tab of the
 * main screen, against the store server stand-in. Saves a PNG of each screen under target/ and
 * prints the titles the Store list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        TestDevice.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "splash");
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        save(main, "main");
        CatalogActivity store = TestDevice.openStore(main);
        ListView list = store.getListView();
        save(store, "store");
        System.out.println("Store:");
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            System.out.println("  " + row.getString(row.getColumnIndexOrThrow("title")));
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start-" + name + ".png");
    }
}
