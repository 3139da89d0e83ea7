/*
 * Flipper whose two slots are the left featured image views, filled from the banner storage's left
 * banner list.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvifen.R;

public class LeftBannerViewFlipper extends BannerViewFlipper 
{
    private static final String TAG = "LeftBannerViewFlipper";
    
    public LeftBannerViewFlipper(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    /**
     * Returns early, leaving the slots as laid out, when either image view is missing or the left
     * list is empty.
     */
    @Override
    protected void initBanners() 
    {
        Log.i(TAG, "Going to initialize right banners");

        banners[0] = (ImageView)findViewById(R.id.leftFeaturedItemImageView1);
        if (banners[0] == null) return;

        banners[1] = (ImageView)findViewById(R.id.leftFeaturedItemImageView2);
        if (banners[1] == null) return;

        if (bannersStorage.getLeftBanners().isEmpty()) {
            Log.e(TAG, "List of left banners is empty! Use default banners.");
            return;
        }

        for (final ImageView currentBanner : banners) 
        {
            if (currentBanner != null) 
            {
                // Visibility changes go through post, so they run on the UI thread.
                post(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        currentBanner.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Slot 0 is loaded first, while slot 1 has no tag, so with banners [A, B, C] slot 0 gets
        // A. Slot 1 then follows slot 0's tag and gets B.
        initBanner(0);        
        initBanner(1);
    }

    @Override
    protected void initBanner(int bannerIndex) 
    {
        initBanner(bannerIndex, bannersStorage.getLeftBanners());
    }
}
