/*
 * Walks one reader session through rating comic 101 from the reader bar. offered closes and
 * reopens the bar and reports whether a RateComicsDialog is showing. rate presses the bar's right
 * key to give a star, and close clicks the dialog's close button, after which a toast reports the
 * outcome. The test rates while logged out, then registers and logs in a new user over the
 * network, rates, and checks the changed rating survives a recreated dialog. Deleting the local
 * rating database then brings the dialog back and lets the server refuse a second rating.
 */
package com.dorvifen.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.db.RatingOpenHelper;
import com.dorvifen.network.Network;
import com.dorvifen.network.NetworkConsts;
import com.dorvifen.options.OptionsActivity;
import com.dorvifen.service.AuthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rating a comic from the reader bar. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    @Test
    public void eachUserRatesAComicOnce() throws Exception {
        ReaderActivity reader = TestDevice.openReader(101);
        AuthService.getInstance().logout();
        assertTrue(offered(reader));
        RateComicsDialog dialog = (RateComicsDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(R.id.comixTitleTextView);
        assertEquals("Sky Riders #1", title.getText().toString());
        // not logged in: the rating is taken back and the login tab offered
        RatingBar bar = rate(dialog);
        assertEquals(0f, bar.getRating(), 0f);
        // The positive button of the login alert starts OptionsActivity, opened on tab 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.waitFor(() -> true);
        Intent login = shadowOf(reader).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("tab_to_load", -1));
        close(dialog);
        // No toast appears, since no rating was sent.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // nanoTime makes the user name unique per run so registration does not clash with an
        // earlier run's user; %40 is the URL encoding of @.
        String name = "t4rater" + System.nanoTime();
        Network.post(NetworkConsts.BASE_URL + NetworkConsts.REGISTER_USER_URL, String.format(NetworkConsts.REGISTRATION_MASK,
                name, "pw", name + "%40mail.example", "male", "01-01-1990", "Norway", "no", "Submit"));
        // The returned user id is what doesRatingExist is checked with below.
        int user = logIn(name, "pw");
        assertTrue(offered(reader));
        // One right-key press from 0 gives a rating of 1.
        assertEquals(1f, rate(dialog).getRating(), 0f);
        // the screen turns: the activity makes the dialog anew and restores it, the new rating kept
        RateComicsDialog turned = new RateComicsDialog(reader);
        turned.setComicsId(101);
        turned.onRestoreInstanceState(dialog.onSaveInstanceState());
        assertTrue(turned.isRatingChanged());
        assertEquals(1f, ((RatingBar) turned.findViewById(R.id.ratingBar)).getRating(), 0f);
        // Only the restored copy is dismissed; closing the original dialog is what submits the
        // rating and shows the toast.
        turned.dismiss();
        close(dialog);
        assertEquals(reader.getString(R.string.add_rating_successfull), ShadowToast.getTextOfLatestToast());
        assertTrue(new RatingOpenHelper(reader).doesRatingExist(user, 101));
        // Once the user's rating is recorded locally, the bar no longer offers the dialog.
        assertFalse(offered(reader));

        // with the app's data cleared, the server refuses the user's second rating
        reader.deleteDatabase("ratingvimanika.db");
        assertTrue(offered(reader));
        rate(dialog);
        close(dialog);
        assertEquals("You have already rated this comic", ShadowToast.getTextOfLatestToast());

        // the other comics of its series and picks from the other series; a pick is rated in place
        reader.deleteDatabase("ratingvimanika.db");
        assertTrue(offered(reader));
        // For comic 101 the dialog lists 2 other comics of its series and 2 picks; after switching
        // to a pick this becomes 1 and 3.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.otherComices)).getChildCount());
        assertEquals(2, picks(dialog));
        dialog.findViewById(R.id.alsoImage1).performClick();
        assertTrue(title.getText().toString().startsWith("Deep Harbor #"));
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.otherComices)).getChildCount());
        assertEquals(3, picks(dialog));
        rate(dialog);
        close(dialog);
        // getComicsId now returns the picked comic's id, so the rating is stored for the pick, not
        // for 101.
        assertTrue(new RatingOpenHelper(reader).doesRatingExist(user, dialog.getComicsId()));
        // Comic 101's local record was deleted and only the pick was rated, so the dialog is
        // offered again.
        assertTrue(offered(reader));
    }

    /** Closes the reader bar and shows it again: true when that offers the rating dialog. */
    private static boolean offered(ReaderActivity reader) {
        reader.findViewById(R.id.closeButton).performClick();
        reader.findViewById(R.id.watermarkImageButton).performClick();
        // Both checks are needed: the latest dialog could be a RateComicsDialog that has already
        // been dismissed.
        return ShadowDialog.getLatestDialog() instanceof RateComicsDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static int picks(RateComicsDialog dialog) {
        int count = 0;
        for (int id : new int[] {R.id.alsoImage1, R.id.alsoImage2, R.id.alsoImage3, R.id.alsoImage4}) {
            count += dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }

    private static void close(RateComicsDialog dialog) {
        dialog.findViewById(R.id.closeButton).performClick();
        TestDevice.waitFor(() -> true);
    }

    /** A star given by the user (the rating bar's key, as a touch would). */
    private static RatingBar rate(RateComicsDialog dialog) {
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        // A DPAD_RIGHT key-down raises the rating by the bar's key step, which takes it from 0 to
        // 1 in the test above.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return bar;
    }

    private static int logIn(String name, String password) throws InterruptedException {
        // A one-element array lets the lambda hand the id back, and join ensures the write has
        // happened before it is read.
        int[] id = {0};
        Thread thread = new Thread(() -> {
            try {
                id[0] = AuthService.getInstance().login(name, password);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        thread.join();
        return id[0];
    }
}
