/*
 * Drives the Store screen under Robolectric to check the catalog banners. openStoreWithBanners
 * opens the store and blocks until the banner download task reports DONE. The tests then read the
 * storage's top, left and right lists and the flipper views built from them. The helpers turn
 * banner lists into popup ids, read the id tagged on a flipper's current view, search a view tree
 * for a view of a given class, and check the site intent a click leaves behind. closePopup runs
 * after each test so a popup left open cannot stop the next test from showing its own.
 */
package com.dorvifen.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.CatalogActivity;
import com.dorvifen.comixdescription.ComicPopupDialog;
import com.dorvifen.network.banner.BannerInfo;
import com.dorvifen.network.banner.BannersStorage;
import com.dorvifen.util.BackgroundTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Banners: the banner plist, the flippers, banner clicks, the publisher's site. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    /**
     * Set by openStoreWithBanners, which each test must call before it looks up any view.
     */
    private CatalogActivity store;

    @After
    public void closePopup() {
        // one popup shows at a time (a static flag, cleared when it is dismissed)
        Dialog popup = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown during the test, as in
        // bannersOfComicsNotInCatalogAreDropped.
        if (popup != null) popup.dismiss();
    }

    @Test
    public void flippersShowCachedBannersFlipAndOpenTheirComic() {
        openStoreWithBanners();
        BannersStorage banners = ComicsApplication.getInstance().getBannerStorage();
        // Ids are compared as lists, so both membership and order count: top must be exactly [101,
        // 201].
        assertEquals(Arrays.asList(101, 201), popupIds(banners.getTopBanners()));
        assertEquals(Arrays.asList(102), popupIds(banners.getLeftBanners()));
        assertEquals(Arrays.asList(202), popupIds(banners.getRightBanners()));

        TopBannerViewFlipper top = (TopBannerViewFlipper) store.findViewById(R.id.topFlip);
        ImageView first = (ImageView) top.findViewById(R.id.topFeaturedItemImageView);
        ImageView second = (ImageView) top.findViewById(R.id.topFeaturedItemImageView1);
        // Waits for listeners on both top views before the checks below read their drawables and
        // the cached file.
        TestDevice.waitFor(() -> first.hasOnClickListeners() && second.hasOnClickListeners());
        assertEquals(320, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        // The banner image is kept under the app's external files dir, and its file name carries
        // the position and popup id.
        assertTrue(new File(store.getExternalFilesDir(null), "media/feature/featured/banner_top_101.png").isFile());
        ImageView left = (ImageView) store.findViewById(R.id.leftFlip1).findViewById(R.id.leftFeaturedItemImageView1);
        TestDevice.waitFor(() -> left.hasOnClickListeners());
        // Each flipper view carries its BannerInfo as its tag, which is how shownPopupId and the
        // clicks tell which comic it shows.
        assertEquals(102, ((BannerInfo) left.getTag()).getPopupId());

        // Every 9 s the top flipper shows the other banner (the window made VISIBLE, as a device
        // has it; Robolectric reports it GONE).
        store.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Read before the main looper is advanced by 9 s; with two top banners, the id shown
        // afterwards must differ.
        int shown = shownPopupId(top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotEquals(shown, shownPopupId(top));

        // The popup's title shows which comic the first top view's banner opens.
        first.performClick();
        ComicPopupDialog popup = (ComicPopupDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sky Riders #1", ((TextView) popup.findViewById(R.id.comixTitleTextView)).getText().toString());

        // LogoView and VisitUsImageButton are found by class rather than by id, walking
        // bannerView's tree, and both must start the same site intent.
        find((ViewGroup) store.findViewById(R.id.bannerView), LogoView.class).performClick();
        assertSite(store);
        find((ViewGroup) store.findViewById(R.id.bannerView), VisitUsImageButton.class).performClick();
        assertSite(store);
    }

    @Test
    public void bannersOfComicsNotInCatalogAreDropped() {
        // After a saved update time only comics 103 and 202 are downloaded.
        PreferenceManager.getDefaultSharedPreferences(ComicsApplication.getInstance()).edit()
                .putLong("comics_update_date", 1735689600000L).commit();
        openStoreWithBanners();
        BannersStorage banners = ComicsApplication.getInstance().getBannerStorage();
        // Banners whose comic is missing are dropped, leaving the top and left lists empty rather
        // than null.
        assertEquals(Arrays.asList(), popupIds(banners.getTopBanners()));
        assertEquals(Arrays.asList(), popupIds(banners.getLeftBanners()));
        assertEquals(Arrays.asList(202), popupIds(banners.getRightBanners()));
        ImageView right = (ImageView) store.findViewById(R.id.rightFlip1)
                .findViewById(R.id.rightFeaturedItemImageView1);
        TestDevice.waitFor(() -> right.hasOnClickListeners());
        // With no top banner left, the top image view never receives a BannerInfo tag.
        assertNull(store.findViewById(R.id.topFeaturedItemImageView).getTag());
    }


    /**
     * Requests the banner download and polls until its task reports DONE, so the storage lists are
     * filled before any assertion.
     */
    private void openStoreWithBanners() {
        store = TestDevice.openStore(TestDevice.start());
        BackgroundTask<Void> download = ComicsApplication.getInstance().network().downloadBanners();
        TestDevice.waitFor(() -> download.getState() == BackgroundTask.State.DONE);
    }

    private static int shownPopupId(BannerViewFlipper flipper) {
        // A view with no tag gives null here and getPopupId then throws NullPointerException.
        return ((BannerInfo) flipper.getCurrentView().getTag()).getPopupId();
    }

    private static void assertSite(CatalogActivity store) {
        // getNextStartedActivity consumes the intent, so each of the two clicks in the first test
        // is checked against its own intent.
        Intent site = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://comics-publisher.example/", site.getDataString());
    }

    private static List<Integer> popupIds(List<BannerInfo> banners) {
        List<Integer> ids = new ArrayList<>();
        for (BannerInfo b : banners) ids.add(b.getPopupId());
        return ids;
    }

    /**
     * Depth-first and pre-order: a matching child is returned before its own children are
     * searched, and null comes back when nothing in the tree matches.
     */
    private static <T extends View> T find(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
