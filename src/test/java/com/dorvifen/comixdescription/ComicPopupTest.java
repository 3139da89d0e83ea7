package com.dorvifen.comixdescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.network.banner.BannerInfo;
import com.dorvifen.service.AuthService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/** The comic popup, from a cover and from a banner of the Store. */
@RunWith(RobolectricTestRunner.class)
public class ComicPopupTest {
    private CatalogActivity store;
    private Dialog popup;

    @After
    public void closePopupAndStore() {
        // only one popup shows at a time (a static flag, cleared when it stops)
        if (popup != null) popup.dismiss();
        // the store's billing observer is registered until it is destroyed
        if (store != null) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(store);
    }

    @Test
    public void coverClickShowsDetailsThumbsRelatedSharesAndPrintedCopy() throws Exception {
        store = TestDevice.openStore(TestDevice.start());
        row(store, "Sky Riders #1").findViewById(R.id.comixCoverImageView).performClick();
        popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof ComicPopupDialog);
        assertEquals("Sky Riders #1", text(R.id.comixTitleTextView));
        assertEquals("The riders take off over the northern hills.", text(R.id.descriptionTextView));
        assertEquals("Publisher: North Studio", text(R.id.publisherTextView));
        assertEquals("Author: Ann Reed", text(R.id.authorsTextView));
        assertEquals("Language: English", text(R.id.languageTextView));
        assertEquals("Genre: Adventure", text(R.id.genreTextView));
        assertEquals("Pages: 4", text(R.id.numberOfPagesTextView));
        RatingBar rating = (RatingBar) popup.findViewById(R.id.ratingBar);
        assertEquals(4.5f * rating.getNumStars() / 5, rating.getRating(), 0.01f);
        assertEquals("Free", text(R.id.buyButton));
        waitForImages();
        assertTrue(((ImageView) popup.findViewById(R.id.comixCoverImageView)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) popup.findViewById(R.id.coverImageButton4)).getDrawable() instanceof BitmapDrawable);
        // the other two comics of the series and the two of the other series
        assertEquals("1100", shown(R.id.otherImageButton1, R.id.otherImageButton2, R.id.otherImageButton3, R.id.otherImageButton4));
        assertEquals("1100", shown(R.id.alsoImageButton1, R.id.alsoImageButton2, R.id.alsoImageButton3, R.id.alsoImageButton4));

        // an extra thumbnail: its large image in a dialog of its own, a wait dialog while it loads
        popup.findViewById(R.id.coverImageButton2).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != popup && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((ImageView) content.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        content.getChildAt(0).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // shares: Twitter's tweet page and the e-mail chooser are started, Facebook's dialog asked for
        popup.findViewById(R.id.shareTwitterButton).performClick();
        TestDevice.waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
        Intent tweet = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("Sky Riders #1", tweet.getData().getQueryParameter("text"));
        assertEquals("http://comics-publisher.example/comics/101", tweet.getData().getQueryParameter("url"));
        popup.findViewById(R.id.shareEmailButton).performClick();
        Intent chooser = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sky Riders #1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        popup.findViewById(R.id.shareFacebookButton).performClick();
        assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.contains("stream.publish"));

        // a printed copy: not logged in asks for the login, logged in the server sends the e-mail
        AuthService auth = AuthService.getInstance();
        auth.logout();
        popup.findViewById(R.id.buyPrintCopyButton).performClick();
        assertEquals(store.getString(R.string.ask_for_login), alertMessage());
        auth.login("reader", "secret");
        try {
            popup.findViewById(R.id.buyPrintCopyButton).performClick();
            // the request runs off the UI thread: its answer comes later
            assertEquals(store.getString(R.string.ask_for_login), alertMessage());
            TestDevice.waitFor(() -> store.getString(R.string.printed_copy_completed).equals(alertMessage()));
        } finally {
            auth.logout();
        }

        // another comic of the series, then a pick of another series, is shown in the popup
        popup.findViewById(R.id.otherImageButton1).performClick();
        assertEquals("Sky Riders #3", text(R.id.comixTitleTextView));
        assertEquals("$1.99", text(R.id.buyButton));
        waitForImages();
        popup.findViewById(R.id.alsoImageButton1).performClick();
        assertTrue(text(R.id.comixTitleTextView).startsWith("Deep Harbor #"));
        waitForImages();
        popup.findViewById(R.id.closeButtonLayout).performClick();
        assertTrue(!popup.isShowing());
    }

    @Test
    public void bannerClickOpensPopupOfSeriesWithNoOtherComic() throws Exception {
        store = TestDevice.openStore(TestDevice.start());
        // Sky Riders #1 (the first top banner) left alone in its series: no "more from this series"
        ComicsApplication.getInstance().getDbHelper().getWritableDatabase()
                .execSQL("UPDATE comices SET is_deleted=1 WHERE _id IN (?, ?)", new Object[] {102, 103});
        ImageView banner = store.findViewById(R.id.topFeaturedItemImageView);
        TestDevice.waitFor(banner::hasOnClickListeners);
        assertEquals(101, ((BannerInfo) banner.getTag()).getPopupId());
        banner.performClick();
        popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof ComicPopupDialog);
        assertEquals("Sky Riders #1", text(R.id.comixTitleTextView));
        waitForImages();
        assertEquals(View.GONE, popup.findViewById(R.id.otherTitlesImageView).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.seriesLinearLayout).getVisibility());
        assertEquals("1100", shown(R.id.alsoImageButton1, R.id.alsoImageButton2, R.id.alsoImageButton3, R.id.alsoImageButton4));
    }

    private static View row(CatalogActivity store, String title) {
        ListView list = store.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.titleTextView);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not in the list");
    }

    private String text(int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    /** 1 for each button whose cell shows, 0 for a hidden one. */
    private String shown(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((View) popup.findViewById(id).getParent()).getVisibility() == View.VISIBLE ? 1 : 0);
        return sb.toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits until the popup's image loading thread has put its results on the screen. */
    private static void waitForImages() {
        TestDevice.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$LoadImagesThread")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
