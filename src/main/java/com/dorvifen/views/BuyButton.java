/*
 * A button that shows one comic's purchase state and changes its click action to match.
 * setComicsData or initWithComixInfo copy in the comic's id, title, price and downloaded and
 * bought flags. updateText then picks the label and listener: read when downloaded, download
 * progress when bought, a price to buy, or a free download. Buying asks for confirmation in a
 * dialog and requests the purchase through BillingController. Downloading marks the comic bought
 * in storage and starts ComicsLoader, and reading opens ReaderActivity with the id taken from the
 * view's tag.
 */
package com.dorvifen.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.data.Comics;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.storage.ComicsMapping;

import net.robotmedia.billing.BillingController;

public class BuyButton extends Button {
	private static final String TAG = BuyButton.class.getSimpleName();
	/**
	 * Application singleton read once per button; it supplies the loader, storage and network
	 * check used below.
	 */
	private final ComicsApplication application = ComicsApplication.getInstance();
	
	private long id;
	private String title;
	private String price;
	private boolean isDownloaded;
	private boolean isBought;
	
	public BuyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public void setComicsData(ComicsMapping comics) {
		this.id = comics.getId();
		this.title = comics.getTitle();
		this.price = comics.getPrice();
		this.isDownloaded = comics.isDownloaded();
		this.isBought = comics.isBought();
		
		updateText();
	}
	
	/**
	 * Same as the mapping overload but reads public fields; neither overload sets the tag, so a
	 * read click relies on init or a caller such as ComicsView.fillFrom having set it.
	 */
	public void setComicsData(Comics comics) {
		this.id = comics.id;
		this.title = comics.title;
		this.price = comics.price;
		this.isDownloaded = comics.isDownloaded;
		this.isBought = comics.isBought;
		
		updateText();
	}
	
	/**
	 * Maps a loader progress value to label and action: UNKNOWN or DOWNLOAD_ERROR offer Load, 100
	 * offers Read, and anything else shows a percentage with no click action, e.g. 42 gives "42%"
	 * and clicks do nothing.
	 */
	public void setDownloadProgress(int progress) {
		// UNKNOWN and DOWNLOAD_ERROR mean the download has not started yet
		if (progress == ComicsLoader.UNKNOWN || progress == ComicsLoader.DOWNLOAD_ERROR) {
            setText("Load");
            setOnClickListener(onDownloadClicked);
        } else {
        	// Progress values below zero other than UNKNOWN and DOWNLOAD_ERROR are shown as 0%.
        	int newProgress = Math.max(0, progress);
        	setText(newProgress + "%");
        	setOnClickListener(null);
        	// Overrides the percentage just set, so 100 ends as Read rather than "100%".
        	if (progress == 100) {
        		setText("Read");
        		setOnClickListener(onReadClicked);
        	}
        }
	}
	
	/**
	 * Also may be used as constructor replacement
	 */
	public void initWithComixInfo(Comics comics, Activity _activity) {
		this.id = comics.id;
		this.title = comics.title;
		this.price = comics.price;
		this.isDownloaded = comics.isDownloaded;
		this.isBought = comics.isBought;
		
		init();
	}
	
	/**
	 * Boxing id to Long here matters because onReadClicked casts the tag back to Long.
	 */
	public void init() {
		// The read action reads the comic id from the tag.
		setTag(id);
		updateText();
	}
	
	public void reInit() {
		init();
	}

	/**
	 * Branches are checked in order, so a downloaded comic shows Read whatever its price or bought
	 * flag. price must be a numeric string or parseDouble throws; "0" or "0.00" counts as free,
	 * while "1.99" shows "$1.99" and opens the buy flow.
	 */
	private void updateText() {
		ComicsLoader loader = application.getComicsLoader();
		
		if (isDownloaded) {
            setText("Read");
            setOnClickListener(onReadClicked);
        } else if (isBought) {
            // Bought but not yet downloaded, so the label follows the loader's current progress
            // for this id.
            setDownloadProgress(loader.getDownloadProgress(id));
        } else if (Double.parseDouble(price) != 0.0) {
            setText("$" + price);
            setOnClickListener(onBuyClicked);
        } else {
            setText(R.string.free_comix);
            setOnClickListener(onDownloadClicked);
        }
	}
	
	private final View.OnClickListener onBuyClicked = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            // Without a connection only a toast is shown and no dialog opens.
            if (!application.network().hasInternetConnection()) {
                Toast.makeText(getContext(), R.string.alert_title_failure, Toast.LENGTH_LONG).show();
                return;
            }

            final double priceValue = Double.parseDouble(price);
            final int messagemMask = priceValue == 0.0 ? R.string.buying_confirm_text_free : R.string.buying_confirm_text;
            final String msg = getContext().getString(messagemMask);
            Log.v(TAG, "Buy button clicked for " + id + " price=" + price);

            // The confirm text is a format string filled with the title and then the price.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.buying_confirm_title)
                    .setMessage(String.format(msg, title, price))
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.buying_confirm_buy_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a non-zero price starts a billing request; the product id is
                            // the comic id in decimal, so id 42 requests "42".
                            if (priceValue != 0.0) {
								String itemId = new String(new Long(id).toString());
                                BillingController.requestPurchase(getContext(), itemId, true, null);
                            }
                        }
                    })
                    .show();
		}
	};
	
	private final View.OnClickListener onDownloadClicked = new View.OnClickListener() {
        @Override
		public void onClick(View view) {
            // The comic is recorded as bought in storage before its download begins.
            application.getComicsStorage().setBoughtSilent(id, true);
            application.getComicsLoader().beginDownloadComics(id);
        }
	};
	
	private OnClickListener onReadClicked = new OnClickListener() {
        @Override
		public void onClick(View view) {
            Context context = view.getContext();
            // The progress dialog is shown only when the view lives in an Activity; ReaderActivity
            // is started either way.
            if (context instanceof Activity) {
                ((Activity) context).showDialog(ProgressActivityDialog.ID);
            }
			Intent nextIntent = new Intent(context, ReaderActivity.class);
            // The tag must hold the Long id set by init or ComicsView.fillFrom.
            nextIntent.putExtra(ReaderActivity.INTENT_EXTRA_ID, (Long) view.getTag());
			context.startActivity(nextIntent);
		}
	};

}
