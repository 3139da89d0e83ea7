/*
 * A card showing one comic: its cover, title, HTML description, rating and a BuyButton. Each
 * constructor inflates a layout, the default or one passed in, and keeps references to the child
 * views found by id. fillFrom then fills those children from a ComicsMapping, and the getters let
 * callers adjust them directly.
 */
package com.dorvifen.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvifen.R;
import com.dorvifen.network.Images;
import com.dorvifen.storage.ComicsMapping;

public class ComicsView extends LinearLayout {
    private static final int DEFAULT_LAYOUT_ID = R.layout.comics_view;

    private UrlImageView cover;
    private TextView header;
    private TextView description;
    private RatingBar rating;
    private BuyButton buy;
	public ComicsView(Context context) {
		this(context, DEFAULT_LAYOUT_ID);
	}

	/**
	 * Lets callers use another layout, which must contain the same ids and view types listed at
	 * fillFrom.
	 */
	public ComicsView(Context context, int layoutId) {
		super(context);
		initialize(layoutId);
	}

	public ComicsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(DEFAULT_LAYOUT_ID);
	}

    public UrlImageView getCover() {
        return this.cover;
    }

    public TextView getHeader() {
        return this.header;
    }

    public TextView getDescription() {
        return this.description;
    }

    public RatingBar getRating() {
        return this.rating;
    }

    public BuyButton getBuy() {
        return this.buy;
    }

    /**
     * Fills current view with passed data. Note: current view must have
     * appropriate view elements: <br/>
     * <ul>
     * <li>comixCoverImageView: UrlImageView</li>
     * <li>titleTextView: TextView</li>
     * <li>descriptionTextView: TextView</li>
     * <li>ratingBarView: RatingBar</li>
     * <li>buyButton: BuyButton</li>
     * </ul>
     */
    public void fillFrom(ComicsMapping comics) {
        cover.setImageUrl(Images.getMainThumbUrl(comics.getThumbImage()));
        header.setText(comics.getTitle());
        // The description is rendered from HTML markup rather than shown as raw text.
        description.setText(Html.fromHtml(comics.getDescription()));
        rating.setRating((float) comics.getRating());
        buy.setComicsData(comics);
        // BuyButton's read action takes the comic id from this tag.
        buy.setTag(comics.getId());
    }

    private void initialize(int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added as this LinearLayout's only child, so layout
        // parameters on the layout's root element are dropped.
        View view = layoutInflater.inflate(layoutId, null);

        cover = (UrlImageView) view.findViewById(R.id.comixCoverImageView);
        header = (TextView) view.findViewById(R.id.titleTextView);
        description = (TextView) view.findViewById(R.id.descriptionTextView);
        rating = (RatingBar) view.findViewById(R.id.ratingBarView);
        // A missing id yields null here and the next line throws; a view of the wrong type throws
        // ClassCastException.
        buy = (BuyButton) view.findViewById(R.id.buyButton);
        buy.setTextColor(Color.WHITE);

        addView(view);
    }
}
