/*
 * Drives the login screen under Robolectric against a live backend: each test creates a user
 * through the base class, types credentials with the login helper, and then waits on the activity
 * or on the shown message, because server answers arrive asynchronously. The tests cover the
 * session values stored in Config, which screen follows depending on the first_launch flag, local
 * input checks, a refused password, the signup button and the three stages of the forgot-password
 * check.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * Starts a fresh LoginActivity on each call, so calls made one after another in the same test
     * never share field contents. The click comes after both fields are typed, and the helper
     * returns before any server answer can arrive.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edtEmail, email);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void loginStoresSessionAndOpensWelcomeOnFirstLaunch() throws Exception {
        JSONObject user = newUser("login").getJSONObject("user");
        final LoginActivity login = login(user.getString("username"), "secret123");
        // The activity finishes only once the login answer has been handled, so the result code,
        // next-activity and Config assertions below depend on this wait.
        waitFor(() -> login.isFinishing());
        assertEquals(app.getString(R.string.success_login), shown());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Config config = new Config(app);
        assertEquals(user.getString("id"), config.getEnt("CurrentUserId"));
        assertEquals(user.getString("email"), config.getEnt("CurrentUserEmail"));
        // LoginStatus falls back to 0 when it is absent, so reading 1 proves the flag was actually
        // written.
        assertEquals(1, config.getIntEnt("LoginStatus", 0));
        // The stored AccessToken is checked by using it against the server for the user's details,
        // not by comparing strings.
        JSONObject me = userDetail(config.getEnt("AccessToken"));
        assertEquals(user.getString("username"), me.getString("username"));
    }

    @Test
    public void loginByEmailAfterFirstLaunchOpensMain() throws Exception {
        JSONObject user = newUser("login").getJSONObject("user");
        // Setting first_launch to 0 before logging in switches the next screen from
        // WelcomeActivity to MainActivity; the first test leaves the flag unset.
        new Config(app).set("first_launch", 0);
        final LoginActivity login = login(user.getString("email"), "secret123");
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndRefusalAreShown() throws Exception {
        JSONObject user = newUser("login").getJSONObject("user");
        // An empty field is rejected before any request is sent, so each message is asserted at
        // once with no wait.
        login("", "secret123");
        assertEquals(app.getString(R.string.error_input_login), shown());
        login(user.getString("username"), "");
        assertEquals(app.getString(R.string.error_input_password), shown());
        final LoginActivity login = login(user.getString("username"), "wrong123");
        // The refusal text comes from the server, hence the wait. Afterwards the screen stays open
        // and AccessToken is still the empty string.
        waitFor(() -> shown().equals("These credentials do not match our records."));
        assertFalse(login.isFinishing());
        assertEquals("", new Config(app).getEnt("AccessToken"));
    }

    @Test
    public void signupButtonOpensSignup() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btnSignup);
        assertEquals(SignupActivity.class, next(login).getClass());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheAnswer() throws Exception {
        final String email = newUser("forgot").getJSONObject("user").getString("email");
        LoginActivity login = start(LoginActivity.class, null);
        EditText edtEmail = login.findViewById(R.id.edtEmail);
        // The email is checked in three stages: empty, then format, then the server lookup. Only
        // the two server answers that follow need waitFor.
        click(login, R.id.btnForgotPassword);
        assertEquals(app.getString(R.string.error_input_email), shown());
        edtEmail.setText("not-an-email");
        click(login, R.id.btnForgotPassword);
        assertEquals(app.getString(R.string.error_email_format), shown());
        edtEmail.setText("nobody@example.com");
        click(login, R.id.btnForgotPassword);
        waitFor(() -> shown().equals("We can't find a user with that e-mail address."));
        edtEmail.setText(email);
        click(login, R.id.btnForgotPassword);
        waitFor(() -> shown().equals("We have e-mailed your password reset link to " + email + "."));
        assertFalse(login.isFinishing());
    }
}
