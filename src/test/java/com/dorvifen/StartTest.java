/*
 * Checks the app's start under Robolectric. It covers the splash image for each orientation, the
 * splash's analytics session, and the directories and main screen that follow a touch or the
 * timer. It also covers the alerts that block the start when external storage is unusable, the
 * main screen's three tabs and how they survive recreate, and the download toast and animation.
 * startMain repeats the splash-touch route so that MainActivity gets the intent the splash built.
 * session reads a map by reflection.
 */
package com.dorvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.library.LibraryActivity;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.options.OptionsActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The start and the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @Test
    public void touchOpensMainAfterSplashByOrientation() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ImageView image = (ImageView) splash.findViewById(R.id.image);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        // +land adds landscape to the current qualifiers, and configurationChange applies it. The
        // assertion below reads the same ImageView, so the splash must take the change without
        // being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(R.drawable.splash_land, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The session is TRUE while the splash runs and must read FALSE once it is paused and
        // stopped.
        assertEquals(Boolean.TRUE, session(splash));
        // With usable storage no alert appears, unlike the cases in sdCardAlertsStopTheStart.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One ACTION_DOWN is enough: the splash starts MainActivity, finishes itself and creates
        // both directories under the external files dir.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(new File(splash.getExternalFilesDir(null), "media/book/additional4/enlarge").isDirectory());
        assertTrue(new File(splash.getExternalFilesDir(null), "downloadmanager").isDirectory());
        controller.pause().stop();
        assertEquals(Boolean.FALSE, session(splash));
    }

    @Test
    public void timerOpensMainUnlessBackWasPressed() {
        // Two splashes run at once, so back on one must cancel only its own timer while the other
        // still starts MainActivity.
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SplashActivity waiting = Robolectric.buildActivity(SplashActivity.class).setup().get();
        left.onBackPressed();
        // The wait ends once the timer's start is recorded, so the test does not depend on the
        // exact delay.
        TestDevice.waitFor(() -> shadowOf(waiting).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        // The left splash was built before the waiting one, so its timer would have fired by now;
        // no start shows it was cancelled.
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void sdCardAlertsStopTheStart() {
        // states and messages pair up by index, so each unusable storage state must give its own
        // alert text.
        String[] states = {Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED};
        int[] messages = {R.string.sdcard_readonly, R.string.sdcard_shared, R.string.no_sdcard};
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(splash.getString(messages[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // While the alert is up, a touch neither starts MainActivity nor finishes the splash.
            splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        }
    }

    @Test
    public void mainTabsSwitchAndSurviveRecreate() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        Class<?>[] tabs = {CatalogActivity.class, LibraryActivity.class, OptionsActivity.class};
        // Tab indexes 0, 1 and 2 must hold CatalogActivity, LibraryActivity and OptionsActivity,
        // in that order.
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i].getName(), content(main.getTabHost(), i).getComponent().getClassName());
        }

        // showTab goes through an activity start. The test hands that intent back with newIntent,
        // as the platform would for the running MainActivity.
        MainActivity.showTab(main, MainActivity.OPTIONS_TAB);
        controller.newIntent(shadowOf((Activity) main).getNextStartedActivity());
        assertEquals(MainActivity.OPTIONS_TAB, main.getTabHost().getCurrentTab());
        MainActivity.showTab(main, MainActivity.LIBRARY_TAB);
        controller.newIntent(shadowOf((Activity) main).getNextStartedActivity());
        assertEquals(MainActivity.LIBRARY_TAB, main.getTabHost().getCurrentTab());

        // recreate builds a new instance, which controller.get() returns, so the library tab must
        // come back from saved state.
        controller.recreate();
        assertEquals(MainActivity.LIBRARY_TAB, controller.get().getTabHost().getCurrentTab());
    }

    @Test
    public void downloadErrorToastOnceAndWinkOnSuccess() {
        ActivityController<MainActivity> controller = startMain();
        // Two pause/resume cycles come first, and one failed download must still show exactly one
        // toast.
        controller.pause().resume().pause().resume();
        ComicsLoader loader = ComicsApplication.getInstance().getComicsLoader();
        // The wait ends only once comic 999's progress is back to UNKNOWN and a toast has
        // appeared.
        loader.beginDownloadComics(999);
        TestDevice.waitFor(() -> loader.getDownloadProgress(999) == ComicsLoader.UNKNOWN
                && ShadowToast.shownToastCount() > 0);
        // Running the rest of the main looper lets any second toast show before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(controller.get().getString(R.string.comics_download_error), ShadowToast.getTextOfLatestToast());

        View myComix = controller.get().findViewById(R.id.imageMyComix);
        assertTrue(shadowOf(myComix).getAnimations().isEmpty());
        // A successful download of comic 101 must start an animation on the imageMyComix view and
        // bring progress to 100, with no further toast.
        loader.beginDownloadComics(101);
        TestDevice.waitFor(() -> !shadowOf(myComix).getAnimations().isEmpty());
        assertEquals(100, loader.getDownloadProgress(101));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The start as its user makes it: the splash touched, then MainActivity from its intent. */
    private static ActivityController<MainActivity> startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The intent the splash started is passed in, so MainActivity sees exactly what the splash
        // built.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    private static Intent content(TabHost host, int index) {
        // Selecting the tab makes its spec current so it can be read; the host is left on that
        // tab.
        host.setCurrentTab(index);
        // Shadow.extract yields the TabSpec's shadow, which keeps the intent given as the tab's
        // content.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getCurrentTabSpec());
        return spec.getContentAsIntent();
    }

    /** The analytics session state the Flurry stand-in keeps for the activity (set through b and d). */
    private static Object session(Activity activity) throws Exception {
        // agent is static and read with a null target, while sessions is read from that object;
        // setAccessible allows both reads whatever their access.
        Field agent = FlurryAgent.class.getDeclaredField("agent");
        agent.setAccessible(true);
        Field sessions = FlurryAgent.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        // The map is keyed by activity, so an activity it never recorded gives null.
        return ((Map<?, ?>) sessions.get(agent.get(null))).get(activity);
    }
}
