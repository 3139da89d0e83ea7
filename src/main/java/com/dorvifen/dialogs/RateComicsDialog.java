/*
 * Shows a modal view of one comic loaded from the comics storage: title, cover, publisher,
 * authors, page count, a rating bar, share and buy buttons, covers of other comics in the same
 * series, and up to four suggested comics. A caller must pass an id to setComicsId before the
 * dialog is shown, because onStart runs initUI, which throws when no comic is loaded. Tapping a
 * series or suggested cover swaps the loaded comic and refills every view in place without closing
 * the dialog. The rating bar counts a new rating only for a logged-in user with no stored rating,
 * and callers read the outcome through isRatingChanged and getRating.
 */
package com.dorvifen.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.comixdescription.IncludedScrollView;
import com.dorvifen.data.Comics;
import com.dorvifen.db.RatingOpenHelper;
import com.dorvifen.network.Images;
import com.dorvifen.options.OptionsActivity;
import com.dorvifen.service.AuthService;
import com.dorvifen.storage.ComicsMapping;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.views.ComicsView;
import com.dorvifen.views.UrlImageView;

import java.io.IOException;
import java.util.List;

public class RateComicsDialog extends Dialog {

    private static final String TAG = RateComicsDialog.class.getSimpleName();
    
    /**
     * Bundle keys under which onSaveInstanceState stores the flag, the raw bar value and the comic
     * id, read back by onRestoreInstanceState.
     */
    private static final String COMICS_ID = "comics_id";
    private static final String RATING_CHANGED = "rating_changed";
    private static final String RATING = "rating";
    
    /**
     * Sentinel for no comic: setComicsId ignores it, and initUI rejects a comic that carries it.
     */
    public static final long ILLEGAL_ID = -1;

    private final ComicsDialogController dialogController = new ComicsDialogController();
    private final ComicsApplication application = ComicsApplication.getInstance();
    
    private TextView title;
    private com.dorvifen.views.UrlImageView cover;
    private TextView publisher;
    private TextView authors;
    private TextView numberOfPages;
    private RatingBar rating;
    
    private LinearLayout otherComices;
    
    private IncludedScrollView scroll;
    private View otherComicesHeader;
    private Comics comics;
    
    private View close;
    
    /**
     * Four image slots filled in onCreate; their count also caps how many suggestions
     * loadOtherComices asks the controller for.
     */
    private com.dorvifen.views.UrlImageView[] alsoLikeImages;
    
    private ComicsStorage storage;
    private RatingOpenHelper ratingOpenHelper;
    private final Activity parent;
    
    /**
     * Held so stopUI can cancel a share that is still running when the dialog stops or switches
     * comics; only the most recent task is kept.
     */
    private AsyncTask<?, ?, ?> shareViaTwitterTask;
    /**
     * True only after a logged-in user with no stored rating moves the bar during the current
     * load; initUI clears it each time content is loaded.
     */
    private boolean isRatingChanged;

