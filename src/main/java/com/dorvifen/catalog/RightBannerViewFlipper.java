/*
 * Fills the right banner flipper's two image views from the storage's right banner list.
 * initBanners looks up both views. Only when both exist and the list is non-empty does it post a
 * visibility change for each view. It then fills slots 0 and 1 through the base class's
 * initBanner, using the right list.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvifen.R;

public class RightBannerViewFlipper extends BannerViewFlipper {

	private static final String TAG = "RightBannerViewFlipper";
	
	public RightBannerViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initBanners() {
		Log.i(TAG, "Going to initialize right banners");
		banners[0] = (ImageView) findViewById(R.id.rightFeaturedItemImageView1);
		// The nested null checks mean that if either view is missing from the layout, nothing else
		// happens and the views stay as inflated.
		if (banners[0] != null) {
			banners[1] = (ImageView) findViewById(R.id.rightFeaturedItemImageView2);
			if (banners[1] != null) {
				if (bannersStorage.getRightBanners().isEmpty()) {
					Log.e(TAG, "List of right banners is empty! Use default banners.");
				} else {
					for (final ImageView currentBanner : banners) {
						if (currentBanner != null) {
							// post runs the change later on the UI thread, so it happens after the
							// two initBanner calls below have started.
							post(new Runnable() {

								@Override
								public void run() {
									currentBanner.setVisibility(View.VISIBLE);
								}
							});
						}
					}
					initBanner(0);
					initBanner(1);
				}
			}
		}
	}

	@Override
	protected void initBanner(int bannerIndex) {
		initBanner(bannerIndex, bannersStorage.getRightBanners());
	}
}
