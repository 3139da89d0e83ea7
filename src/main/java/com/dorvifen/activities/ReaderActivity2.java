/*
 * Shows the pages of one stored comic in a Gallery. onCreate either reuses the State handed over
 * by onRetainNonConfigurationInstance after a configuration change, or builds one from the
 * intent's comic id: a Zip4JComicsReader over the comic's file, wrapped in an XorComicsReader.
 * ImageAdapter asks that reader for the page count and, for each gallery position, opens that
 * page's stream, reads it fully and decodes it into a bitmap. Resume, pause and stop each dismiss
 * ProgressActivityDialog.
 */
package com.dorvifen.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvifen.R;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.storage.ComicsReader;
import com.dorvifen.storage.ComicsStorage;
import com.dorvifen.storage.XorComicsReader;
import com.dorvifen.storage.Zip4JComicsReader;
import com.dorvifen.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class ReaderActivity2 extends Activity {

    private static final String TAG = "ReaderActivity2";

    /**
     * Holds the reader so it outlives a configuration change: onRetainNonConfigurationInstance
     * returns this object and the next onCreate takes it back instead of opening the comic again.
     */
    private static class State {

        public ComicsReader reader;

    }

    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity);

        // On a first launch this is null, so the instanceof test fails and a fresh state is built
        // from the intent.
        Object o = getLastNonConfigurationInstance();
        if (o instanceof State) {
            state = (State) o;
        } else {
            try {
                state = createState(getIntent());
            } catch (Exception e) {
                // Any failure opening the comic ends the activity after a toast. The return is
                // needed so the gallery setup below never runs with a null state.
                Log.e(TAG, e.getMessage());
                Toast.makeText(this, "Can't load comics", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        Gallery gallery = (Gallery)findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this, state.reader));

    }

    @Override
    protected void onResume() {
        super.onResume();
        ProgressActivityDialog.dismiss(this);
    }

    @Override
    protected void onPause() {
        ProgressActivityDialog.dismiss(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ProgressActivityDialog.dismiss(this);
        super.onStop();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the same State object, and so the same reader, to the instance created after the
        // configuration change.
        return state;
    }

    private State createState(Intent intent) throws Exception {

        State state = new State();

        // 70 is the id used when the intent carries no id extra.
        int id = intent.getIntExtra(ReaderActivity.INTENT_EXTRA_ID, 70);

        state.reader = new Zip4JComicsReader(ComicsStorage.getComicsFile(this, id));
        // state.reader is reassigned so the adapter only ever sees the wrapper, and every page it
        // opens goes through XorComicsReader.
        state.reader = new XorComicsReader(state.reader, "UnbreakAble ;)".hashCode(), 1024);

        return state;

    }

    /**
     * Gallery positions are page indexes: getItem and getItemId both return the position itself.
     */
    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter(Context c, ComicsReader reader) {
            this.reader = reader;
            this.context = c;
        }

        public int getCount() {
            return this.reader.getPageCount();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int page, View view, ViewGroup parent) {

            ImageView image;
            // A recycled ImageView is reused; anything else, such as null on first use, gets a new
            // one.
            if(view instanceof ImageView) {
                image = (ImageView)view;
            } else {
                image = new ImageView(this.context);
            }

            image.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            // A failed page is logged and shows nothing, not the image a recycled view had.
            try {
                image.setImageBitmap(loadBitmap(page));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                image.setImageDrawable(null);
            }

            return image;

        }

        /**
         * Reads the whole page into memory before decoding. decodeByteArray returns null for bytes
         * it can't decode, and that is turned into an IOException so getView clears the image.
         */
        protected Bitmap loadBitmap(Integer page) throws Exception {

            long start;

            start = System.nanoTime();

            InputStream in = this.reader.openPageStream(page);

            try {

                byte[] bytes = StreamUtils.readAll(in);

                Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if(result == null) {
                    throw new IOException("unable to parse bitmap");
                }

                Log.v(TAG, "loaded bitmap in " + (System.nanoTime() - start) / 1e9 + " sec");
                return result;

            } finally {
                // Runs whether decoding succeeds or throws, so the page stream is closed in both
                // cases.
                StreamUtils.closeSilent(in);
            }

        }

        private ComicsReader reader;
        private Context context;

    }

}
