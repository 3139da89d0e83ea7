/*
 * Fills the top banner flipper's two image views from the storage's top banner list. Unlike the
 * right flipper, it does no null checks on the looked-up views and changes no visibility.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.dorvifen.R;

public class TopBannerViewFlipper extends BannerViewFlipper {

	private static final String TAG = "TopBannerViewFlipper";
	
	public TopBannerViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initBanners() {
		banners[0] = (ImageView) findViewById(R.id.topFeaturedItemImageView);
		banners[1] = (ImageView) findViewById(R.id.topFeaturedItemImageView1);

		Log.i(TAG, "Going to (re)initialize top banners");
		// With an empty list the views keep whatever the layout gives them.
		if (bannersStorage.getTopBanners().isEmpty()) {
			Log.e(TAG, "List of top banners is empty! Use default banners.");
		} else {
			initBanner(0);
			initBanner(1);
		}
	}
	
	@Override
	protected void initBanner(int bannerIndex) {
		initBanner(bannerIndex, bannersStorage.getTopBanners());
	}
}
