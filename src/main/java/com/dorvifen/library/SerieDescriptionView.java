/*
 * Shows one issue of a series as a row in the series popup: title, page count, publisher, author,
 * language, a cover thumbnail and a rating bar. The read button and the cover share one
 * ReadComixListener built from the activity, the owning dialog and the comic, so either tap starts
 * the same read action. The attribute constructor only inflates the layout and binds no data.
 */
package com.dorvifen.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvifen.R;
import com.dorvifen.ReadComixListener;
import com.dorvifen.data.Comics;
import com.dorvifen.network.Images;
import com.dorvifen.views.BuyButton;
import com.dorvifen.views.UrlImageView;

public class SerieDescriptionView extends LinearLayout {
	private Activity activity;
	private Comics comixInfo;
	private UrlImageView comixCoverImageView;
	private ReadComixListener readListener;

	public SerieDescriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comic_of_series_description, this);
	}

	SerieDescriptionView(Activity _activity, SeriesPopupDialog _dialog, Comics _comixInfo) {
		super(_activity);
		
		activity = _activity;
		comixInfo = _comixInfo;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comic_of_series_description, this);
		
		TextView issueTextView = (TextView) findViewById(R.id.issueTextView);
		issueTextView.setText(comixInfo.title);
		TextView pagesTextView = (TextView) findViewById(R.id.pagesTextView);
		pagesTextView.setText(comixInfo.pageCount);
		TextView publisherTextView = (TextView) findViewById(R.id.publisherTextView);
		publisherTextView.setText(comixInfo.publisher);
		TextView authorTextView = (TextView) findViewById(R.id.authorTextView);
		authorTextView.setText(comixInfo.author);
		TextView languageTextView = (TextView) findViewById(R.id.languageTextView);
		languageTextView.setText(comixInfo.language);
		

		// A single listener instance serves both the button and the cover. It gets the dialog as
		// well as the activity.
		readListener = new ReadComixListener(activity, _dialog, comixInfo);
		BuyButton readButton = (BuyButton) findViewById(R.id.readButton);
		readButton.setOnClickListener(readListener);
		readButton.setTextColor(Color.WHITE);

		comixCoverImageView = (UrlImageView) findViewById(R.id.comixCoverImageView);
		comixCoverImageView.setImageUrl(Images.getMainThumbUrl(comixInfo.thumbImage));
		comixCoverImageView.setOnClickListener(readListener);

		// Scale the 0..5 rating to the number of stars of the bar
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		// The cast to float comes before the multiply and divide, so the fraction is kept. A
		// rating of 4 on a 10-star bar gives 4 * 10 / 5 = 8, and 3 on a 4-star bar gives 2.4.
		ratingBar.setRating((float)comixInfo.rating * ratingBar.getNumStars() / 5);
	}
	
	/**
	 * Lets a holder get back the comic this row was built for.
	 */
	Comics getComixInfo() {
		return comixInfo;
	}
}
