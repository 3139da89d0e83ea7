package com.dorvifen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dorvifen.ComicsApplication;
import com.dorvifen.network.NetworkUtils;
import com.dorvifen.storage.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads bitmaps for view ids away from the UI thread. Callbacks run either directly in loadPhoto
 * or through mMainThreadHandler, which is bound to the looper of the thread that built this
 * loader.
 */
public class PhotoLoader implements Handler.Callback {

    private static final String TAG = "PhotoLoader";
    private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";
	/**
	 * A {@link ConcurrentHashMap} mapping a preset image name, either Photoid or adress to the its bitmap.
	 */
	private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<>();
	/**
	 * A {@link ConcurrentHashMap} mapping a target id to the tuple {photoId, callback}.
	 */
	private final ConcurrentHashMap<Integer, Request> mPendingRequests = new ConcurrentHashMap<>();
	/**
	 * Handler for messages sent to the UI thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);
	/**
	 * Thread responsible for loading Bitmaps asynchronously.
	 */
    private LoaderThread mLoaderThread;
	/**
	 * A flag indicating whether a loading request is already queued
	 * on the UI thread.
	 */
	private boolean mLoadingRequested;
	/**
	 * Flag indicating if the image loading is paused.
	 */
	private boolean mPaused;
	private final ImageCache mImageStorage;

	/** Constructor. */
	public PhotoLoader(Context context) {
        // The application context must be a ComicsApplication, or this cast throws.
        ComicsApplication application = (ComicsApplication) context.getApplicationContext();
		mImageStorage = application.getImageCache();
	}

	/** Delivers new photo for the specified view to the view. */
	public void loadPhoto(int viewId, String photoId, Callback callback) {

        Request request = new Request(photoId, callback);
        // A null photo id cancels any pending request for this view and reports a null bitmap at
        // once.
        if (photoId == null) {
            mPendingRequests.remove(viewId);
            request.callback.onLoaded(null);
        } else {
            // On a miss this may have just stored a NEEDED holder, which the loader thread picks
            // up later.
            boolean loaded = loadCachedPhoto(request);
            if (loaded) {
                mPendingRequests.remove(viewId);
            } else {
                // Replaces any earlier request for the same view, so only the latest photo id per
                // view is delivered.
                mPendingRequests.put(viewId, new Request(photoId, callback));
                request.callback.onQueued();
                requestLoading();
            }
        }
    }

