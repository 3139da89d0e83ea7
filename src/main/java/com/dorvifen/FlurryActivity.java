package com.dorvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Base activity: checks the SD card on create and runs an analytics session from start to stop.
 */
public class FlurryActivity extends Activity {

	private static final String TAG = "FlurryActivity";
	private static final String FLURRY_API_KEY = "DORVIFEN_COMICS";

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	protected boolean sdCardStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String state = Environment.getExternalStorageState();
		Log.v(TAG, "external storage state=" + state);
		sdCardStatus = Environment.MEDIA_MOUNTED.equals(state);
		if (!sdCardStatus) {
			int message = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? R.string.sdcard_readonly
					: Environment.MEDIA_SHARED.equals(state) ? R.string.sdcard_shared : R.string.no_sdcard;
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
