/*
 * Popup that shows one comic's details, cover and page thumbnails, other comics from its series
 * and random picks from other series, with buy, share and print-order buttons. show fills the text
 * and listeners on the UI thread. LoadImagesThread then fetches the lists and bitmaps in the
 * background and posts every view change back through the activity. A static flag lets only one
 * such dialog be shown at a time across all instances. onStop clears that flag and, in rating
 * mode, sends the rating bar's value to the server, recording it locally only on success.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.UIMethods;
import com.dorvifen.data.Comics;
import com.dorvifen.db.RatingOpenHelper;
import com.dorvifen.network.Images;
import com.dorvifen.network.Network;
import com.dorvifen.service.AuthService;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.util.ArrayUtils;
import com.dorvifen.views.BuyButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ComicPopupDialog extends Dialog {

	private final static String TAG = "ComicPopupDialog";
	private final static String CORRECT_ANSWER_ADD_RATING = "rating updated";
	/**
	 * Sizes the page-cover and other-titles button arrays; each array is filled from exactly four
	 * layout ids.
	 */
	private final static int MAX_NUMBER_OF_OTHER_TITLES = 4;
	private final static int NUMBER_OF_ALSO_LIKE_THIS_COMIXES = 4;
	/**
	 * Static, so it is shared by all instances: show sets it, onStop clears it, and while it is
	 * true any instance's show does nothing.
	 */
	private static boolean isShown = false;
	private Comics comics;
	/**
	 * In rating mode the rating bar is editable, the buy button is disabled, related covers get no
	 * click listener and the rating is sent on stop.
	 */
	private boolean userCanRate;
	private Activity activity;
	private ImageView comixCoverImageView;
	private ImageButton coverImageButton[] = new ImageButton[MAX_NUMBER_OF_OTHER_TITLES];
	private ImageButton otherImageButton[] = new ImageButton[MAX_NUMBER_OF_OTHER_TITLES];
	private ImageButton alsoImageButton[] = new ImageButton[NUMBER_OF_ALSO_LIKE_THIS_COMIXES];
	/**
	 * Holds the loaded page thumbnails; its length of four drives the loadThumbs loop.
	 */
	private Bitmap coverBitmap[] = new Bitmap[MAX_NUMBER_OF_OTHER_TITLES];
	private RatingBar ratingBar;
	private ComicsStorage storage;

	private View.OnClickListener closeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Leaves comics null, so setComicsId must succeed before show, because initUI reads comics'
	 * fields directly.
	 */
	public ComicPopupDialog(Activity activity) {
		this(activity, null, false);
	}

	public ComicPopupDialog(Activity activity, Comics comics, boolean canRate) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.activity = activity;
		ComicsApplication application = (ComicsApplication) activity.getApplication();
		storage = application.getComicsStorage();
		this.comics = comics;
		userCanRate = canRate;
		setContentView(R.layout.comix_description);
	}

	/**
	 * The storage lookup's IOException propagates to the caller instead of being shown as an
	 * alert.
	 */
	public ComicPopupDialog(Activity activity, long comicsId, boolean canRate) throws IOException {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.activity = activity;
		ComicsApplication application = (ComicsApplication) activity.getApplication();
		storage = application.getComicsStorage();
		this.comics = storage.get(comicsId);
		userCanRate = canRate;
		setContentView(R.layout.comix_description);
	}

	public void setComicsId(long comicsId) {
		try {
			// On failure comics keeps its previous value and an I/O alert is shown.
			comics = storage.get(comicsId);
		} catch (IOException ex) {
			UIMethods.showIOExceptionAlert(activity);
			ex.printStackTrace();
		}
	}

	@Override
	public void show() {
		if (!isShown) {
			long time = System.currentTimeMillis();
			isShown = true;
			super.show();
			// An IllegalArgumentException from initUI is only logged; the dialog stays open, and
			// views after the failing step stay unfilled.
			try {
				initUI();
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, ex.getMessage());
			}
			// Prints the time of super.show plus initUI in milliseconds; background image loading
			// has only just started and is not included.
			System.out.println("TIME == " + (System.currentTimeMillis() - time));
		} else {
			Log.d(TAG, "Dialog with comic description is shown, close it to create another dialog");
		}
	}

	private void initUI() {
		IncludedScrollView dialogScrollView = (IncludedScrollView) findViewById(R.id.dialogScrollView);
		IncludedScrollView includedTextScrollView = (IncludedScrollView) findViewById(R.id.textScrollView);
		dialogScrollView.setIncludedScrollView(includedTextScrollView);

		TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
		// Description and title are rendered as HTML, so markup in them is interpreted, not shown
		// as text.
		descriptionTextView.setText(Html.fromHtml(comics.description));

		TextView publisherTextView = (TextView) findViewById(R.id.publisherTextView);
		publisherTextView.setText(activity.getString(R.string.publisher) + comics.publisher);

		TextView authorTextView = (TextView) findViewById(R.id.authorsTextView);
		authorTextView.setText(activity.getString(R.string.authors_name) + comics.author);

		TextView languageTextView = (TextView) findViewById(R.id.languageTextView);
		languageTextView.setText(activity.getString(R.string.language) + comics.language);

		TextView genreTextView = (TextView) findViewById(R.id.genreTextView);
		genreTextView.setText(activity.getString(R.string.genre) + comics.genre);

		TextView numberOfPagesTextView = (TextView) findViewById(R.id.numberOfPagesTextView);
		numberOfPagesTextView
				.setText(activity.getString(R.string.number_of_pages) + comics.pageCount);

		TextView comixTitleTextView = (TextView) findViewById(R.id.comixTitleTextView);
		comixTitleTextView.setText(Html.fromHtml(comics.title));

		FrameLayout closeButtonLayout = (FrameLayout) findViewById(R.id.closeButtonLayout);
		closeButtonLayout.setOnClickListener(closeButtonListener);

		comixCoverImageView = (ImageView) findViewById(R.id.comixCoverImageView);
		comixCoverImageView.setBackgroundResource(R.drawable.comix_cover_90_135);

		coverImageButton[0] = (ImageButton) findViewById(R.id.coverImageButton1);
		coverImageButton[1] = (ImageButton) findViewById(R.id.coverImageButton2);
		coverImageButton[2] = (ImageButton) findViewById(R.id.coverImageButton3);
		coverImageButton[3] = (ImageButton) findViewById(R.id.coverImageButton4);

		// comics.imageLargeUrls must hold at least four entries; the page number passed to each
		// listener is 1-based.
		for (int i = 0; i < coverImageButton.length; i++) {
			coverImageButton[i].setBackgroundResource(R.drawable.comix_cover_90_135);
			coverImageButton[i].setOnClickListener(new CoverImageButtonListener(activity, i + 1,
					comics.imageLargeUrls[i]));
		}

		alsoImageButton[0] = (ImageButton) findViewById(R.id.alsoImageButton1);
		alsoImageButton[1] = (ImageButton) findViewById(R.id.alsoImageButton2);
		alsoImageButton[2] = (ImageButton) findViewById(R.id.alsoImageButton3);
		alsoImageButton[3] = (ImageButton) findViewById(R.id.alsoImageButton4);

		otherImageButton[0] = (ImageButton) findViewById(R.id.otherImageButton1);
		otherImageButton[1] = (ImageButton) findViewById(R.id.otherImageButton2);
		otherImageButton[2] = (ImageButton) findViewById(R.id.otherImageButton3);
		otherImageButton[3] = (ImageButton) findViewById(R.id.otherImageButton4);

		BuyButton buyButton = (BuyButton) findViewById(R.id.buyButton);
		buyButton.setTextColor(Color.WHITE);
		buyButton.initWithComixInfo(comics, activity);
		// Buying is possible only outside rating mode.
		buyButton.setEnabled(!userCanRate);

		ImageButton shareFacebookButton = (ImageButton) findViewById(R.id.shareFacebookButton);
		shareFacebookButton.setOnClickListener(new ShareFacebookListener(activity, comics));

		ImageButton shareTwitterButton = (ImageButton) findViewById(R.id.shareTwitterButton);
		shareTwitterButton.setOnClickListener(new ShareTwitterListener(activity, comics));

		ImageButton shareEmailButton = (ImageButton) findViewById(R.id.shareEmailButton);
		shareEmailButton.setOnClickListener(new ShareEmailListener(activity, comics));

		ImageButton buyPrintCopyButton = (ImageButton) findViewById(R.id.buyPrintCopyButton);
		buyPrintCopyButton.setOnClickListener(new BuyPrintCopyListener(activity, comics));

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		ratingBar.setIsIndicator(!userCanRate);
		// Scales a rating on a 0 to 5 scale to the bar's star count; for example, a rating of 3 on
		// a 10-star bar shows 6 stars, and on a 5-star bar shows 3.
		ratingBar.setRating((float) comics.rating * ratingBar.getNumStars() / 5);
		// Each initUI call, including every reInit, starts a fresh loader thread.
		new LoadImagesThread().start();
	}

	/**
	 * Called from a related-comic click on the UI thread; it rebinds every view and listener of
	 * this same dialog to the new comic.
	 */
	private void reInit(Comics _comixInfo) {
		comics = _comixInfo;
		initUI();
	}

	@Override
	public void onStop() {
		// The flag is cleared before the rating request, so another dialog can open while the
		// request is still running.
		isShown = false;
		if (userCanRate) {
			new Thread() {
				@Override
				public void run() {
					try {
						final AuthService authService = AuthService.getInstance();
						// The bar value is truncated, so 3.5 stars are sent as 3.
						int rating = (int) ratingBar.getRating();
						boolean result = addRating(authService.getLoggedUserId(), comics.id,
								rating);
						if (result) {
							// The local rating record is written only after the server confirms.
							RatingOpenHelper ratingOpenHelper = new RatingOpenHelper(getContext());
							ratingOpenHelper.addRating(authService.getLoggedUserId(), comics.id,
									rating);
							UIMethods.showSuccessMessage(activity, R.string.add_rating_successfull);
						} else {
							UIMethods.showErrorMessage(activity, R.string.add_rating_failed);
						}
					} catch (IOException ex) {
						UIMethods.showIOExceptionAlert(activity);
						ex.printStackTrace();
					}
				}
			}.start();
		}
	}

	private boolean addRating(int userId, long bookId, int rating) throws IOException {
		Log.i(TAG, "Going to add rating of book. User id = " + userId + ", book id = "
				+ bookId + ", rating = " + rating);
		// For example, user 7, book 42 and rating 3 give "...&user_id=7&book_id=42&rating=3".
		String urlStr = String
				.format("http://comics.example/app/addrating.html?sec=addratingphone&user_id=%d&book_id=%d&rating=%d",
						userId, bookId, rating);
		Log.i(TAG, "Request " + urlStr);
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		String answer = Network.readAnswer(is);
		// Drops the answer's last character, its closing newline; an empty answer stays empty.
		if (!answer.isEmpty())
			answer = answer.substring(0, answer.length() - 1);
		Log.i(TAG, "Answer: " + answer);
		return answer.equals(CORRECT_ANSWER_ADD_RATING);
	}

	/**
	 * Background loader that builds both related lists first, then shows or hides the series
	 * section. It then loads the main cover, the four page thumbnails, the series covers and the
	 * also-like covers, in that order. All fetching happens on this thread; views are touched only
	 * through runOnUiThread.
	 */
	private class LoadImagesThread extends Thread {

		private static final String TAG = "LoadImagesThread";
		private List<Comics> alsoLikeThisComixInfos;
		private List<Comics> otherComixInfos;

		@Override
		public void run() {
			// A storage failure makes either list empty, which hides the series section and leaves
			// all its buttons invisible.
			alsoLikeThisComixInfos = getAlsoLikeThisComixInfos();
			otherComixInfos = getAnotherComicesFromSeries();
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View otherTitlesImageView = findViewById(R.id.otherTitlesImageView);
					View seriesLinearLayout = findViewById(R.id.seriesLinearLayout);

					// The series header and row are hidden when the series has no other comic.
					otherTitlesImageView.setVisibility(otherComixInfos.isEmpty() ? View.GONE
							: View.VISIBLE);
					seriesLinearLayout.setVisibility(otherComixInfos.isEmpty() ? View.GONE
							: View.VISIBLE);
				}
			});
			loadCover();
			loadThumbs();
			loadOtherTitles();
			loadAlsoLikeThis();
		}

		private List<Comics> getAlsoLikeThisComixInfos() {
			List<Comics> comixWithoutSeries;
			try {
				comixWithoutSeries = new ArrayList<Comics>(Arrays.asList(storage
						.selectAllComices()));
			} catch (IOException ex) {
				Log.e(TAG, ex.getMessage());
				return Collections.emptyList();
			}
			// Iterating backwards keeps the indexes of elements not yet checked valid while
			// removing. Every comic whose series matches this comic's series, this comic included,
			// is dropped.
			for (int i = comixWithoutSeries.size() - 1; i >= 0; i--) {
				if (comixWithoutSeries.get(i).series == comics.series) {
					comixWithoutSeries.remove(i);
				}
			}
			// Passes the count of four and the filtered list to ArrayUtils.selectRandom.
			return ArrayUtils.selectRandom(NUMBER_OF_ALSO_LIKE_THIS_COMIXES,
					comixWithoutSeries);
		}

		private List<Comics> getAnotherComicesFromSeries() {
			List<Comics> series;
			try {
				series = new ArrayList<Comics>(Arrays.asList(storage.selectComicesBySeries(comics.series)));
			} catch (IOException ex) {
				Log.e(TAG, ex.getMessage());
				return Collections.emptyList();
			}
			// List.remove(Object) drops the first element equal to the current comic by equals; if
			// none is equal, the list is unchanged.
			series.remove(comics);
			return series;
		}

		private void loadCover() {
			// setMessage only logs, so no progress text reaches the screen.
			setMessage(R.string.dialog_loading_main_cover);
			try {
				Bitmap comixCoverBitmap = Images.getMainEnlarge(getContext(), comics.thumbImage);
				setBitmap(comixCoverImageView, comixCoverBitmap);
			} catch (IOException ex) {
				// On failure the placeholder cover background is set again.
				setDefaultBitmap(comixCoverImageView);
				Log.e(TAG, "There was en error during loading comix main thumb. Use default.");
				ex.printStackTrace();
			}
		}

		private void loadThumbs() {
			for (int i = 0; i < coverBitmap.length; i++) {
				try {
					// comics.imageThumbUrls must hold at least four entries; the thumbnail number
					// is 1-based.
					coverBitmap[i] = Images.getThumb(getContext(), i + 1, comics.imageThumbUrls[i]);
					setBitmap(coverImageButton[i], coverBitmap[i]);
				} catch (IOException ex) {
					setDefaultBitmap(coverImageButton[i]);
					Log.e(TAG, "There was en error during loading comix thumb #" + i
							+ ". Use default.");
					ex.printStackTrace();
				}
			}
		}

		private void loadOtherTitles() {
			loadComix(otherComixInfos, otherImageButton);
		}

		private void loadAlsoLikeThis() {
			loadComix(alsoLikeThisComixInfos, alsoImageButton);
		}

		private void loadComix(List<Comics> comixInfos,
				final ImageButton[] imageButton) {
			// The loop runs over the buttons, not the list. Buttons past the list's end get their
			// parent set to INVISIBLE, which keeps its layout space. For example, with two series
			// comics, buttons 0 and 1 are filled and the parents of buttons 2 and 3 are hidden.
			for (int i = 0; i < imageButton.length; i++) {
				final ImageButton currentImageButton = imageButton[i];
				final boolean comicInfoExists = i < comixInfos.size();
				if (comicInfoExists) {
					final Comics currentComixInfo = comixInfos.get(i);
					// In rating mode no listener is set here, so a related cover cannot replace
					// the comic being rated.
					if (!userCanRate) {
						currentImageButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								reInit(currentComixInfo);
							}
						});
					}
					try {
						Bitmap bitmap = Images.getMainThumb(getContext(),
								currentComixInfo.thumbImage);
						setBitmap(currentImageButton, bitmap);
					} catch (IOException ex) {
						setDefaultBitmap(currentImageButton);
						ex.printStackTrace();
					}
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Visibility is applied to the button's parent view, so the button's
						// container is hidden as well.
						int visibility = comicInfoExists ? View.VISIBLE : View.INVISIBLE;
						((View) currentImageButton.getParent()).setVisibility(visibility);
					}
				});
			}
		}

		private void setDefaultBitmap(final ImageView imageView) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					imageView.setBackgroundResource(R.drawable.comix_cover_90_135);
				}
			});
		}

		private void setBitmap(final ImageView imageView, final Bitmap bitmap) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Clears the placeholder background so only the loaded bitmap shows.
					imageView.setBackgroundResource(0);
					imageView.setImageBitmap(bitmap);
				}
			});
		}

		/**
		 * Only logs the message under this thread's tag.
		 */
		private void setMessage(String message) {
			Log.d(TAG, message);
		}

		private void setMessage(int messageId) {
			setMessage(activity.getString(messageId));
		}
	}
}
