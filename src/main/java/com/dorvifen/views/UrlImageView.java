/*
 * An ImageView that shows a picture fetched from a URL through the app's PhotoLoader, with
 * placeholder drawables while loading and when there is no image. setImageUrl starts a load only
 * when the URL changes. The loader's callbacks then swap in the loading image, the bitmap, or the
 * no-image cover.
 */
package com.dorvifen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvifen.ComicsApplication;
import com.dorvifen.R;
import com.dorvifen.util.ObjectUtils;
import com.dorvifen.util.PhotoLoader;

public class UrlImageView extends ImageView {
    private static final int NO_IMAGE_RESOURCE = R.drawable.comix_cover_90_135;
    private static final int LOADING_RESOURCE = R.drawable.cover_loading;

    /**
     * Last URL requested; compared on each call so the same image is not loaded again.
     */
    private String imageUrl;
    private PhotoLoader bitmapLoader;

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String value) {
        if (!ObjectUtils.equals(this.imageUrl, value)) {
            this.imageUrl = value;
            // A null URL shows the no-image cover at once and starts no load.
            if (value == null) {
                setImageResource(NO_IMAGE_RESOURCE);
            } else {
                getBitmapLoader().loadPhoto(hashCode(), value, new PhotoLoader.Callback() {

                    @Override
                    public void onQueued() {
                        setImageResource(LOADING_RESOURCE);
                    }

                    @Override
                    public void onLoaded(Bitmap bmp) {
                        // A null bitmap is handled like an error and falls back to the no-image
                        // cover.
                        if (bmp != null) {
                            setImageBitmap(bmp);
                        } else {
                            setImageResource(NO_IMAGE_RESOURCE);
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        setImageResource(NO_IMAGE_RESOURCE);
                    }
                });
            }
        }
    }

    /**
     * Looked up from the application on first use and cached for later calls.
     */
    private PhotoLoader getBitmapLoader() {
        if (this.bitmapLoader == null) {
            this.bitmapLoader = ComicsApplication.getInstance().getPhotoLoader();
        }
        return this.bitmapLoader;
    }
}
