/*
 * Shows a full-screen translucent dialog listing the downloaded issues of one series. The
 * constructor reads every comic of the series from the application's storage and falls back to an
 * empty array on a read error. It then hands the list to initWithComics, which builds one
 * SerieDescriptionView per downloaded comic into the main layout. The close button dismisses the
 * dialog.
 */
package com.dorvifen.library;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.data.Comics;
import com.dorvifen.storage.ComicsStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SeriesPopupDialog extends Dialog {
	private static final String TAG = "SeriesPopupDialog";

	private Activity activity;
	private LinearLayout mainLinearLayout;
	private ComicsStorage comicsStorage;
	private Comics comixInfo;
	
	/**
	 * The activity's application must be a ComicsApplication. _comixInfo must not be null, because
	 * its series title and series are read at once.
	 */
	SeriesPopupDialog(Activity _activity, Comics _comixInfo) {
		super(_activity, android.R.style.Theme_Translucent_NoTitleBar);
		activity = _activity;
		Device.setFullscreen(this);
		setContentView(R.layout.series_description);
		
		ComicsApplication application = (ComicsApplication)_activity.getApplication();
		comicsStorage = application.getComicsStorage();
		
		comixInfo = _comixInfo;

		mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		View closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeButtonListener);
		
		TextView seriesTitleTextView = (TextView) findViewById(R.id.seriesTitleTextView);
		seriesTitleTextView.setText(comixInfo.seriesTitle);
		Comics[] comixInfosOfSameSerie;
		try {
			comixInfosOfSameSerie = comicsStorage.selectComicesBySeries(comixInfo.series);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			// On a read error the dialog still opens, showing the series title with no rows.
			comixInfosOfSameSerie = new Comics[0];
		}
		initWithComics(Arrays.asList(comixInfosOfSameSerie));
	}

	// Shows only the downloaded comics of the series
	private void initWithComics(List<Comics> comixInfosOfSameSerie) {
		// Filtering copies into a new list, so the fixed-size list passed in is never modified.
		List<Comics> downloadedComixInfosOfSameSerie = new ArrayList<Comics>();
		for(Comics currentComixInfo : comixInfosOfSameSerie) {
			if (currentComixInfo.isDownloaded) {
				downloadedComixInfosOfSameSerie.add(currentComixInfo);
			}
		}
		
		List<SerieDescriptionView> listOfSerieDescriptionView = new ArrayList<SerieDescriptionView>();
		for(Comics currentComixInfo : downloadedComixInfosOfSameSerie) {
			listOfSerieDescriptionView.add(new SerieDescriptionView(activity, this, currentComixInfo));
		}
		// Old rows are removed before the new ones are added, so a second call replaces the rows
		// rather than appending. An empty list leaves the layout empty.
		mainLinearLayout.removeAllViews();
		for (SerieDescriptionView childView : listOfSerieDescriptionView) {
			mainLinearLayout.addView(childView);
		}
	}
	
	private View.OnClickListener closeButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
}
