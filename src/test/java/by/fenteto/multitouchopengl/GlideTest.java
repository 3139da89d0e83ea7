/*
 * Drives the reader on comic 101 under Robolectric to check glide. The glide button switches
 * between fullscreen and panel mode, while taps and swipes step through pages and panels. The
 * settings button opens the options screen, and its result hides the settings button and the hint.
 * Stored glide preferences change which views are shown and when they advance on their own. A
 * panel index of -1 is the whole page, and the helpers send synthesized touches around x 160.
 */
package by.fenteto.multitouchopengl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import by.fenteto.multitouchopengl.MyGLSurfaceView.ViewMode;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.options.OptionsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Glide, panel by panel (no glide button without panels: ReaderTest, comic 201). */
@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    @Test
    public void glideButtonGoesPanelByPanel() {
        ReaderActivity reader = TestDevice.openReader(101);
        MyGLSurfaceView view = reader.findViewById(R.id.glSurfaceView);
        View glide = reader.findViewById(R.id.glideImageButton);
        View settings = reader.findViewById(R.id.glideSettingsImageButton);
        TextView hint = reader.findViewById(R.id.glide_hint);
        assertEquals(View.VISIBLE, glide.getVisibility());
        assertEquals(ViewMode.FULLSCREEN, view.getViewMode());

        glide.performClick();
        assertEquals(ViewMode.PANEL, view.getViewMode());
        assertEquals(reader.getString(R.string.glide_transitions_show_hint), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        // the whole page first (show before), then its two panels, then the next page
        assertPanel(view, 0, -1);
        // Down and up only 2 px apart count as a tap, and each tap advances one step.
        tap(view);
        assertPanel(view, 0, 0);
        tap(view);
        assertPanel(view, 0, 1);
        tap(view);
        // After the last panel of page 0, the view shows page 1 whole again. The left label reads
        // 2, one above the zero-based page.
        assertPanel(view, 1, -1);
        assertEquals("2", ((TextView) reader.findViewById(R.id.pageTextViewLeft)).getText().toString());
        // back: the last panel of the page before (no show after)
        swipe(view, 150);
        assertPanel(view, 0, 1);

        settings.performClick();
        Intent options = shadowOf(reader).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
        // The options screen is asked, through the tab_to_load extra, to open on tab index 3.
        assertEquals(3, options.getIntExtra("tab_to_load", -1));
        // After RESULT_OK, panel mode stays on, but the settings button and hint hide on a later
        // main-looper step, which is why waitFor is used.
        shadowOf(reader).receiveResult(options, Activity.RESULT_OK, null);
        assertEquals(ViewMode.PANEL, view.getViewMode());
        TestDevice.waitFor(() -> settings.getVisibility() == View.GONE && hint.getVisibility() == View.INVISIBLE);

        glide.performClick();
        assertEquals(ViewMode.FULLSCREEN, view.getViewMode());
        assertEquals(reader.getString(R.string.glide_transitions_hide_hint), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertPanel(view, 0, -1);
        // In fullscreen, a left swipe of 150 px goes to the next page, still shown whole.
        swipe(view, -150);
        assertPanel(view, 1, -1);
    }

    @Test
    public void glideFollowsItsSettings() {
        // commit writes synchronously, so the reader opened next already reads these values.
        PreferenceManager.getDefaultSharedPreferences(ComicsApplication.getInstance()).edit()
                .putBoolean(OptionConsts.SHOW_BEFORE_TRANSITION, false)
                .putBoolean(OptionConsts.SHOW_AFTER_TRANSITION, true)
                .putBoolean(OptionConsts.AUTOMATIC_TRANSITION, true)
                .putInt(OptionConsts.TRANSITION_SPEED, 101).commit();
        ReaderActivity reader = TestDevice.openReader(101);
        MyGLSurfaceView view = reader.findViewById(R.id.glSurfaceView);
        reader.findViewById(R.id.glideImageButton).performClick();
        // With show-before off, glide starts on panel 0 instead of the whole page.
        assertPanel(view, 0, 0);
        // the slowest transition takes 101 frames of 20 ms, then the automatic one waits 3 s
        idle(4900);
        // 101 frames of 20 ms take 2020 ms; adding the 3000 ms wait gives 5020 ms. So at 4900 ms
        // nothing has moved yet, and by 5100 ms it has.
        assertPanel(view, 0, 0);
        idle(200);
        assertPanel(view, 0, 1);
        idle(5100);
        // Each later step is due another 5020 ms on, at 10040 and then 15060 ms, so steps of 5100
        // ms stay just ahead of them.
        assertPanel(view, 0, 2);
        idle(5100);
        // Page 0 has two panels, so index 2 was the whole page that show-after adds; the step
        // after it goes to panel 0 of page 1.
        assertPanel(view, 1, 0);
    }

    private static void assertPanel(MyGLSurfaceView view, int page, int panel) {
        assertEquals(page, view.getPage());
        assertEquals(panel, view.getPanelIndex());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks due in that span, so frame and timer
        // delays pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 160);
        touch(view, MotionEvent.ACTION_UP, 162);
    }

    private static void swipe(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 160);
        touch(view, MotionEvent.ACTION_MOVE, 160 + dx / 2);
        touch(view, MotionEvent.ACTION_UP, 160 + dx);
    }

    private static void touch(View view, int action, float x) {
        // Down time, event time and meta state are all 0, and y stays at 200; only the action and
        // x differ between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }
}