    private final RatingBar.OnRatingBarChangeListener onRatingChanged = new RatingBar.OnRatingBarChangeListener() {

        // Programmatic changes such as the setRating calls in initUI arrive with fromUser false
        // and are ignored. A guest's touch resets the bar to 0 and opens the login prompt; a user
        // with a stored rating gets a toast, the flag stays as it was, and the bar keeps the
        // touched value.
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (fromUser) {
                AuthService authService = AuthService.getInstance();
                
                if (!authService.isLoggedIn()) {
                    ratingBar.setRating(0);
                    requestLogin();
                } else {
                    boolean isRatingExists = ratingOpenHelper.doesRatingExist(authService.getLoggedUserId(), comics.id);
                    
                    if (isRatingExists) {
                        showShortToast("You have already rated this comic");
                    } else {
                        isRatingChanged = true;
                    }
                    
                }
            }
        }
        
    };
    
    private final View.OnClickListener onCloseClick = new View.OnClickListener() {

        public void onClick(View v) {
            dismiss();
        }
        
    };
    
    private final View.OnClickListener onShareViaFacebook = new View.OnClickListener() {

        public void onClick(View v) {
            dialogController.shareViaFacebook(parent, comics);
        }
        
    };
    
    private final View.OnClickListener onShareViaTwitter = new View.OnClickListener() {

        public void onClick(View v) {
            // The returned task is stored so stopUI can cancel it; a second tap replaces the
            // reference to the first task.
            shareViaTwitterTask = dialogController.shareViaTwitter(getContext(), comics);
        }
        
    };
    
    private final View.OnClickListener onShareViaEmail = new View.OnClickListener() {

        public void onClick(View v) {
            dialogController.shareViaEmail(getContext(), comics);
        }
        
    };
    
    private final View.OnClickListener onBuyPrintCopy = new View.OnClickListener() {

        public void onClick(View v) {
            dialogController.buyPrintCopy(getContext(), comics.id);
        }
        
    };
    
    /**
     * Storage and the rating database helper are set here, before onCreate, so setComicsId can be
     * called right after construction.
     */
    public RateComicsDialog(Activity _parent) {
        super(_parent);
        parent = _parent;
        storage = application.getComicsStorage();
        ratingOpenHelper = new RatingOpenHelper(getContext());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen setup runs before super.onCreate; requestWindowFeature below must still
        // precede setContentView, as Android requires for window features.
        Device.setFullscreen(this);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rate_comics_dialog);

        title = (TextView)findViewById(R.id.comixTitleTextView);

        close = findViewById(R.id.closeButton);

        close.setOnClickListener(onCloseClick);

        cover = (UrlImageView)findViewById(R.id.comixCoverImageView);

        publisher = (TextView)findViewById(R.id.publisherTextView);
        authors = (TextView)findViewById(R.id.authorsTextView);
        numberOfPages = (TextView)findViewById(R.id.numberOfPagesTextView);

        rating = (RatingBar)findViewById(R.id.ratingBar);

        scroll = (IncludedScrollView)findViewById(R.id.scroll);
        final IncludedScrollView textScroll = (IncludedScrollView)findViewById(R.id.textScrollView);
        scroll.setIncludedScrollView(textScroll);

        otherComicesHeader = findViewById(R.id.otherTitlesImageView);
        otherComices = (LinearLayout)findViewById(R.id.otherComices);
        alsoLikeImages = new UrlImageView[] {
                (UrlImageView)findViewById(R.id.alsoImage1),
                (UrlImageView)findViewById(R.id.alsoImage2),
                (UrlImageView)findViewById(R.id.alsoImage3),
                (UrlImageView)findViewById(R.id.alsoImage4)
        };
        
        View shareFacebook = findViewById(R.id.shareFacebookButton);
        shareFacebook.setOnClickListener(onShareViaFacebook);
        
        View shareTwitter = findViewById(R.id.shareTwitterButton);
        shareTwitter.setOnClickListener(onShareViaTwitter);
        
        View shareEmail = findViewById(R.id.shareEmailButton);
        shareEmail.setOnClickListener(onShareViaEmail);
        
        View buyPrintCopyButton = findViewById(R.id.buyPrintCopyButton);
        buyPrintCopyButton.setOnClickListener(onBuyPrintCopy);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        // The id is read from comics.id, so a comic must be loaded; the bar value is saved in star
        // units, not on the 0–5 scale.
        Bundle b = super.onSaveInstanceState();
        b.putBoolean(RATING_CHANGED, isRatingChanged);
        b.putFloat(RATING, rating.getRating());
        b.putLong(COMICS_ID, comics.id);
        return b;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        // The comic is set before super runs, since starting the dialog calls initUI, which throws
        // without a comic; a missing key yields ILLEGAL_ID, which setComicsId ignores.
        setComicsId(savedState.getLong(COMICS_ID, ILLEGAL_ID));
        super.onRestoreInstanceState(savedState);
        // super shows the dialog again, and initUI on its start clears the flag and the bar: the
        // user's new rating is put back after it.
        isRatingChanged = savedState.getBoolean(RATING_CHANGED, false);
        if (isRatingChanged)
            rating.setRating(savedState.getFloat(RATING));
    }
    
    public boolean isRatingChanged() {
        return isRatingChanged;
    }
    
    public int getRating() {
        // Scales the bar to a 0–5 integer, truncating: with 10 stars and a bar value of 7.0, 7 * 5
        // / 10 = 3.5 becomes 3.
        return (int)(rating.getRating() * 5 / rating.getNumStars());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Every start reloads all views from storage, so a reused dialog shows the comic's current
        // data.
        initUI();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        stopUI();
    }

    /**
     * On a read failure the dialog is dismissed, and the previously loaded comic, if any, stays in
     * the field.
     */
    public void setComicsId(long id) {
        if (id != ILLEGAL_ID) {
            try {
                comics = storage.get(id);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(getContext(), "Can't load comics", Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
    }

    public long getComicsId() {
        // Throws NullPointerException if no comic has been loaded yet.
        return comics.id;
    }
    
    private void initUI() {
        // Cleared first so every load, including a switch via a cover tap, starts with no pending
        // rating.
        isRatingChanged = false;
        
        // Fails fast when setComicsId never received a valid id, or when the first load failed.
        if (comics == null || comics.id == ILLEGAL_ID) {
            throw new IllegalStateException("Illegal comics Id");
        }

        title.setText(comics.title);
        cover.setImageUrl(Images.getMainThumbUrl(comics.thumbImage));
        
        final String url = Images.getLargeMainThumbUrl(comics.largeImage);
        // Tapping the cover opens the large image URL through the controller's listener.
        cover.setOnClickListener(new ComicsDialogController.ThumbClickListener(getContext(), url));
        
        publisher.setText(getStringResource(R.string.publisher) + comics.publisher);
        authors.setText(getStringResource(R.string.authors_name) + comics.author);
        numberOfPages.setText(getStringResource(R.string.number_of_pages) + comics.pageCount);
        final AuthService authService = AuthService.getInstance();
        
        // The stored rating is shown only to a user who has rated this comic before, scaled from
        // 0–5 to star units, so a rating of 4 on a 10-star bar becomes 8.0; everyone else sees an
        // empty bar.
        if (authService.isLoggedIn() &&
            ratingOpenHelper.doesRatingExist(authService.getLoggedUserId(), comics.id)) {
            rating.setRating(((float)comics.rating) * rating.getNumStars() / 5);
        } else {
            rating.setRating(0);
        }
        
        // Attached after the programmatic setRating; such calls would be ignored anyway, because
        // fromUser is false for them.
        rating.setOnRatingBarChangeListener(onRatingChanged);
        
        try {
            loadOtherComices();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(getContext(), "Can't read from storage", Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }

        // Returns the outer scroll to the top, so a switch started from a cover at the bottom
        // shows the new title first.
        scroll.fullScroll(View.FOCUS_UP);
    }

    private void loadOtherComices() throws IOException {
        
        // One cursor over all stored comics serves both lists; the mapping reads whichever row the
        // cursor is on, so each moveToPosition must come before fillFrom or the mapping getters.
        final Cursor c = storage.selectAll();
        final ComicsMapping mapping = new ComicsMapping(c);
        
        try {
            otherComices.removeAllViews();
            // Indices are cursor positions of other comics in this comic's series, excluding this
            // one; the header below is hidden when there are none.
            for (int index : dialogController.getAnotherFromSeriesIndices(c, mapping, comics.series, comics.id)) {
                c.moveToPosition(index);
                final ComicsView v = new ComicsView(parent, R.layout.comics_view_popup);
                v.fillFrom(mapping);
                v.getCover().setOnClickListener(new ShowComicsClickListener(mapping.getId()));
                otherComices.addView(v);
            }
            otherComicesHeader.setVisibility(otherComices.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            
            // Asks for at most as many suggestions as there are slots; with 2 results, slots 0 and
            // 1 show covers and slots 2 and 3 are hidden.
            final List<Integer> indices = dialogController.getAlsoLikeThisIndices(c, mapping, comics.series, alsoLikeImages.length);
            for (int i = 0; i < alsoLikeImages.length; ++i) {
                if (i < indices.size()) {
                    c.moveToPosition(indices.get(i));
                    alsoLikeImages[i].setVisibility(View.VISIBLE);
                    alsoLikeImages[i].setImageUrl(Images.getMainThumbUrl(mapping.getThumbImage()));
                    alsoLikeImages[i].setOnClickListener(new ShowComicsClickListener(mapping.getId()));
                } else {
                    alsoLikeImages[i].setVisibility(View.GONE);
                }
            }
            
        } finally {
            // Closed in finally, so the cursor is released even when building the views throws.
            c.close();
        }
    }
    
    private void stopUI() {
        // Null until a Twitter share has been started; cancel(true) allows the running task to be
        // interrupted.
        if (shareViaTwitterTask != null) {
            shareViaTwitterTask.cancel(true);
        }
    }
    
    private String getStringResource(int id) {
        return getContext().getString(id);
    }
    
    private void requestLogin() {
        // Shown over this dialog when a guest touches the rating bar; Login opens the options
        // screen on its login tab, and Cancel only closes the prompt.
        AlertDialog dialog = 
                new AlertDialog.Builder(getContext())
                .setTitle("Please, login")
                .setMessage("To rate the comics you have to be logged in")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), OptionsActivity.class);
                        intent.putExtra(OptionsActivity.TAB_TO_LOAD, OptionsActivity.LOGIN_TAB);
                        getContext().startActivity(intent);
                    }
                    
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    /**
     * Holds a comic id from the series list or a suggestion slot; a tap cancels any running share,
     * loads that comic and rebuilds the dialog in place.
     */
    private class ShowComicsClickListener implements View.OnClickListener {

        private final long comicsId;
        
        public ShowComicsClickListener(long _comicsId) {
            comicsId = _comicsId;
        }
        
        public void onClick(View v) {
            stopUI();
            setComicsId(comicsId);
            initUI();
        }
        
    }
    
    /**
     * Overloads show a short toast from literal text or from a string resource id.
     */
    private void showShortToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
    
    private void showShortToast(int id) {
        Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
    }
}
