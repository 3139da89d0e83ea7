package com.dorvifen.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.UIMethods;
import com.dorvifen.comixdescription.BuyPrintCopyListener;
import com.dorvifen.data.Comics;
import com.dorvifen.network.facebook.ComixFacebookIntegrator;
import com.dorvifen.storage.ComicsMapping;
import com.dorvifen.util.ArrayUtils;
import com.dorvifen.util.PhotoLoader;
import com.dorvifen.util.WaitDialogPhotoCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of a comic's dialog: sharing, buying a printed copy, showing a large image and
 * choosing the related comics.
 */
public class ComicsDialogController {

    private static final String TAG = ComicsDialogController.class.getSimpleName();

    private static final String TWEET_URL = "https://twitter.com/intent/tweet";

    public static void shareViaFacebook(Activity activity, Comics comics) {
        new ComixFacebookIntegrator(activity).publishStream(comics);
    }

    /**
     * Opens the tweet page with the comic's title and link once the task runs; a task cancelled
     * before that opens nothing.
     */
    public static AsyncTask<?, ?, ?> shareViaTwitter(final Context context, final Comics comics) {
        return new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... params) {
                return Uri.parse(TWEET_URL).buildUpon()
                        .appendQueryParameter("text", comics.title)
                        .appendQueryParameter("url", comics.url)
                        .build();
            }

            @Override
            protected void onPostExecute(Uri tweet) {
                Log.v(TAG, "share via twitter " + tweet);
                context.startActivity(new Intent(Intent.ACTION_VIEW, tweet));
            }
        }.execute();
    }

    public static void shareViaEmail(Context context, Comics comics) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, comics.title);
        intent.putExtra(Intent.EXTRA_TEXT, comics.title + "\n" + comics.url);
        context.startActivity(Intent.createChooser(intent, "Send e-mail"));
    }

    /**
     * The request and its answers are BuyPrintCopyListener's; they are shown in the activity
     * that the context (a dialog's context wraps it) belongs to.
     */
    public static void buyPrintCopy(Context context, long comicsId) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity activity = (Activity) context;
        try {
            Comics comics = ComicsApplication.getInstance().getComicsStorage().get(comicsId);
            new BuyPrintCopyListener(activity, comics).onClick(null);
        } catch (IOException ex) {
            UIMethods.showErrorMessage(activity, R.string.io_exception);
            ex.printStackTrace();
        }
    }

    /**
     * Positions in cursor of the comics of series, except comic id.
     */
    public List<Integer> getAnotherFromSeriesIndices(Cursor cursor, ComicsMapping mapping, int series, long id) {
        List<Integer> indices = new ArrayList<Integer>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (mapping.getSeries() == series && mapping.getId() != id) {
                indices.add(cursor.getPosition());
            }
        }
        return indices;
    }

    /**
     * count random positions in cursor of comics outside series (all of them when there are
     * fewer).
     */
    public List<Integer> getAlsoLikeThisIndices(Cursor cursor, ComicsMapping mapping, int series, int count) {
        List<Integer> indices = new ArrayList<Integer>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (mapping.getSeries() != series) {
                indices.add(cursor.getPosition());
            }
        }
        return ArrayUtils.selectRandom(count, indices);
    }

    /**
     * Shows the image at url in a dialog of its own, with a wait dialog while it loads; a click
     * on the image closes it.
     */
    public static class ThumbClickListener implements View.OnClickListener {

        private final Context context;
        private final String url;

        public ThumbClickListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            final ImageView image = new ImageView(context);
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(image);

            PhotoLoader loader = ComicsApplication.getInstance().getPhotoLoader();
            loader.loadPhoto(image.hashCode(), url, new WaitDialogPhotoCallback(context, new PhotoLoader.CallbackAdapter() {

                @Override
                public void onLoaded(Bitmap bmp) {
                    image.setImageBitmap(bmp);
                    dialog.show();
                }

                @Override
                public void onError(Exception error) {
                    Log.e(TAG, "Can't load " + url, error);
                    Toast.makeText(context, R.string.io_exception_loading_preview_image, Toast.LENGTH_LONG).show();
                }
            }));
        }
    }
}
