/*
 * Exercises the settings screen against the server: saving profile fields plus a new email and
 * password, the order of the local input checks, the notification switch and its confirmation, the
 * two social buttons, and the unsaved-changes prompt on leaving. Each test signs in a fresh user
 * first. Most results are confirmed twice, once by querying the server and once by reading what
 * the app stored in Config.
 */
package com.welrolor.mommedowns.ui.activity;

import android.support.v7.widget.SwitchCompat;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void savesPhoneEmailPasswordShoppingAsAndKids() throws Exception {
        JSONObject user = signIn(newUser("settings"));
        final SettingsActivity settings = start(SettingsActivity.class, null);
        // nanoTime makes the address differ on every run, so the server cannot reject it as one an
        // earlier run already used.
        String email = "new" + System.nanoTime() + "@example.com";
        type(settings, R.id.edtPhone, "5550100");
        type(settings, R.id.edtEmail, email);
        type(settings, R.id.edtConfirmEmail, email);
        type(settings, R.id.edtOldPassword, "secret123");
        type(settings, R.id.edtNewPassword, "changed99");
        type(settings, R.id.edtConfirmPassword, "changed99");
        // Index 1 of the shopping-as choices saves as Father and index 4 of the kids choices as
        // 5+, as the asserts below check.
        choose(settings, R.id.edtShoppingAs, 1);
        choose(settings, R.id.edtNumberOfKids, 4);
        click(settings, R.id.btnLetsGo);
        waitFor(() -> shown().equals("success"));

        // Logging in with the new email and password proves that both changes reached the server,
        // not just the form.
        JSONObject login = api("login", null, "email", email, "password", "changed99");
        JSONObject saved = login.getJSONObject("user");
        assertEquals(id(user), saved.getString("id"));
        assertEquals("5550100", saved.getString("phone_number"));
        assertEquals("Father", saved.getString("shopping_as"));
        assertEquals("5+", saved.getString("kids"));
        Config config = new Config(app);
        assertEquals("Father", config.getEnt("ShoppingAs"));
        assertEquals("5+", config.getEnt("NumberOfKids"));
        assertEquals(email, config.getEnt("CurrentUserEmail"));
    }

    @Test
    public void checksInOrderAndWrongOldPasswordRefused() throws Exception {
        JSONObject user = signIn(newUser("settings")).getJSONObject("user");
        SettingsActivity settings = start(SettingsActivity.class, null);
        type(settings, R.id.edtEmail, "a@example.com");
        type(settings, R.id.edtConfirmEmail, "b@example.com");
        type(settings, R.id.edtNewPassword, "abc");
        // Each letsGo result shows which check fires first. With mismatched emails and an
        // unconfirmed three-letter password, the email error wins; once the emails match, the
        // password mismatch shows; once the passwords match, the length error shows.
        assertEquals(app.getString(R.string.error_match_email), letsGo(settings));
        type(settings, R.id.edtConfirmEmail, "a@example.com");
        assertEquals(app.getString(R.string.error_match_password), letsGo(settings));
        type(settings, R.id.edtConfirmPassword, "abc");
        assertEquals(app.getString(R.string.error_length_password), letsGo(settings));

        type(settings, R.id.edtOldPassword, "wrong123");
        type(settings, R.id.edtNewPassword, "changed99");
        type(settings, R.id.edtConfirmPassword, "changed99");
        click(settings, R.id.btnLetsGo);
        waitFor(() -> shown().equals("Your old password is incorrect."));
        // The old password still logs in, so a wrong old password changes nothing on the server,
        // and Config's stored email stays empty.
        assertTrue(api("login", null, "email", user.getString("username"), "password", "secret123").has("access_token"));
        assertEquals("", new Config(app).getEnt("CurrentUserEmail"));
    }

    @Test
    public void notificationSwitchAsksBeforeTurningOff() throws Exception {
        final String token = signIn(newUser("settings")).getString("access_token");
        final Config config = new Config(app);
        SettingsActivity settings = start(SettingsActivity.class, null);
        final SwitchCompat notification = settings.findViewById(R.id.swNotification);
        // A fresh user starts with notifications off, and the first tap turns them on without
        // asking.
        assertFalse(notification.isChecked());
        click(settings, R.id.swNotification);
        waitFor(() -> config.getIntEnt("Notification", 0) == 1);

        // Turning notifications off needs confirmation: the switch stays checked while the dialog
        // shows, and No leaves both the switch and the server value at 1.
        click(settings, R.id.swNotification);
        assertTrue(notification.isChecked());
        assertTrue(shown().contains(app.getString(R.string.confirm_cancel_notification)));
        tapDialog(R.id.btnNo);
        assertTrue(notification.isChecked());
        assertEquals(1, userDetail(token).getInt("notification"));

        click(settings, R.id.swNotification);
        tapDialog(R.id.btnYes);
        // The default of 1 means this wait cannot pass until 0 is actually stored; the earlier
        // wait uses a default of 0 for the same reason.
        waitFor(() -> config.getIntEnt("Notification", 1) == 0);
        assertFalse(notification.isChecked());
        assertEquals(0, userDetail(token).getInt("notification"));
    }

    @Test
    public void facebookSignsNothingInAndPinterestIsComingSoon() throws Exception {
        signIn(newUser("settings"));
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.btnFacebookLogin);
        assertEquals(0, new Config(app).getIntEnt("FacebookConnected", 0));
        assertNull(shadowOf(settings).getNextStartedActivity());
        click(settings, R.id.btnPinterestLogin);
        assertEquals("We are working on adding this feature. Check back soon for an update!", shown());
    }

    @Test
    public void backWithUnsavedInputAsksFirst() throws Exception {
        signIn(newUser("settings"));
        SettingsActivity untouched = start(SettingsActivity.class, null);
        // With nothing typed, the left button finishes the screen at once with no prompt.
        click(untouched, R.id.left_button);
        assertTrue(untouched.isFinishing());

        SettingsActivity settings = start(SettingsActivity.class, null);
        type(settings, R.id.edtPhone, "5550100");
        click(settings, R.id.left_button);
        assertTrue(shown().contains(app.getString(R.string.confirm_cancel_user_setting)));
        tapDialog(R.id.btnNo);
        assertFalse(settings.isFinishing());
        // The back key takes the same path as the toolbar's left button, and Yes discards the
        // input and finishes.
        settings.onBackPressed();
        tapDialog(R.id.btnYes);
        assertTrue(settings.isFinishing());
    }
}
