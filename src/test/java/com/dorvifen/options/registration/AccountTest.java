/*
 * Robolectric tests of RegistrationActivity on the options' login tab against the AuthService
 * singleton: logging in and out, failed logins, creating an account with its field checks, and the
 * forgotten password request. Each test starts with the service logged out and a fresh login tab
 * and logs out again afterwards, because the singleton keeps its state from one test to the next.
 * Results are read from toasts, the latest alert dialog and the LAST_LOGIN preference, waiting
 * with TestDevice.waitFor for those that arrive later.
 */
package com.dorvifen.options.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorvifen.R;
import com.dorvifen.TestDevice;
import com.dorvifen.activities.MainActivity;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.options.OptionsActivity;
import com.dorvifen.service.AuthService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and out, create an account, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The login tab's activity, opened anew before each test.
     */
    private RegistrationActivity login;

    @Before
    public void openLoginTab() {
        AuthService.getInstance().logout(); // the service outlives each test's application
        OptionsActivity options = (OptionsActivity) TestDevice.openTab(TestDevice.start(), MainActivity.OPTIONS_TAB);
        login = (RegistrationActivity) TestDevice.openTab(options, OptionsActivity.LOGIN_TAB);
    }

    @After
    public void logOut() {
        AuthService.getInstance().logout();
    }

    @Test
    public void loginKeepsUserAndLocksFieldsUntilLogout() {
        EditText user = text(R.id.usernameLoginEditText);
        user.setText("reader");
        text(R.id.passwordLoginEditText).setText("secret");
        // what was typed is still there when the user comes back to the screen
        new Instrumentation().callActivityOnPause(login);
        new Instrumentation().callActivityOnResume(login);
        assertEquals("secret", text(R.id.passwordLoginEditText).getText().toString());
        login.findViewById(R.id.loginButton).performClick();
        waitForToast(R.string.sign_in_completed);
        // The saved LAST_LOGIN is the user's id, 1 for "reader".
        assertEquals(1, lastLogin());
        assertFalse(user.isEnabled());
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        user.append("x");
        // While logged in the username field is emptied and even a programmatic append leaves it
        // empty.
        assertEquals("", user.getText().toString());

        login.findViewById(R.id.logoutButton).performClick();
        assertEquals(login.getString(R.string.you_are_not_logged_in), ShadowToast.getTextOfLatestToast());
        // Logout shows its toast at once and puts LAST_LOGIN back to NO_USER.
        assertEquals(AuthService.NO_USER, lastLogin());
        assertTrue(user.isEnabled());
        assertFalse(login.findViewById(R.id.logoutButton).isEnabled());
        user.append("x");
        // After logout the field takes input again; it was empty, so one append gives "x".
        assertEquals("x", user.getText().toString());
    }

    @Test
    public void wrongPasswordAndNoServerAreReported() {
        text(R.id.usernameLoginEditText).setText("reader");
        text(R.id.passwordLoginEditText).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitForAlert(login.getString(R.string.sign_in_failed));
        // A refused password shows the sign_in_failed alert and saves no login.
        assertEquals(AuthService.NO_USER, lastLogin());

        // Kept so the finally block can restore it; otherwise later requests in the same JVM would
        // still go through the unreachable proxy.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // no server: the way to it is a name the hosts file lacks
            @Override
            public List<Proxy> select(URI uri) {
                // An unresolved address leaves the name to be looked up on connect, which fails
                // and is reported with the io_exception alert.
                return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("no-server.example", 80)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            text(R.id.passwordLoginEditText).setText("secret");
            login.findViewById(R.id.loginButton).performClick();
            waitForAlert(login.getString(R.string.io_exception));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        assertFalse(AuthService.getInstance().isLoggedIn());
        // After the failure nobody is logged in and the login button is enabled for another try.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void createAccountChecksFieldsThenLogsIn() {
        // The nanoTime suffix gives a name no earlier run has registered, so the last create is
        // not refused as taken.
        String name = "t1-" + System.nanoTime();
        create(name, "pass1", "pass2", "t1@example.com");
        // Read without waiting: mismatched passwords are rejected in the activity before any
        // request is sent.
        assertEquals(login.getString(R.string.passwords_dont_match), latestAlert());
        create(name, "pass1", "pass1", "t1@example");
        // Also rejected without waiting: an address without a domain ending fails the email check.
        assertEquals(login.getString(R.string.email_is_not_correct), latestAlert());
        create("reader", "pass1", "pass1", "t1@example.com");
        // "reader" already exists; the message shown is the text of the server's answer, and
        // nobody is logged in.
        waitForAlert("User name is already taken");
        assertFalse(AuthService.getInstance().isLoggedIn());

        create(name, "pass1", "pass1", "t1@example.com");
        waitForToast(R.string.sign_in_completed);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.registration_completed)));
        // Success shows both toasts and logs the new user in, whose id is above 1 because "reader"
        // has id 1.
        assertTrue(lastLogin() > 1);
        assertEquals("", text(R.id.usernameRegEditText).getText().toString());
    }

    @Test
    public void forgotPasswordShowsTheAnswer() {
        text(R.id.usernameLoginEditText).setText("reader");
        login.findViewById(R.id.forgotButton).performClick();
        waitForAlert("An Email sent to your email address with new password");
    }

    private void create(String name, String password, String confirm, String email) {
        text(R.id.usernameRegEditText).setText(name);
        text(R.id.passwordRegEditText).setText(password);
        text(R.id.confirmEditText).setText(confirm);
        text(R.id.emailEditText).setText(email);
        login.findViewById(R.id.createButton).performClick();
    }

    private EditText text(int id) {
        return (EditText) login.findViewById(id);
    }

    private int lastLogin() {
        return PreferenceManager.getDefaultSharedPreferences(login).getInt(OptionConsts.LAST_LOGIN, AuthService.NO_USER);
    }

    /**
     * Returns null when no alert has been shown yet, so waitForAlert keeps polling.
     */
    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void waitForAlert(String message) {
        // message.equals is called on the expected text, so a null latest alert compares false
        // instead of throwing.
        TestDevice.waitFor(() -> message.equals(latestAlert()));
    }

    private void waitForToast(int id) {
        TestDevice.waitFor(() -> login.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }
}
