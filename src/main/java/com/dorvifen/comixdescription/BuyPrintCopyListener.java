/*
 * Click handler that asks the server to send a printed copy of one comic to the logged-in user.
 * Without a login it only shows a prompt. Otherwise it starts a thread that sends a GET request
 * with the user and book ids and then reports success, failure or an I/O error through UIMethods.
 */
package com.dorvifen.comixdescription;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.dorvifen.R;
import com.dorvifen.UIMethods;
import com.dorvifen.data.Comics;
import com.dorvifen.network.Network;
import com.dorvifen.service.AuthService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BuyPrintCopyListener implements View.OnClickListener {

	private static final String TAG = "BuyPrintCopyListener";
	private static final String CORRECT_ANSWER_BUY_PRINTED_COPY = "Email Sent";
	private Activity activity;
	private Comics comixInfo;

	public BuyPrintCopyListener(Activity _activity, Comics _comixInfo) {
		activity = _activity;
		comixInfo = _comixInfo;
	}

	@Override
	public void onClick(View v) {
		final AuthService authService = AuthService.getInstance();
		if (!authService.isLoggedIn()) {
			UIMethods.showMessage(activity, R.string.ask_for_login);
		} else {
			// The request goes over the network, off the UI thread; UIMethods shows the answers on it.
			final int userId = authService.getLoggedUserId();
			// Each click starts its own thread, so repeated clicks send repeated requests.
			new Thread() {
				@Override
				public void run() {
					try {
						boolean result = buyPrintedCopy(userId,comixInfo.id);
						if (result) {
							UIMethods.showMessage(activity, R.string.printed_copy_completed);
						} else {
							UIMethods.showErrorMessage(activity, R.string.printed_copy_failed);
						}
					} catch (IOException ex) {
						UIMethods.showErrorMessage(activity, R.string.io_exception);
						ex.printStackTrace();
					}
				}
			}.start();
		}
	}

	private boolean buyPrintedCopy(int userId, long bookId) throws IOException {
		Log.i(TAG, "Going to buy printed copy of book. User id = " + userId + ", book id = "
				+ bookId);
		// Both ids are formatted as decimal; for example, user 7 and book 42 give
		// "user_id=7&book_id=42".
		String urlStr = String.format(
				"http://comics.example/app/buybookrequest.html?user_id=%d&book_id=%d", userId, bookId);
		Log.d(TAG, "Call " + urlStr);
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		String answer = Network.readAnswer(is);
		Log.i(ComicPopupDialog.class.toString(), "Answer: " + answer);
		// Success requires the whole answer to equal "Email Sent" exactly. Unlike addRating, the
		// answer is compared as is, with no character dropped.
		return answer.equals(CORRECT_ANSWER_BUY_PRINTED_COPY);
	}
}
