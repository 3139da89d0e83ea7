/*
 * Shows a scrolling list of comics read from the local database, chosen either by group buttons
 * or, for the catalog group, by a filter dialog, and forwards in-app billing callbacks into
 * storage updates and downloads. Each data refresh runs a background query whose cursor replaces
 * the adapter's cursor, and any query still running is cancelled first. On resume the activity
 * starts the banner and comics download tasks, and their state listeners post back to the list
 * view, so UI updates run on the main thread. When the comics download finishes, the list is
 * queried again and a one-time "what's new" dialog may appear. The selected group, filter and
 * popup flag survive configuration changes through the retained State object, and the scroll
 * position survives through the saved bundle.
 */
package com.dorvifen.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorvifen.ComicsApplication;
import com.dorvifen.Device;
import com.dorvifen.R;
import com.dorvifen.catalog.BannerView;
import com.dorvifen.comixdescription.ComicPopupDialog;
import com.dorvifen.data.Group;
import com.dorvifen.dialogs.CatalogFilterDialog;
import com.dorvifen.dialogs.ProgressActivityDialog;
import com.dorvifen.network.ComicsLoader;
import com.dorvifen.network.Images;
import com.dorvifen.storage.ComicesTable;
import com.dorvifen.storage.ComicsMapping;
import com.dorvifen.storage.common.SelectionQuery;
import com.dorvifen.util.BackgroundTask;
import com.dorvifen.util.BatchingChangeListener;
import com.dorvifen.util.ChangeListener;
import com.dorvifen.util.PausingChangeListener;
import com.dorvifen.util.StringUtils;
import com.dorvifen.util.TableAdapter;
import com.dorvifen.views.BuyButton;
import com.dorvifen.views.UrlImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class CatalogActivity extends ListActivity {
	private static final String TAG = "CatalogActivity";
	
	/**
	 * Child indexes of the ViewAnimator used as the list's empty view: one for "nothing to show"
	 * and one for "loading".
	 */
	private static final int NO_COMICES = 0;
	private static final int LOADING_COMICES = 1;
	/**
	 * Passed with a Handler to BatchingChangeListener, which groups adapter content changes before
	 * they trigger a new query.
	 */
	private static final int BATCH_SIZE = 5;
	private static final int UPDATE_DELAY = 500;
	
	/**
	 * Columns per row when the adapter is wrapped in a TableAdapter; used to convert between item
	 * and row positions.
	 */
	private static final int NUM_COLUMNS = 2;
	
	/**
	 * Ids for showDialog; onCreateDialog also answers ProgressActivityDialog.ID.
	 */
	private static final int DIALOG_COMICS_POPUP = 10001;
	private static final int DIALOG_WHATS_NEW = 10002;
	private static final int DIALOG_CATALOG = 10003;
	
	/**
	 * Maps each group button's view id to its group; onCreate uses it to wire the buttons, and
	 * clicks use it to find the group. The catalog entry opens the filter dialog instead of
	 * switching the group directly.
	 */
	private static final HashMap<Integer, Group> R_TO_GROUP = new HashMap<Integer, Group>() {
		{
			put(R.id.catalogImageButton, Group.CATALOG);
			put(R.id.ourPicksImageButton, Group.FREE_VIM);
			put(R.id.whatsNewImageButton, Group.FEATURED);
			put(R.id.comingSoonImageButton, Group.NEW);			
		}
	};
	
	/**
	 * Retained across configuration changes. filter is a SQL where clause used only for the
	 * CATALOG group, and isPopupShown keeps the "what's new" dialog to once per retained State.
	 */
	private static class State {
		public Group group = Group.FREE_VIM;
		public String filter;
		public String filterName = "Skyline Press store";
		public boolean isPopupShown;
	}
	
	private ComicsApplication application;
	private AsyncTask<Void, Integer, Void> queryTask;
	private State state;
	private BannerView bannerView;
	private ComicsAdapter adapter;
	private String whatsNew;
	/**
	 * Filled in onCreate; displayActiveGroup expects every group it is given, and the current
	 * state.group, to have an entry here.
	 */
	private final HashMap<Group, View> groupToButtons = new HashMap<Group, View>();
	/**
	 * Set by a cover click just before the popup dialog is shown, then read in onPrepareDialog; -1
	 * until a cover is clicked.
	 */
	private long comicsIdToShow = -1;
	/**
	 * Item index, not table row, restored from the bundle; the first query starts its cursor here
	 * and restores the scroll to it.
	 */
	private int savedPosition = 0;
	
	private final View.OnClickListener onGroupClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Group group = R_TO_GROUP.get(v.getId());
			if (group == null) {
				Log.v(TAG, "Unsupported group id " + v.getId());
			} else {
				setGroup(group);
			}
		}
	};
	
	/**
	 * Task state changes are posted to the list view so that the banner handling runs on the main
	 * thread.
	 */
	private final BackgroundTask.StateListener<Void> onBannersDownload = new BackgroundTask.StateListener<Void>() {
		@Override
		public void onChanged(BackgroundTask<Void> sender, int state) {
			getListView().post(new Runnable() {				
				@Override
				public void run() {
					onBannersDownload();
				}
			});			
		}
	};
	
	/**
	 * Posted for the same reason; the sender and state are captured and handed on unchanged.
	 */
	private final BackgroundTask.StateListener<List<Long>> onComicesDownload = new BackgroundTask.StateListener<List<Long>>() {
		@Override
		public void onChanged(final BackgroundTask<List<Long>> sender, final int state) {
			getListView().post(new Runnable() {
				@Override
				public void run() {
					onComicsDownloadStateChanged(sender, state);
				}
			});
		}
	};
	
	private final AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Data-change requeries are paused while the list is moving and resume only once
			// scrolling is idle.
			onDataChanged.setListening(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	private final PausingChangeListener onDataChanged = new PausingChangeListener(new ChangeListener() {		
		@Override
		public void onChange(Object sender) {
			beginQueryData();			
		}
	});
	
	/**
	 * Progress is posted to the main thread; the adapter finds the matching buy button by its
	 * comic id tag.
	 */
	private final ComicsLoader.ProgressListener onDownloadProgressChanged = new ComicsLoader.ProgressListener() {
		@Override
		public void changed(final long comicsId, final int percent) {
			getListView().post(new Runnable() {				
				@Override
				public void run() {
					adapter.onComicsStateChanged(comicsId, percent);
				}
			});
		}
	};
	
	private AbstractBillingObserver mBillingObserver;
	
	/**
	 * Transactions are restored only when billing is supported; otherwise the result is just
	 * logged.
	 */
	public void onBillingChecked(boolean success)
	{
		Log.v(TAG, "Start | On Billing Checked");
		if(success)
		{
			restoreTransactions();
		}
		else
		{
			Log.e(TAG, "Billing not supported!");
		}
	}
	
	/**
	 * The item id is parsed as a comic id, so a non-numeric id makes Long.valueOf throw
	 * NumberFormatException. A purchase marks the comic bought and starts its download only when
	 * storage doesn't already hold it; a cancellation is just logged.
	 */
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state)
	{
		Log.v(TAG, "Start | On PurchaseState Changed | Item ID: " + itemId);
			
		if(state == Transaction.PurchaseState.PURCHASED)
		{
			Log.v(TAG, "Item: " + itemId + " has been purchased | State Changed");
			Long comicsId = Long.valueOf(itemId);
			
			if(application.getComicsStorage().ItemExist(comicsId))
			{
				Log.v(TAG, "File already exist");
			}
			else
			{				
				Log.v(TAG, "Downloading" + comicsId);
						
				application.getComicsStorage().setBought(comicsId, true);
				application.getComicsLoader().beginDownloadComics(comicsId);
			}
		}
		else if(state == Transaction.PurchaseState.CANCELLED)
		{
			Log.v(TAG, "User cancel purchase");
		}
	}
	
	/**
	 * Only logs the response; purchases are acted on in onPurchaseStateChanged.
	 */
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
	{
		Log.v(TAG, "Start | On Request Purchase Response | Item ID: " + itemId);
		
		if(response == BillingRequest.ResponseCode.RESULT_OK)
		{
			Log.v(TAG, "Item " + itemId + " has been purchased");
		}
		else if(response == BillingRequest.ResponseCode.RESULT_ERROR)
		{
			Log.e(TAG, "Unknow error");
		}
		else if(response == BillingRequest.ResponseCode.RESULT_DEVELOPER_ERROR)
		{
			Log.e(TAG, "Could not purchase " + itemId + " | Reason: Developer error");
		}
		else if(response == BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
		{
			Log.e(TAG, "Service unavailable, please check internet connection");
		}
	}
	
	/**
	 * Skips the request once the observer reports that transactions were restored, so repeated
	 * billing checks don't restore them again.
	 */
	private void restoreTransactions()
	{
		Log.v(TAG, "Start | Restore Transactions");
		if(!mBillingObserver.isTransactionsRestored())
		{
			BillingController.restoreTransactions(this);
		}	
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_activity);
		application = (ComicsApplication)getApplication();
		Object savedState = getLastNonConfigurationInstance();
		// After a configuration change the previous instance's State is reused, so the group,
		// filter and popup flag carry over.
		state = savedState instanceof State ? (State)savedState : new State(); 
		
		// Forwards each billing callback to this activity; it is registered here and unregistered
		// in onDestroy.
		mBillingObserver = new AbstractBillingObserver(this) {
			
			@Override
			public void onSubscriptionChecked(boolean supported) {
			}
			
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				CatalogActivity.this.onRequestPurchaseResponse(itemId, response);				
			}
			
			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				CatalogActivity.this.onPurchaseStateChanged(itemId, state);				
			}
			
			@Override
			public void onBillingChecked(boolean supported) {
				CatalogActivity.this.onBillingChecked(supported);				
			}
		};
		
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		BillingController.checkSubscriptionSupported(this);
		
		adapter = new ComicsAdapter();
		// Large screens in landscape show two comics per row by wrapping the same adapter in a
		// TableAdapter.
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
				Device.isScreenLarge(this)) {
			setListAdapter(new TableAdapter(this, adapter, NUM_COLUMNS));
		} else {
			setListAdapter(adapter);
		}
		bannerView = (BannerView)findViewById(R.id.bannerView);
		bannerView.setActivity(this);
		bannerView.setComicsStorage(application.getComicsStorage());
		getListView().setOnScrollListener(onScroll);
		
		// The layout must contain a view for every id in R_TO_GROUP, or setOnClickListener fails
		// on a null view.
		for (Map.Entry<Integer, Group> entry : R_TO_GROUP.entrySet()) {
			View button = findViewById(entry.getKey());
			button.setOnClickListener(onGroupClick);
			groupToButtons.put(entry.getValue(), button);
		}		
				
		displayActiveGroup(state.group);
		bannerView.setFilterName(state.filterName);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return state;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Stored as an item index, so it still fits if the activity comes back with the other
		// layout.
		int scroll = getScrollPosition();
		outState.putInt("scroll_pos", scroll);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		savedPosition = savedState.getInt("scroll_pos");		
	}

	@Override
	protected void onResume() {
		super.onResume();
		ProgressActivityDialog.dismiss(this);
		// The data is queried again on every resume so that the list reflects changes made while
		// the activity was paused.
		beginQueryData();
		application.getComicsLoader().registerProgressListener(onDownloadProgressChanged);
		BackgroundTask<Void> bannersTask = application.network().downloadBanners(); 
		bannersTask.registerStateListener(onBannersDownload);
		// The listener is called once right away with the current state, so a task that already
		// finished is handled without waiting for a change.
		onBannersDownload.onChanged(bannersTask, bannersTask.getState());
		BackgroundTask<List<Long>> downloadTask = application.network().downloadComices();
		downloadTask.registerStateListener(onComicesDownload);
		onComicesDownload.onChanged(downloadTask, downloadTask.getState());		
		// The comics download is started whenever it isn't running, including after an earlier run
		// has finished.
		if (downloadTask.getState() != BackgroundTask.State.RUNNING) downloadTask.start();
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: each listener registered there is removed here, so background tasks
		// stop posting to this activity.
		application.network().downloadBanners().unregisterStateListener(onBannersDownload);
		application.network().downloadComices().unregisterStateListener(onComicesDownload);
		application.getComicsLoader().unregisterProgressListener(onDownloadProgressChanged);
		ProgressActivityDialog.dismiss(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		ProgressActivityDialog.dismiss(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		BillingController.unregisterObserver(mBillingObserver);
		// Cancelling lets the task's onCancelled close a cursor that was never handed to the
		// adapter.
		if (queryTask != null) {
			queryTask.cancel(false);
		}
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		// Each id maps to its own dialog. When the filter dialog is confirmed, it stores the
		// filter and its name, switches to CATALOG and scrolls back to the top. displayActiveGroup
		// runs before state.group changes because it resets the old group's button using
		// state.group.
		return 
			id == ProgressActivityDialog.ID ? ProgressActivityDialog.create(this) :
			id == DIALOG_COMICS_POPUP ? new ComicPopupDialog(this) :
			id == DIALOG_WHATS_NEW ? createWhatsNewDialog() : 
			id == DIALOG_CATALOG ? new CatalogFilterDialog(this, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					CatalogFilterDialog d = (CatalogFilterDialog)dialog;
					state.filter = d.getFilter();
					state.filterName = d.getFilterName();
					displayActiveGroup(Group.CATALOG);
					state.group = Group.CATALOG;
					getListView().setSelection(0);
					bannerView.setFilterName(state.filterName);
					beginQueryData();					
				}
			}): super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog builds the popup only once, so the comic id must be set here each time it
		// is shown.
		if (id == DIALOG_COMICS_POPUP) {
			ComicPopupDialog popup = (ComicPopupDialog)dialog;
			popup.setComicsId(comicsIdToShow);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * whatsNew must be set before showDialog(DIALOG_WHATS_NEW) is called; the text is parsed as
	 * HTML, matching the markup built by getWhatsNew.
	 */
	private Dialog createWhatsNewDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.new_comics)
			.setCancelable(true)
			.setMessage(Html.fromHtml(whatsNew))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
	
	/**
	 * Choosing the group that is already active does nothing. Any other non-catalog group resets
	 * the filter name and queries again, while CATALOG only opens the filter dialog, which does
	 * the switch when confirmed.
	 */
	private void setGroup(Group group) {
		if (group != Group.CATALOG ) {
			if (!group.equals(state.group)) {
				displayActiveGroup(group);
				state.group = group;
				getListView().setSelection(0);
				state.filterName = "Skyline Press store";
				bannerView.setFilterName(state.filterName);
				beginQueryData();		
			}
		} else {
			showDialog(DIALOG_CATALOG);
		}
	}
	
	/**
	 * Clears the highlight of the group still held in state.group, so callers must call this
	 * before updating state.group; passing the current group only reapplies its highlight.
	 */
	private void displayActiveGroup(Group group) {
		if (group != state.group) {
			groupToButtons.get(state.group).setBackgroundResource(R.drawable.catalog_btn);
		}
		groupToButtons.get(group).setBackgroundResource(R.drawable.catalog_btn_hover);
	}
	
	/**
	 * At most one query is in flight: the previous task is cancelled before a new one starts, and
	 * only a task that completes swaps its cursor in.
	 */
	private void beginQueryData() {		
		if (queryTask != null) {
			queryTask.cancel(false);
		}		
		queryTask = new AsyncTask<Void, Integer, Void>() {
			private int position = 0;
			private Cursor cursor = null;
			
			@Override
			protected void onPreExecute() {
				// The first load, when the adapter has no cursor yet, starts at the saved
				// position; later reloads keep the current first visible position.
				position = adapter.getCursor() == null ? savedPosition : getListView().getFirstVisiblePosition();				
			}
			
			@Override
			protected Void doInBackground(Void... params) {				
				try {					
					long time = System.currentTimeMillis();
					Log.v(TAG, "start query for " + state.group.getName());									
					// The catalog group uses the filter as a raw where clause, sorted by title;
					// the other groups are selected by storage.
					if (state.group == Group.CATALOG) {
						cursor = new SelectionQuery()
							.from(ComicesTable.NAME)
							.where(state.filter)
							.orderByAscending(ComicesTable.Columns.TITLE.getName())
							.execute(application.getDbHelper().getReadableDatabase());						
					} else {
						cursor = application.getComicsStorage().selectByGroup(state.group);						
					}											
					cursor.moveToPosition(position);
					time = System.currentTimeMillis() - time;
					Log.v(TAG, "got cursor with " + cursor.getCount() + " items in " + time/1000D + "sec");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					cursor = null;					
				}				
				return null;
			}
			
			@Override
			protected void onCancelled() {
				if (cursor != null) {
					cursor.close();					
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The old cursor stops being managed and is closed before the new one is managed
				// and handed over, so every cursor is closed once. The scroll is restored only on
				// the first load, so later reloads don't jump.
				if (cursor != null) {
					Cursor oldCursor = adapter.getCursor();
					if (oldCursor != null) {
						stopManagingCursor(oldCursor);
						oldCursor.close();
					}
					startManagingCursor(cursor);
					adapter.changeCursor(cursor);
					if (oldCursor == null) {
						restoreScrollPosition();						
					}					
				} else {
					finish();
				}
			}
		};
		
		queryTask.execute();
	}
	
	private void restoreScrollPosition() {
		int position = savedPosition;
		if (getListAdapter() instanceof TableAdapter) {
			// Items are converted to table rows by dividing by the column count. For example,
			// saved item 7 becomes row 3.
			position = position / NUM_COLUMNS;
		}
		Log.v(TAG, "restore scroll position=" + position);
		getListView().setSelection(position);		
	}
	
	/**
	 * Converts a table row back to an item index, so row 3 becomes item 6. Together with
	 * restoreScrollPosition, item 7 is saved as row 3 and comes back as item 6, the first item of
	 * that row.
	 */
	private int getScrollPosition() {
		int result = getListView().getFirstVisiblePosition();
		if (getListAdapter() instanceof TableAdapter) {
			result *= NUM_COLUMNS;
		}
		Log.v(TAG, "save scroll=" + result);
		return result;
	}
	
	/**
	 * The flag is set before the query, so a failing query isn't retried for the same State. An
	 * empty message shows no dialog.
	 */
	private void showNotification(List<Long> downloadedIds) {		
		if (!state.isPopupShown) {
			state.isPopupShown = true;
			try {
				whatsNew = getWhatsNew(downloadedIds);
				if (!StringUtils.isNullOrEmpty(whatsNew)) {
					showDialog(DIALOG_WHATS_NEW);			
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Splits the downloaded, non-deleted comics by whether their series is already bought, listing
	 * each title followed by a line break. For example, one title in a bought series and one in
	 * another give the followed-series section first, then the new-comics section; no matches give
	 * an empty string.
	 */
	private String getWhatsNew(List<Long> downloadedIds) throws IOException {
		HashSet<Integer> boughtSeries = getBoughtSeries();
		Cursor c = new SelectionQuery()
			.select(ComicesTable.Columns.SERIES, ComicesTable.Columns.TITLE)			
			.from(ComicesTable.NAME)
			.where(ComicesTable.Columns._ID + " IN(" + StringUtils.concat(", ", downloadedIds) + ")" +
				" AND " + ComicesTable.Columns.IS_DELETED + "=0")
			.execute(application.getDbHelper().getReadableDatabase());
		
		StringBuffer newComices = new StringBuffer();
		StringBuffer newInBoughtSeries = new StringBuffer();
		 
		try {			
			while (c.moveToNext()) {
				String title = c.getString(1);
				if (boughtSeries.contains(c.getInt(0))) {
					newInBoughtSeries.append(title).append("<br/>");
				} else {
					newComices.append(title).append("<br/>");
				}
			}
		} finally {
			c.close();
		}
		String result = "";
		if (newInBoughtSeries.length() > 0) {
			result = "<b>New issues from the series I follow</b>:<br/>" + newInBoughtSeries;
		}
		if (newComices.length() > 0) {
			result = result + "<b>New comics from Skyline Press</b>:<br/>" + newComices; 
		}
		return result;
	}
	
	/**
	 * Collects the distinct series ids of comics that are bought and not deleted; getWhatsNew uses
	 * them to split the titles.
	 */
	private HashSet<Integer> getBoughtSeries() throws IOException {		
		Cursor c = new SelectionQuery()
			.select(ComicesTable.Columns.SERIES)
			.distinct(true)
			.from(ComicesTable.NAME)
			.where(ComicesTable.Columns.IS_BOUGHT + " != 0" + 
					" AND " +
					ComicesTable.Columns.IS_DELETED + "=0")
			.execute(application.getDbHelper().getReadableDatabase());
		
		try {
			HashSet<Integer> result = new HashSet<Integer>(c.getCount());
			while (c.moveToNext()) {
				result.add(c.getInt(0));
			}
			return result;
		} finally {
			c.close();			
		}
	}
	
	/**
	 * The empty view switches between loading and nothing-to-show based on the reported state. The
	 * requery and notification also run only when the empty view is a ViewAnimator.
	 */
	private void onComicsDownloadStateChanged(BackgroundTask<List<Long>> sender, int state) {				
		View v = getListView().getEmptyView();
		if (v instanceof ViewAnimator) {
			ViewAnimator animator = (ViewAnimator)v;			
			animator.setDisplayedChild(state == BackgroundTask.State.RUNNING ? LOADING_COMICES : NO_COMICES);
			if (sender.getState() == BackgroundTask.State.DONE) {
				// The list's cursor may have missed the download's changes while it was queried.
				beginQueryData();
				try {
					showNotification(sender.get());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();					
				} catch (ExecutionException e) {
					Log.e(TAG, "error while loading comces", e.getCause());
				}				
			}
		}
	}
	
	/**
	 * Reads the banner task from network() rather than taking it from the listener, and sets the
	 * banner storage only after get() returns without an ExecutionException.
	 */
	private void onBannersDownload() {
		BackgroundTask<Void> bannersDownload = application.network().downloadBanners();
		Log.v(TAG, "on banners download state=" + bannersDownload.getState());
		if (bannersDownload.getState() == BackgroundTask.State.DONE) {			
			try {
				Log.v(TAG, "banners downloaded");
				bannersDownload.get();
				bannerView.setBannerStorage(application.getBannerStorage());				
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();					
			} catch (ExecutionException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Starts without a cursor and with auto-requery off. Content changes go through the batching
	 * listener and lead to a full requery in the activity, and comicsMapping reads fields from
	 * whichever cursor is current.
	 */
	class ComicsAdapter extends CursorAdapter {
		private static final int MAX_TEXT_LENGTH = 200;
		private ComicsMapping comicsMapping;
		private LinkedList<View> views = new LinkedList<View>();
		
		private final View.OnClickListener onCoverClicked = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Binder binder = (Binder)v.getTag();
				comicsIdToShow = binder.id;
				showDialog(DIALOG_COMICS_POPUP);
			}
		};		
		
		/**
		 * Batches content notifications into onDataChanged, which itself stays paused while the
		 * list scrolls.
		 */
		private final BatchingChangeListener dataChangedListener =
			new BatchingChangeListener(new Handler(), onDataChanged, BATCH_SIZE, UPDATE_DELAY); 
		
		public ComicsAdapter() {
			super(CatalogActivity.this, null, false);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {			
			View root = getLayoutInflater().inflate(R.layout.comics_view, null);			
			Binder binder = new Binder(root);			
			root.setTag(binder);
			// Every inflated row root is kept in views.
			views.add(root);			
			return root;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Binder binder = (Binder)view.getTag();
			
			// comicsMapping reads from the cursor row that CursorAdapter has already moved to for
			// this view.
			binder.id = comicsMapping.getId();			
			String desc = comicsMapping.getDescription();
			// Long descriptions are cut to 200 characters plus "...", so a 250-character text
			// becomes 203 characters.
			if (desc.length() > MAX_TEXT_LENGTH)
			{
				desc = desc.substring(0, MAX_TEXT_LENGTH) + "...";
			}
			binder.fullDescription = desc;
			binder.cover.setImageUrl(Images.getMainThumbUrl(comicsMapping.getThumbImage()));
			binder.buy.setComicsData(comicsMapping);
			// Tagging the buy button with the comic id as a Long lets findViewWithTag(comicsId) in
			// onComicsStateChanged match it by equals.
			binder.buy.setTag(binder.id);
			binder.buy.setTextColor(Color.WHITE);
			binder.header.setText(comicsMapping.getTitle());
			binder.description.setText(binder.fullDescription);
			// Scales a rating out of 5 to the bar's star count: a rating of 3 shows 3 stars on a
			// 5-star bar and 6 on a 10-star bar.
			binder.rating.setRating(binder.rating.getNumStars() * (float)comicsMapping.getRating() / 5);			
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			// The mapping is rebuilt before the superclass swaps the cursor, so rows bound from
			// then on read from the new cursor.
			comicsMapping = new ComicsMapping(cursor);
			super.changeCursor(cursor);
		}
		
		public void onComicsStateChanged(long comicsId, int progress) {
			// Only rows on screen have a matching buy button; progress for other comics is dropped
			// until their row is bound again.
			View v = getListView().findViewWithTag(comicsId);			
			if (v instanceof BuyButton) {
				((BuyButton)v).setDownloadProgress(progress);
			}
		}
		
		@Override
		protected void onContentChanged() {			
			super.onContentChanged();
			dataChangedListener.onChange(this);
		}
		
		private void loadHeavyContent(Binder binder) {
			if (binder != null) {
				binder.description.setText(binder.fullDescription);
			}
		}
		
		/**
		 * View holder stored as the tag of both the row root and the cover, so a cover click can
		 * read the comic id from its own tag.
		 */
		private class Binder {
			public long id;
			public String fullDescription;
			public UrlImageView cover;
			public TextView header;
			public TextView description;
			public RatingBar rating;
			public BuyButton buy; 
			
			public Binder(View root) {				
				cover = (UrlImageView)root.findViewById(R.id.comixCoverImageView);
				cover.setTag(this);
				cover.setOnClickListener(onCoverClicked);
				header = (TextView)root.findViewById(R.id.titleTextView);
				description = (TextView)root.findViewById(R.id.descriptionTextView);
				rating = (RatingBar)root.findViewById(R.id.ratingBarView);
				buy = (BuyButton)root.findViewById(R.id.buyButton);
			}
		}
	}
}
