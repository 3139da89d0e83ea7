/*
 * Abstract flipper that alternates two ImageView slots. Each slot shows a banner bitmap and, on
 * click, opens ComicPopupDialog for that banner's popup id. Subclasses find the slots in
 * initBanners, which runs when a banner storage is set, and choose the banner list in
 * initBanner(int). After each showNext, once storage is set, a background thread refills the
 * now-hidden slot with the banner that follows the one on screen, cycling through the list. The
 * BannerInfo shown in each slot is kept as that view's tag.
 */
package com.dorvifen.catalog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvifen.comixdescription.ComicPopupDialog;
import com.dorvifen.network.Banners;
import com.dorvifen.network.banner.BannerInfo;
import com.dorvifen.network.banner.BannersStorage;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.views.SafeViewFlipper;

import java.io.IOException;
import java.util.ArrayList;

public abstract class BannerViewFlipper extends SafeViewFlipper {

    private static final String TAG = BannerViewFlipper.class.getSimpleName();

    protected Activity activity;
    protected BannersStorage bannersStorage;
    protected ComicsStorage storage;
    /**
     * Two slots. initBanner finds a slot's partner by index arithmetic modulo this length.
     */
    protected ImageView[] banners; 

    public BannerViewFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        banners = new ImageView[2];
        // With auto-start, flipping starts by itself at the interval the owning BannerView sets.
        setAutoStart(true);
        setInAnimation(getContext(), android.R.anim.slide_in_left);
        setOutAnimation(getContext(), android.R.anim.slide_out_right);
    }

    /**
     * Captures the popup id when the banner is loaded. If the ComicPopupDialog constructor throws
     * IOException, the error is logged and no dialog opens.
     */
    protected class BannerListener implements View.OnClickListener {

        private int id;

        public BannerListener(int _id) {
            id = _id;
        }

        @Override
        public void onClick(final View v) {
            try {
                new ComicPopupDialog(activity, id, false).show();
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    public void setActivity(final Activity _activity) {
        activity = _activity;
    }    

    /**
     * Setting the storage calls initBanners at once, which reads the storage's lists in subclasses
     * such as the left flipper.
     */
    public void setBannerStorage(final BannersStorage _bannersStorage) {
        bannersStorage = _bannersStorage;
        initBanners();
    }

    public void setComicsStorage(final ComicsStorage _comicsStorage) {
        storage = _comicsStorage;
    }
    
    /**
     * Called from the Runnable posted in initBanner, so the image and listener change on the UI
     * thread.
     */
    protected void setBitmapAndListener(final ImageView imageView, final Bitmap bitmap, final BannerListener listener) {               
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(listener);
    }
    
    abstract protected void initBanners();

    @Override
    public void showNext() {
        //after switching, load the next banner into the now hidden ImageView

        Log.d(TAG, "Going to change banner and activate the next one");
        // Without a banner storage nothing is reloaded, and both slots keep cycling their current
        // content.
        super.showNext();

        if (bannersStorage != null) {
            initNextBanner();
        }
    }
    
    /**
     * Loads the banner that follows the other slot's banner into slot bannerIndex. The bitmap is
     * fetched on the calling thread and the tag set at once, so the other slot's load that follows
     * picks the banner after it; image and listener are changed on the UI thread through post. A
     * failed fetch is logged and the slot keeps its old content.
     */
    protected void initBanner(int bannerIndex, ArrayList<BannerInfo> listOfBanners) {
        if (listOfBanners.isEmpty()) {
            Log.e(TAG, "List of banners is empty.");
            return;
        }

        final ImageView nextBanner = banners[bannerIndex];
        // With two slots the partner is the other one, for example bannerIndex 0 gives (0 + 1) % 2
        // = 1.
        final ImageView currentBanner = banners[(bannerIndex + 1) % banners.length];

        // A slot with no tag yet gives null here. indexOf then returns -1, so chooseNextBannerInfo
        // picks the list's first banner.
        BannerInfo currentInfo = (BannerInfo) currentBanner.getTag();
        final BannerInfo nextBannerInfo = chooseNextBannerInfo(currentInfo, listOfBanners);
        final String bannerImage = nextBannerInfo.getBannerImage();
        

        try 
        {

            // Blocks the calling thread. That is the background thread from initNextBanner, or the
            // caller of setBannerStorage when reached through initBanners.
            final Bitmap bitmap = Banners.getBanner(getContext(), bannerImage);
            // The tag changes right away, before the posted image update, so a following load of
            // the other slot already sees this banner as its predecessor.
            nextBanner.setTag(nextBannerInfo);
            post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    final BannerListener listener = new BannerListener(nextBannerInfo.getPopupId());
                    setBitmapAndListener(nextBanner, bitmap, listener);

                }
            });

        }
        catch (IOException ex) 
        {
            Log.e(TAG, ex.getMessage(), ex);
        }      
    }

    /**
     * Equality is by equals. With three banners, index 2 gives (2 + 1) % 3 = 0 and wraps to the
     * first, and a banner not in the list gives -1 + 1 = 0.
     */
    private BannerInfo chooseNextBannerInfo(BannerInfo currentInfo, ArrayList<BannerInfo> listOfBanners) {
        int bannerCount = listOfBanners.size();
        int index = listOfBanners.indexOf(currentInfo);

        return listOfBanners.get((index + 1)%bannerCount);
    }
    
    protected void initNextBanner() {
        new Thread() {

            @Override
            public void run() 
            {
                // After super.showNext the current view is the slot just shown, so the other,
                // hidden slot is the one refilled.
                if (getCurrentView() == banners[0]) {
                    initBanner(1);
                }
                else 
                {
                    initBanner(0);
                }
            }

        }.start();
    }
    
    abstract protected void initBanner(int bannerIndex);
}
