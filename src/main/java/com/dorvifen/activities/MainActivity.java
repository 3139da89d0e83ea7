/*
 * Hosts a three-tab screen (catalog, library, options), each tab backed by its own activity, and
 * keeps the selected tab across recreation through the saved-state bundle. Other code switches
 * tabs by calling showTab, which relaunches this activity single-top so that onNewIntent reads the
 * tab index from the intent. While resumed, it listens to the shared comics loader's download
 * progress and reacts on the library tab's icon view. The listener is registered in onResume and
 * removed in onPause, so callbacks only arrive while the screen is in the foreground.
 */
package com.dorvifen.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.library.LibraryActivity;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.options.OptionsActivity;

public class MainActivity extends TabActivity {

	/**
	 * These indices follow the order in which onCreate adds the tabs, so reordering those addTab
	 * calls changes what each value selects.
	 */
	public static final int CATALOG_TAB = 0;
	public static final int LIBRARY_TAB = 1;
	public static final int OPTIONS_TAB = 2;

	private static final String OPTIONS = "Options";

	private static final String CURRENT_TAB = "current_tab";

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP lets an instance already on top receive this intent in onNewIntent
	 * instead of a new one being created. tabId is expected to be one of the *_TAB constants.
	 */
	public static void showTab(final Context context, final int tabId) {
		final Intent myIntent = new Intent(context, MainActivity.class);
		myIntent.setAction(CHANGE_TAB);
		myIntent.putExtra(CURRENT_TAB, tabId);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(myIntent);
	}

	private static final String STORE = "Store";
	private static final String MY_COMICES = "MyComices";

	private static final String CHANGE_TAB = "Change tab";

	/**
	 * Each callback is re-posted through myComix so the handling runs on the UI thread, where the
	 * toast and the animation are started. comicsId is ignored, so every download reports through
	 * the same icon.
	 */
	private final ComicsLoader.ProgressListener onDownloadProgressChanged = new ComicsLoader.ProgressListener() {

		@Override
		public void changed(final long comicsId, final int progress) {
			myComix.post(new Runnable() {
				@Override
				public void run() {
					onComicsDownloadProgressChanged(progress);
				}
			});
		}

	};

	/**
	 * This is the icon inside the library tab indicator. It is assigned in onCreate, before
	 * onResume registers the listener that posts through it.
	 */
	private ImageView myComix;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Device.requestPortraitOrientationIfNeeded(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

		final TabHost.TabSpec spec1 = tabHost.newTabSpec(STORE);
		spec1.setIndicator(getTabView(R.layout.main_tab_store)).setContent(
				new Intent(this, CatalogActivity.class));
		tabHost.addTab(spec1);

		final View comixTab = getTabView(R.layout.main_tab_my_comix);

		final TabHost.TabSpec spec2 = tabHost.newTabSpec(MY_COMICES);
		spec2.setIndicator(comixTab).setContent(
				new Intent(this, LibraryActivity.class));
		tabHost.addTab(spec2);

		myComix = (ImageView) comixTab.findViewById(R.id.imageMyComix);

		final TabHost.TabSpec spec3 = tabHost.newTabSpec(OPTIONS);
		spec3.setIndicator(getTabView(R.layout.main_tab_options)).setContent(
				new Intent(this, OptionsActivity.class));
		tabHost.addTab(spec3);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Device.requestPortraitOrientationIfNeeded(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with onRestoreInstanceState, which falls back to CATALOG_TAB when this key is
		// absent.
		outState.putInt(CURRENT_TAB, getTabHost().getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		final int tabId = savedInstanceState.getInt(CURRENT_TAB, CATALOG_TAB);
		getTabHost().setCurrentTab(tabId);
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void setTab(final int tabId) {
		getTabHost().setCurrentTab(tabId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "on resume");
		ComicsApplication.getInstance().getComicsLoader()
				.registerProgressListener(onDownloadProgressChanged);
		// The progress dialog is dismissed on resume, pause and stop, so it does not outlive any
		// of these transitions of this screen.
		ProgressActivityDialog.dismiss(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ProgressActivityDialog.dismiss(this);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.v(TAG, "on new intent" + intent);

		super.onNewIntent(intent);

		if (intent.getAction().equals(CHANGE_TAB)) {
			// Only intents built by showTab carry CHANGE_TAB. If the extra is missing, the catalog
			// tab is shown.
			final int tabId = intent.getIntExtra(CURRENT_TAB, CATALOG_TAB);
			Log.v(TAG, "switch tab to " + tabId);
			getTabHost().setCurrentTab(tabId);
		}
	}

	@Override
	protected void onPause() {
		ComicsApplication.getInstance().getComicsLoader()
				.unregisterProgressListener(onDownloadProgressChanged);
		ProgressActivityDialog.dismiss(this);
		super.onPause();
	}

	private View getTabView(final int layoutId) {
		// Inflating with a null parent gives a detached view to use as a tab indicator. Without a
		// parent, the root layout params from the XML are not applied.
		return getLayoutInflater().inflate(layoutId, null);
	}

	/**
	 * Only DOWNLOAD_ERROR and 100 produce feedback; every other progress value is ignored.
	 */
	private void onComicsDownloadProgressChanged(final int progress) {
		if (progress == ComicsLoader.DOWNLOAD_ERROR) {
			Toast.makeText(this, R.string.comics_download_error,
					Toast.LENGTH_LONG).show();
		} else if (progress == 100) {
			final Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.my_comix_wink);
			myComix.startAnimation(animation);
		}
	}

	private static final String TAG = MainActivity.class.getSimpleName();

}
