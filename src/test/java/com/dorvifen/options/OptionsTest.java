/*
 * Robolectric tests of OptionsActivity's TabHost: the four image buttons that choose tabs and mark
 * the chosen one, the first tab taken from an intent extra or from saved state, and the result
 * codes set on back or close. GlideActivity is checked for saving its seek bar and check boxes to
 * default SharedPreferences and showing them again when reopened. AboutActivity is checked for its
 * credits image. TestDevice.openTab returns the activity shown in the chosen tab.
 */
package com.dorvifen.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.options.registration.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The options tabs, the Glide settings and About. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void imageButtonsChooseTheTabs() {
        OptionsActivity options = (OptionsActivity) TestDevice.openTab(TestDevice.start(), MainActivity.OPTIONS_TAB);
        TabHost host = options.getTabHost();
        assertEquals(OptionsActivity.LOGIN_TAB, host.getCurrentTab());
        // Parallel arrays: button i selects tab index i, whose content intent names the class
        // tabs[i].
        int[] buttons = {R.id.optionsLoginButton, R.id.optionsStorageButton, R.id.optionsAboutButton, R.id.optionsGlideButton};
        Class<?>[] tabs = {RegistrationActivity.class, NotificationsActivity.class, AboutActivity.class, GlideActivity.class};
        // Running from the last button down means the first click already leaves the starting tab.
        for (int i = buttons.length - 1; i >= 0; i--) {
            options.findViewById(buttons[i]).performClick();
            assertEquals(i, host.getCurrentTab());
            // Shadow.extract gives the spec's shadow, which exposes the intent set as tab content.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getCurrentTabSpec());
            assertEquals(tabs[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
            // Only the button of the current tab has the selected drawable; every other one has
            // the plain drawable.
            for (int j = 0; j < buttons.length; j++) {
                assertEquals(j == i ? R.drawable.options_button_selected : R.drawable.options_button,
                        shadowOf(options.findViewById(buttons[j]).getBackground()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void firstTabFromExtraThenSavedStateCloseAndBack() {
        TestDevice.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)
                .putExtra(OptionsActivity.TAB_TO_LOAD, OptionsActivity.OPTIONS_TAB);
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, intent).setup();
        assertEquals(OptionsActivity.OPTIONS_TAB, controller.get().getTabHost().getCurrentTab());
        controller.get().findViewById(R.id.optionsStorageButton).performClick();
        // The recreated instance opens on the storage tab it saved, not on the tab named by the
        // extra.
        controller.recreate();
        OptionsActivity options = controller.get();
        assertEquals(OptionsActivity.STORAGE_TAB, options.getTabHost().getCurrentTab());
        options.onBackPressed();
        // Back from the options screen sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) options).getResultCode());

        OptionsActivity closed = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Without the extra the screen opens on the login tab.
        assertEquals(OptionsActivity.LOGIN_TAB, closed.getTabHost().getCurrentTab());
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        // Close finishes the activity with RESULT_CANCELED, unlike back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf((Activity) closed).getResultCode());
    }

    @Test
    public void glideSettingsKeptInPreferences() {
        OptionsActivity options = (OptionsActivity) TestDevice.openTab(TestDevice.start(), MainActivity.OPTIONS_TAB);
        GlideActivity glide = (GlideActivity) TestDevice.openTab(options, OptionsActivity.OPTIONS_TAB);
        SeekBar speed = (SeekBar) glide.findViewById(R.id.seekBar);
        int[] boxes = {R.id.automaticTransitionCheckBox, R.id.displayBeforeCheckBox, R.id.displayAfterCheckBox};
        // 81 is the position shown when nothing is saved yet.
        assertEquals(81, speed.getProgress());
        speed.setProgress(71);
        // Each click flips one box, so the values checked below are the opposite of how the boxes
        // started.
        for (int box : boxes) glide.findViewById(box).performClick();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(glide);
        // Moving the bar to 71 saves 30, so the preference holds a value derived from the
        // position, not the position itself.
        assertEquals(30, sp.getInt(OptionConsts.TRANSITION_SPEED, 0));
        assertTrue(sp.getBoolean(OptionConsts.AUTOMATIC_TRANSITION, false));
        assertFalse(sp.getBoolean(OptionConsts.SHOW_BEFORE_TRANSITION, true));
        assertTrue(sp.getBoolean(OptionConsts.SHOW_AFTER_TRANSITION, false));
        GlideActivity again = (GlideActivity) TestDevice.openTab(options, OptionsActivity.OPTIONS_TAB);
        // A fresh GlideActivity turns the saved 30 back into position 71.
        assertEquals(71, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        boolean[] checked = {true, false, true};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(checked[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
        }
        again.onBackPressed();
        // Back on the Glide tab sets RESULT_OK on the parent OptionsActivity, not only on itself.
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) options).getResultCode());
    }

    @Test
    public void aboutShowsCredits() {
        OptionsActivity options = (OptionsActivity) TestDevice.openTab(TestDevice.start(), MainActivity.OPTIONS_TAB);
        options.findViewById(R.id.optionsAboutButton).performClick();
        // After the click the current tab is About, so openTab on it returns AboutActivity.
        AboutActivity about = (AboutActivity) TestDevice.openTab(options, options.getTabHost().getCurrentTab());
        // The content view's first child is a container whose first child is the credits image.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        ImageView credits = (ImageView) scroll.getChildAt(0);
        assertEquals(R.drawable.about_credits, shadowOf(credits.getDrawable()).getCreatedFromResId());
    }
}
