/*
 * Runs catalog startup work on a background thread behind a cancelable progress dialog. It parses
 * banners into the application's banner storage and hands that storage to the callback. When the
 * new-comics option is on and a last launch date is saved, it also passes the application's comics
 * storage on. It then asks the callback to initialize the comics and dismisses the dialog. Every
 * dialog change is posted to the UI thread through the activity, while parsing and all callback
 * calls run on this thread.
 */
package com.dorvifen.catalog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.IndeterminateProgressDialog;
import com.dorvifen.R;
import com.dorvifen.network.banner.BannerParser;
import com.dorvifen.network.banner.BannersStorage;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.storage.ComicsStorage;

import java.io.IOException;

import org.xml.sax.SAXException;

class ParseThread extends Thread {
	private final static String TAG = "ParseThread";

	/**
	 * Receives the results of run on the parsing thread, not the UI thread, so implementations get
	 * no UI-thread guarantee; initComix is always called last.
	 */
	interface ParseThreadCallback {
		void initComix();

		void setBannersStorage(BannersStorage bannersStorage);

		void setComicsStorage(ComicsStorage comicsStorage);

		void setNewComixStorage(ComicsStorage comicsStorage);

		void onCancel();
	}

	private ParseThreadCallback callback;
	private Activity activity;
	private ProgressDialog dialog;
	private BannerParser bannerParser;

	ParseThread(Activity _activity, ParseThreadCallback _callback) {
		activity = _activity;
		callback = _callback;

		// The dialog is built on the thread that creates this object, but it is only shown once
		// run starts.
		dialog = new IndeterminateProgressDialog(_activity);
		dialog.setCancelable(true);
		// Cancelling only notifies the callback; run checks no cancel state of its own and goes on
		// to the end.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				callback.onCancel();
			}
		});
	}

	@Override
	public void run() {
		// Showing is posted, so parsing can begin before the dialog is actually visible.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.show();
			}
		});

		ComicsApplication application = (ComicsApplication) activity.getApplication();
		// The parser fills the same storage object that is passed to the callback below.
		bannerParser = new BannerParser(application.getBannerStorage());
		BannersStorage storage = application.getBannerStorage();
		// A parse failure is only logged, so setBannersStorage is still called with whatever the
		// storage holds.
		try {
			bannerParser.parse();
		} catch (IOException ex) {
			// There was an error during banner parsing
			Log.e(TAG, ex.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
		}
		callback.setBannersStorage(storage);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The option counts as on when it has never been set.
		boolean needToShowNewComixes = preferences.getBoolean(
				OptionConsts.NEW_COMIX, true);
		if (needToShowNewComixes) {
			String lastLaunchDate = getLastLaunchDate();
			// When no last launch date has been saved, setNewComixStorage is not called at all.
			if (lastLaunchDate != null) {
				callback.setNewComixStorage(application.getComicsStorage());
			} else {
				Log.d(TAG, "Last launch date is null");
			}
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.setMessage(activity.getString(R.string.dialog_ui_init));
			}
		});

		callback.initComix();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// dismiss can throw IllegalArgumentException once the dialog's window is no longer
				// attached, for example after the activity has finished; it is logged rather than
				// crashing the UI thread.
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		});
	}

	/**
	 * Returns null when no date has been saved under LAST_LAUNCH_DATE.
	 */
	private String getLastLaunchDate() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getString(OptionConsts.LAST_LAUNCH_DATE, null);
	}
}
