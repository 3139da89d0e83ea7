/*
 * Registration and login screen: one layout holds a login form, a sign-up form, and logout and
 * forgot-password buttons. Each button starts an AsyncTask whose network call runs in the
 * background and whose result updates the screen on the UI thread. Login state lives in
 * AuthService; changeLoginState reads it and switches the login fields and buttons between
 * editable and locked, and it is rerun after login, logout and each later resume. A successful
 * registration clears the form and then logs in with the same credentials. A successful login
 * stores them in the static savedUsername and savedPassword until the state is next seen as logged
 * out.
 */
package com.dorvifen.options.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvifen.FlurryActivity;
import com.dorvifen.R;
import com.dorvifen.UIMethods;
import com.dorvifen.network.Network;
import com.dorvifen.service.AuthService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class RegistrationActivity extends FlurryActivity {

	
	private static final String TAG = RegistrationActivity.class
			.getSimpleName();

	/**
	 * Credentials of the last successful login, shared statically; LoginAsyncTask sets them and
	 * changeLoginState resets them to null whenever it finds the user logged out.
	 */
	public static String savedUsername = null;
	public static String savedPassword = null;

	private DatePicker birthdayDatePicker;
	private EditText confirmEditText;
	private String[] countries;
	private EditText emailEditText;
	private ImageButton forgotButton;
	private RadioGroup genderRadioGroup;
	private ImageButton loginButton;
	private ImageButton logoutButton;
	private EditText passwordLoginEditText;
	private EditText passwordRegEditText;
	private View root;
	private String selectedCountry;
	private CheckBox subscribeCheckBox;
	private EditText usernameLoginEditText;
	private EditText usernameRegEditText;

	/**
	 * Pressing the keyboard's Next action in the login password field acts like tapping Login;
	 * returning true consumes every editor action, including ones that trigger nothing.
	 */
	TextView.OnEditorActionListener defaultListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT)
				loginListener.onClick(loginButton);
			return true;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The layout is built once, so what was typed survives a pause; the login state may
		// have changed meanwhile.
		if (root == null)
			initUI();
		else
			changeLoginState();
	}

	// Clears all fields - returns them to default values
	public void clearFields(View v){
		usernameLoginEditText.setText(null);
		passwordLoginEditText.setText(null);
		usernameRegEditText.setText(null);
		passwordRegEditText.setText(null);
		emailEditText.setText(null);
		confirmEditText.setText(null);
		subscribeCheckBox.setChecked(true);
		// Sets the birthday picker back to today: Date.getYear counts from 1900, so 1900 is added
		// back, and getMonth is zero-based like the picker's month.
		Date newDate = new Date();
		birthdayDatePicker.updateDate(newDate.getYear() + 1900, newDate.getMonth(), newDate.getDate());
		}

	private void initUI() { 
		// Inflated through the parent activity's inflater; a non-null root is what onResume uses
		// to tell that the UI already exists.
		root = LayoutInflater.from(getParent()).inflate(R.layout.registration,
				null);
		setContentView(root);

		ImageButton createButton = (ImageButton) findViewById(R.id.createButton);
		createButton.setOnClickListener(createListener);

		loginButton = (ImageButton) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(loginListener);

		logoutButton = (ImageButton) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(logoutListener);

		forgotButton = (ImageButton) findViewById(R.id.forgotButton);
		forgotButton.setOnClickListener(forgotListener);

		usernameLoginEditText = (EditText) findViewById(R.id.usernameLoginEditText);
		usernameLoginEditText.setOnFocusChangeListener(editTextOnFocusListener);
		passwordLoginEditText = (EditText) findViewById(R.id.passwordLoginEditText);
		passwordLoginEditText.setOnEditorActionListener(defaultListener);

		usernameRegEditText = (EditText) findViewById(R.id.usernameRegEditText);
		usernameRegEditText.setOnFocusChangeListener(editTextOnFocusListener);
		passwordRegEditText = (EditText) findViewById(R.id.passwordRegEditText);
		confirmEditText = (EditText) findViewById(R.id.confirmEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		emailEditText.setOnFocusChangeListener(editTextOnFocusListener);
		genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);

		// The spinner adapter is built from the same array resource, so a spinner position indexes
		// this array directly.
		countries = getResources().getStringArray(R.array.countries);
		Spinner countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		ArrayAdapter<CharSequence> countrySpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.countries,
						android.R.layout.simple_spinner_item);
		countrySpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countrySpinnerAdapter);
		countrySpinner.setOnItemSelectedListener(countrySpinnerOnItemSelectedListener);

		birthdayDatePicker = (DatePicker) findViewById(R.id.birthdayDatePicker);

		subscribeCheckBox = (CheckBox) findViewById(R.id.subscribeCheckBox);


		// Runs last because it needs every button and login field above already looked up.
		changeLoginState();

	}

	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, message);

				new AlertDialog.Builder(getParent()).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								null
								).setCancelable(true).show();
			}
		});
	}

	public void changeLoginState() {

		final boolean isLoggedIn = AuthService.getInstance().isLoggedIn();
		Log.v(TAG, "changeLoginState isLoggedIn=" + isLoggedIn);

		InputFilter[] filters;

		if (isLoggedIn) {
			loginButton.setBackgroundResource(R.drawable.btn_opt_reg_login_inactive);
			logoutButton.setBackgroundResource(R.drawable.btn_opt_reg_logout);
			// Rejects any typed input while logged in
			filters = new InputFilter[] { new InputFilter() {
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// An empty source is a deletion, and returning the replaced slice of dest puts
					// that text back; any insertion is replaced by nothing, so the field stays
					// unchanged either way.
					return (source.length() < 1) ? dest.subSequence(dstart,
							dend) : "";
				}
			} };
			// Focus moves to the registration form, and the keyboard is hidden for both login
			// fields because they can no longer be edited.
			usernameRegEditText.requestFocus();
			passwordLoginEditText.clearFocus();
			usernameLoginEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameLoginEditText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordLoginEditText.getWindowToken(), 0);
		} else {
			loginButton.setBackgroundResource(R.drawable.btn_opt_reg_login);
			logoutButton
					.setBackgroundResource(R.drawable.btn_opt_reg_logout_inactive);
			// Being logged out means the remembered credentials no longer apply, so they are
			// dropped.
			savedUsername = null;
			savedPassword = null;
			filters = new InputFilter[] { new InputFilter() {
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// Returning null tells the framework to accept the change as typed, which
					// lifts the locking filter.
					return null;
				}
			} };
		}

		// setFilters replaces the whole array rather than adding to it, so each state switch
		// leaves exactly one filter on each login field.
		passwordLoginEditText.setFilters(filters);
		usernameLoginEditText.setFilters(filters);
		// The login and logout buttons always end up in opposite enabled states.
		logoutButton.setEnabled(isLoggedIn);
		loginButton.setEnabled(!isLoggedIn);
		usernameLoginEditText.setEnabled(!isLoggedIn);
		passwordLoginEditText.setEnabled(!isLoggedIn);
		usernameLoginEditText.setSelected(!isLoggedIn);
		passwordLoginEditText.setSelected(!isLoggedIn);
	}

	private void showMessage(final int textId) {
		Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
	}

	private View.OnClickListener createListener = new View.OnClickListener() {

		public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
						+ "\\@"
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
						+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

		public void onClick(View v) {
			RegistrationData data = new RegistrationData();
			data.loginName = usernameRegEditText.getText().toString();
			data.password = passwordRegEditText.getText().toString();
			String confirmPassword = confirmEditText.getText().toString();
			// Checks run in order, password match first and email second; the first failure shows
			// its message and stops, and only input that passes both starts the request.
			if (!data.password.equals(confirmPassword))
				UIMethods.showMessage(getParent(), R.string.passwords_dont_match);
			else {
				data.email = emailEditText.getText().toString();
				if (!checkEmail(data.email))
					UIMethods.showMessage(getParent(), R.string.email_is_not_correct);
				else {
					// Any state other than the male button being checked, including none checked,
					// is sent as female.
					data.gender = (genderRadioGroup.getCheckedRadioButtonId() == R.id.maleRadio) ? Gender.MALE
							: Gender.FEMALE;

					// The time of day stays at the moment of submission and is included in the
					// formatted date.
					data.dateOfBirth = new Date();
					// Day 1 first, so that today's day can't roll the year or month over into the
					// next month. Date.setYear expects the year minus 1900
					data.dateOfBirth.setDate(1);
					data.dateOfBirth.setYear(birthdayDatePicker.getYear() - 1900);
					data.dateOfBirth.setMonth(birthdayDatePicker.getMonth());
					data.dateOfBirth
							.setDate(birthdayDatePicker.getDayOfMonth());

					// Stays null until the spinner reports a selection.
					data.country = selectedCountry;

					data.newssubscribe = subscribeCheckBox.isChecked();

					new RegistrationAsyncTask().execute(data);
				}
			}
		}

		private boolean checkEmail(final String email) {
			return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
		}

	};

	private AdapterView.OnItemSelectedListener countrySpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			selectedCountry = countries[pos];
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Falls back to the first country in the array.
			selectedCountry = countries[0];
		}
	};

	private View.OnClickListener forgotListener = new View.OnClickListener() {
		public void onClick(View v) {
			System.out.println("forgotListener");

			// Sends whatever is in the login username field, even if it is empty.
			String username = usernameLoginEditText.getText().toString();
			new ForgotAsyncTask().execute(new String[] { username });
		}
	};

	private final View.OnClickListener logoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			AuthService.getInstance().logout();
			showMessage(R.string.you_are_not_logged_in);
			changeLoginState();
		}
	};

	private View.OnClickListener loginListener = new View.OnClickListener() {

		public void onClick(View v) {
			System.out.println("loginListener");

			String username = usernameLoginEditText.getText().toString();
			String password = passwordLoginEditText.getText().toString();
			// An anonymous subclass overrides onSuccessLogin to empty the login fields; the
			// automatic login after registration uses the plain task, so it does not clear them.
			new LoginAsyncTask() {
				protected void onSuccessLogin() {
					usernameLoginEditText.setText("");
					passwordLoginEditText.setText("");
				};
			}.execute(new String[] { username, password });
		}
	};

	private View.OnFocusChangeListener editTextOnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Selecting all text on focus lets new typing replace the old value.
			if (hasFocus)
				((EditText) v).setSelection(0, ((EditText) v).getText().length());
		}
	};

	private class LoginAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Disabled while the request runs; onPostExecute turns it back on.
			loginButton.setEnabled(false);
		}

		protected Void doInBackground(String... params) {

			// Expects the username first and the password second.
			final String username = params[0];
			final String password = params[1];
			try {
				AuthService.getInstance().login(username, password);
				// Reached only if login threw nothing.
				savedUsername = username;
				savedPassword = password;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				UIMethods.showIOExceptionAlert(getParent());
			} catch (com.dorvifen.service.LoginFailedException e) {
				UIMethods.showErrorMessage(getParent(), R.string.sign_in_failed);
			}

			// The outcome is not returned; onPostExecute asks AuthService instead.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Re-enabled first; changeLoginState below disables it again after a successful login,
			// so it stays enabled only after a failure.
			loginButton.setEnabled(true);

			final boolean loggedIn = AuthService.getInstance().isLoggedIn();
			Log.v(TAG, "LoginAsyncTask.onPostExecute loggedIn=" + loggedIn);
			if (loggedIn) {
				showMessage(R.string.sign_in_completed);
				// The hook runs before changeLoginState switches the fields to their logged-in
				// state.
				onSuccessLogin();
				changeLoginState();
			}
		}

		/**
		 * Empty by default; subclasses override it for work that should happen only after a
		 * successful login.
		 */
		protected void onSuccessLogin() {
		};

	}

	private class ForgotAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			final String username = params[0];
			String answer;
			try {
				answer = forgot(username);
			} catch (IOException e) {
				UIMethods.showIOExceptionAlert(getParent());
				Log.e(TAG, e.getMessage());
				// Null marks failure, so onPostExecute shows nothing beyond the alert already
				// raised.
				answer = null;
			}
			return answer;
		}

		private String forgot(final String username) throws IOException {

			// Let's fire HttpGet query...
			final String url = String
					.format("http://comics.example/app/forgetpassword.html?username=%s&sec=fromiphone",
							URLEncoder.encode(username, "UTF-8"));

			// The address built above carries the username, UTF-8 URL-encoded, in its query string
			// and is fetched with a GET.
			URL forgotPasswordUrl = new URL(url);
			URLConnection connection = forgotPasswordUrl.openConnection();
			InputStream is = connection.getInputStream();

			Log
					.d(TAG, "Forgot password of username = "
							+ username);
			// The whole response body becomes the answer, which is shown word for word in a
			// dialog.
			String answer = Network.readAnswer(is);
			Log.d(TAG, "Server answer: " + answer);
			return answer;
		}

		protected void onPostExecute(final String answer) {
			if(answer != null)
				showMessage(answer);
		}
	}

	/**
	 * A plain holder filled from the form on the UI thread and handed to RegistrationAsyncTask.
	 */
	private class RegistrationData {
		public String loginName;
		public String password;
		public String email;
		public Gender gender;
		public Date dateOfBirth;
		public String country;
		public boolean newssubscribe;
	}

	private class RegistrationAsyncTask extends
			AsyncTask<RegistrationData, Void, Boolean> {

		/**
		 * Kept so onPostExecute can log in with the same credentials.
		 */
		private RegistrationData data;

		@Override
		protected Boolean doInBackground(RegistrationData... params) {
			data = params[0];
			boolean success;
			try {
				registration(data);
				success = true;
			} catch (RegistrationException ex) {
				Log.e(TAG, ex.getMessage());
				// Shows the server's reply text in a dialog; showMessage(String) posts itself to
				// the UI thread, so it can be called from the background here.
				showMessage(ex.getAnswer());
				success = false;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				UIMethods.showIOExceptionAlert(getParent());
				success = false;
			}
			return success;
		}

		private void registration(final RegistrationData data)
				throws IOException, RegistrationException {

			// The month is printed one-based, so picker month index 4 prints as 05, followed by
			// the time and the zone.
			final String formattedDate = formatDate(data.dateOfBirth);

			// Let's fire a POST; the form, password included, goes in its body, not in the address
			final String newsSubscribeStr = (data.newssubscribe == true) ? "yes"
					: "no";
			// Every free-text field is UTF-8 URL-encoded; gender goes out as the enum's toString
			// text Male or Female, and adb_submit is always Submit.
			final String form = String
					.format(
							"login_name=%s&login_password=%s&email=%s&gender=%s&dateofbirth=%s&country=%s&newssubscribe=%s&adb_submit=%s",
							URLEncoder.encode(data.loginName, "UTF-8"),
							URLEncoder.encode(data.password, "UTF-8"),
							URLEncoder.encode(data.email, "UTF-8"),
							data.gender.toString(),
							URLEncoder.encode(formattedDate, "UTF-8"),
							data.country == null ? null : URLEncoder.encode(data.country, "UTF-8"),
							newsSubscribeStr, "Submit");

			Log.d(TAG, "Call registration for username = " + data.loginName);

			Log.d(TAG, "Attempt to register with username = " + data.loginName);
			String answer = Network.post("http://comics.example/app/userregistration.html", form);
			Log.d(TAG, "Server answer: " + answer);
			// Only the exact reply succeed counts as success; any other text becomes the
			// exception's message.
			if (!answer.equals("succeed"))
				throw new RegistrationException(answer);
		}

		private String formatDate(final Date date) {
			final String FORMAT = "yyyy-MM-dd HH:mm:ss ZZZZ";
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
			return sdf.format(date);
		}

		protected void onPostExecute(final Boolean success) {
			// On success the form is cleared and the new account is logged in; failures were
			// already reported in doInBackground.
			if (success) {
				showMessage(R.string.registration_completed);
				clearFields(root);
				Log.d(TAG, "Registration is completed. Gonna login");
				new LoginAsyncTask().execute(new String[] { data.loginName,
						data.password });
			}
		}

	}

}