	/** Tries to load photo from cache. Returns true if callback is already notified. */
	private boolean loadCachedPhoto(Request request) {
		BitmapHolder holder = null;
		if (request != null) {
            holder = mBitmapCache.get(request.photoId);
        }
		if (holder == null) {
            holder = new BitmapHolder(); // place BitmapHolder into cache - holder will be loaded by LoaderThread later
            mBitmapCache.put(request.photoId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
            // The bitmap has already been loaded - invoke callback now
			if (holder.bitmapRef == null) {
                request.callback.onLoaded(null);
                return true;
            }
			else {
				Bitmap bitmap = holder.bitmapRef.get();
				if (bitmap != null) {
                    request.callback.onLoaded(bitmap);
					return true;
				} else {
                    // The garbage collector cleared the bitmap; drop the reference and fall
                    // through to NEEDED so it is loaded again.
                    holder.bitmapRef = null;
                }
			}
		} else if (holder.state == BitmapHolder.ERROR) {
			// re-throw cached exception and forget request
            request.callback.onError(holder.error);
            // Dropping the error holder makes the next request for this id start a fresh load.
            mBitmapCache.remove(request.photoId);
            return true;
		}
		// This also turns a LOADING holder back into NEEDED, so the next round can pick it up
		// again.
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	/** Stops loading images. */
	public void stop() {
        // Pausing first makes cacheBitmap and processLoadedImages ignore the results of a round
        // still running.
        pause();
		if (mLoaderThread != null) {
            // A new LoaderThread is created on the next loading request.
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
		mBitmapCache.clear();
	}

	/** Clear cache. */
	public void clear() {
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	public void pause() {
        mPaused = true;
    }

	/** Resumes loading images */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
	}

	/** Start loading images when the main thread is idle. */
	private void requestLoading() {
		// Merges repeated calls into one queued MESSAGE_REQUEST_LOADING until handleMessage clears
		// the flag.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/** Handles messages sent to the Handler. */
    @Override
	public boolean handleMessage(Message msg) {
        boolean handled = true;
		switch (msg.what) {
			case MESSAGE_REQUEST_LOADING:
				// Cleared before the round starts so requests made meanwhile queue another
				// message.
				mLoadingRequested = false;
				if (!mPaused) {
					if (mLoaderThread == null) {
						mLoaderThread = new LoaderThread();
						mLoaderThread.start();
					}
					// Each message makes the loader run one round, which downloads at most one
					// photo; MESSAGE_PHOTOS_LOADED then leads to another round while requests
					// remain.
					mLoaderThread.requestLoading();
				}
                break;
			case MESSAGE_PHOTOS_LOADED:
				if (!mPaused) {
                    processLoadedImages();
                }
				break;
			default:
                handled = false;
		}
        return handled;
	}

	/** Goes over pending requests and invokes callbacks through the UI thread. */
	private void processLoadedImages() {
        // Removing entries from a ConcurrentHashMap while iterating its key set does not throw.
        for (Integer id : mPendingRequests.keySet()) {
            Request request = mPendingRequests.get(id);
			boolean loaded = loadCachedPhoto(request);
			if (loaded) {
                mPendingRequests.remove(id);
            }
		}

		// request an additional loading round if there is something left
		if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
	}

	/**
	 * Stores a soft reference to the decoded bitmap in the {@link #mBitmapCache}.
	 * Does nothing while loading is paused.
	 */
	private void cacheBitmap(String photoId, byte[] data) {
        // A result that arrives while paused is dropped; its holder stays LOADING, and
        // loadCachedPhoto later resets it to NEEDED.
        if (!mPaused) {
			BitmapHolder holder = new BitmapHolder();
            holder.state = BitmapHolder.LOADED;
			if (data != null) {
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Bytes that don't decode leave no reference, as no data does: a null in a
					// reference would look cleared and be loaded again every round.
					if (bitmap != null) {
						holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
					}
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.getMessage());
                }
            }
			mBitmapCache.put(photoId, holder);
        }
	}

	/**
	 * The stored error is delivered once by loadCachedPhoto, which then removes the holder.
	 */
	private void reportError(String photoId, Exception error) {
		BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.ERROR;
        holder.error = error;
		mBitmapCache.put(photoId, holder);
	}

	/** Populates an array of photo IDs that need to be loaded. */
	private void obtainPhotoIdsToLoad(Collection<String> photoIds) {
		photoIds.clear();

		/*
		 * Since the call is made from the loader thread, the map could be
		 * changing during the iteration. This should be rare and
		 * we expect no more than a few errors.
		 */
		for (Request request : mPendingRequests.values()) {
            BitmapHolder holder = mBitmapCache.get(request.photoId);
			// Only NEEDED holders are taken, so a photo already marked LOADING is not queued
			// twice.
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				// cache may be replaced during the loop. will just skip.
				holder.state = BitmapHolder.LOADING;    // loader is going to load it very soon
                photoIds.add(request.photoId);
			}
		}
	}

	/** Thread for loading set of photos. */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		/**
		 * Reused across rounds; obtainPhotoIdsToLoad clears it first.
		 */
		private final HashSet<String> mPhotoIds = new HashSet<String>();
		private Handler mLoaderThreadHandler;

		/** Constructor. */
		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/** Notifies the thread that new photos need to be loaded. */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
                // Created on first use, since getLooper() blocks until the started thread has
                // prepared its looper.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/** Handles messages sent to the Handler. */
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the loader thread; the message sends the results back to the main handler's
			// thread.
			loadPhoto();
			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

		/** Loads cached photos from storage and downloads one missing photo. */
		private void loadPhoto() {
			// Collect the photo ids that need loading.
			obtainPhotoIdsToLoad(mPhotoIds);

			// Storage errors are only logged; the ids stay in mPhotoIds and go on to be
			// downloaded.
			try {
                // Load cached photoes from storage
                cacheAllFromStorage();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

			// Find the next photo to load.
            String photo = peekId();
            if (photo != null) {
				try {
					downloadAndCache(photo);
				}
                catch (IOException e) {
					if (e.getMessage() != null) {
                        Log.e(TAG, e.getMessage());
                    } else {
                        Log.e(TAG, "Failed to download and cache photo id " + photo);
                    }
					// The error holder makes the pending request receive onError in the next
					// processLoadedImages.
					reportError(photo, e);
				}
			}
		}

		private void cacheAllFromStorage() throws IOException {
			Log.v(TAG, "loading " + mPhotoIds.size() + " cached photo from DB...");
			ImageCache.CacheCursor cursor = mImageStorage.selectAll(mPhotoIds);
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getId();
                    // Ids found in storage are removed, so only missing photos reach peekId.
                    mPhotoIds.remove(id);
                    cacheBitmap(id, cursor.getData());
                }
                Log.v(TAG, "loaded " + cursor.getCount() + " cached photoes");
            } finally {
                cursor.close();
            }
		}

		/** Returns photo ID which needs to be loaded. Or null if none. */
        private String peekId() {
            // Returns any element; a HashSet has no defined order.
            for (String photoId : mPhotoIds) {
                return photoId;
            }
            return null;
        }

		private void downloadAndCache(String url) throws IOException {
			// Only spaces are escaped; the unescaped url remains the key for storage and for the
			// bitmap cache.
			String address = url.replace(" ", "%20");
			InputStream in = NetworkUtils.openStreamForUrl(address);
			try {
                Log.v(TAG, "try to download " + url);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                StreamUtils.writeAll(output, in);
                byte[] data = output.toByteArray();
                // Stored before decoding, so a later cacheAllFromStorage finds it.
                mImageStorage.put(url, data);
                cacheBitmap(url, data);
                Log.v(TAG, "download succeeded");
            } finally {
                in.close();
            }
		}
	}

    private static class Request {
        String photoId;
        Callback callback;

        Request(String photoId, Callback callback) {
            this.photoId = photoId;
            // A null callback becomes a no-op, so request.callback is never null.
            this.callback = callback == null ? CallbackAdapter.EMPTY : callback;
        }
    }

    private static class BitmapHolder {
		/**
		 * NEEDED is 0, the default for an int, so a new holder starts as NEEDED.
		 */
		final static int NEEDED = 0;
		final static int LOADING = 1;
		final static int LOADED = 2;
        final static int ERROR = 3;

		int state;
		SoftReference<Bitmap> bitmapRef;
        Exception error;
	}

    /** Message asking the UI thread to start a loading round. */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    /** Message telling the UI thread that a batch of photos was processed. */
    private static final int MESSAGE_PHOTOS_LOADED = 2;

    public interface Callback {

        void onQueued();

        void onLoaded(Bitmap bmp);

        void onError(Exception error);
    }

    /**
     * No-op callback; a subclass overrides only the events it needs.
     */
    public static class CallbackAdapter implements Callback {
        public static final CallbackAdapter EMPTY = new CallbackAdapter();

        @Override
        public void onQueued() {
        }

        @Override
        public void onLoaded(Bitmap bmp) {
        }

        @Override
        public void onError(Exception error) {
        }
    }
}
