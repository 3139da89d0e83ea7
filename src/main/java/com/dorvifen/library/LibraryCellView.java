/*
 * Builds one cell of the library grid for a series. The full constructor inflates the cell layout
 * and shows the cover thumbnail, the series title and the number of downloaded issues; when no
 * comic is given, it hides every part instead. The count comes from asking the application's
 * comics storage for every comic of the series and subtracting the ones not yet downloaded.
 * Tapping the cover opens a SeriesPopupDialog for the same comic. After the layout is inflated,
 * the title size is tuned by screen size class and density.
 */
package com.dorvifen.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.data.Comics;
import com.dorvifen.network.Images;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.views.UrlImageView;

import java.io.IOException;

public class LibraryCellView extends FrameLayout {
	private static final String TAG = "LibraryCellView";
	
	private LibraryActivity activity;
	
	private Comics comixInfo;
	private ComicsStorage comicsStorage;
	
	/**
	 * Only inflates the layout. activity, comixInfo and comicsStorage stay null, so no data is
	 * bound and the cover gets no click listener.
	 */
	public LibraryCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_cell, this);
	}
	
	/**
	 * The activity's application must be a ComicsApplication or the cast fails. The storage is
	 * fetched before initUI because the downloaded count reads from it.
	 */
	LibraryCellView(LibraryActivity _activity, Comics _comixInfo) {
		super(_activity);
		
		activity = _activity;
		comixInfo = _comixInfo;
		
		ComicsApplication application = (ComicsApplication)_activity.getApplication();
		comicsStorage = application.getComicsStorage();

		initUI();
	}

	private OnClickListener coverListener = new OnClickListener() {
		public void onClick(View v) {
			SeriesPopupDialog dialog = new SeriesPopupDialog(activity, comixInfo);
			dialog.show();
		}
	};

	private void initUI() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_cell, this);
		UrlImageView coverImageView = (UrlImageView) findViewById(R.id.coverImageView);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		TextView numberOfComixTextView = (TextView) findViewById(R.id.numberOfComixTextView);
		View blackCircleLayout = findViewById(R.id.blackCircleLayout);
		// A null comic yields a placeholder cell. INVISIBLE keeps its space in the grid but shows
		// nothing and attaches no listener.
		if (comixInfo == null) {
			coverImageView.setVisibility(INVISIBLE);
			titleTextView.setVisibility(INVISIBLE);
			numberOfComixTextView.setVisibility(INVISIBLE);
			blackCircleLayout.setVisibility(INVISIBLE);
		} else {
			coverImageView.setOnClickListener(coverListener);

			coverImageView.setImageUrl(Images.getMainThumbUrl(comixInfo.thumbImage));
			titleTextView.setText(comixInfo.seriesTitle);
			
			// Adjust the title text size to the screen size and density
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int dpiClassification = metrics.densityDpi;
			// Only the listed combinations change the size. For example, a normal screen at 240
			// dpi, or a large screen at 240 dpi, keeps the size set in the layout.
			if ((getResources().getConfiguration().screenLayout &
				 Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
				if (dpiClassification == DisplayMetrics.DENSITY_MEDIUM) {	// 160
					titleTextView.setTextSize(13);
				} else if (dpiClassification == DisplayMetrics.DENSITY_LOW) {	// 120
					titleTextView.setTextSize(16);
				}
			} else if ((getResources().getConfiguration().screenLayout &
					 Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
				if (dpiClassification == DisplayMetrics.DENSITY_XHIGH) {	// 320
					titleTextView.setTextSize(11);
				}
			} else if ((getResources().getConfiguration().screenLayout &
					 Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
				titleTextView.setTextSize(14);
			}
			
			numberOfComixTextView.setText("" + getNumOfComixInThisSeries());
		}
	}

	/**
	 * Starts from the series size and subtracts each comic not downloaded: 5 comics with 2
	 * downloaded gives 5 - 3 = 2. A storage read error is logged and shown as 0.
	 */
	private int getNumOfComixInThisSeries() {
		Comics[] comixInfosOfSameSerie;
		try {
			 comixInfosOfSameSerie = comicsStorage.selectComicesBySeries(comixInfo.series);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return 0;
		}
		int numOfDownloadedComixInThisSeries = comixInfosOfSameSerie.length;
		for (Comics currentComixInfo : comixInfosOfSameSerie) {
			if (currentComixInfo.isDownloaded == false) {
				numOfDownloadedComixInThisSeries--;
			}
		}
		return numOfDownloadedComixInThisSeries;
	}
}
