/*
 * Click listener that starts a view intent for a fixed address through the context given at
 * construction; each click starts a new activity.
 */
package com.dorvifen.catalog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the publisher's site in a browser.
 */
public class LinkBannerListener implements View.OnClickListener {

	private static final String SITE_URL = "http://comics-publisher.example/";

	private final Context context;

	public LinkBannerListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL)));
	}
}
