/*
 * Tests the sign-up form: the order its field checks run in, the age limit on the birthday picker,
 * a username the server rejects, a full sign-up that stores the session and moves on to the
 * welcome cards, and the two legal links that open bundled PDFs. filled builds a valid form
 * through the same typing, choosing and date-picking steps a user makes, so the send tests start
 * past every local check.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupActivityTest extends AppTestBase {

    /**
     * Opens the date picker through the birthday field, sets the date and presses OK. Idling the
     * main looper afterwards lets the screen's date callback run before the caller reads the label
     * or the toast.
     */
    private static void pickBirthday(SignupActivity signup, Calendar date) {
        click(signup, R.id.edtBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sign-up filled in completely with the given username and email. */
    private SignupActivity filled(String username, String email) {
        SignupActivity signup = start(SignupActivity.class, null);
        type(signup, R.id.edtFirstName, "Ann");
        type(signup, R.id.edtLastName, "Lee");
        type(signup, R.id.edtUsername, username);
        type(signup, R.id.edtPassword, "secret123");
        type(signup, R.id.edtConfirmPassword, "secret123");
        type(signup, R.id.edtEmail, email);
        type(signup, R.id.edtConfirmEmail, email);
        // Twenty years back clears the age limit that fieldChecksInTheirOrder probes.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -20);
        pickBirthday(signup, birthday);
        choose(signup, R.id.edtShoppingAs, 0);
        return signup;
    }

    @Test
    public void fieldChecksInTheirOrder() {
        SignupActivity signup = start(SignupActivity.class, null);
        assertEquals(app.getString(R.string.error_input_firstname), letsGo(signup));
        type(signup, R.id.edtFirstName, "Ann");
        assertEquals(app.getString(R.string.error_input_lastname), letsGo(signup));
        type(signup, R.id.edtLastName, "Lee");
        assertEquals(app.getString(R.string.error_input_username), letsGo(signup));
        type(signup, R.id.edtUsername, "annlee");
        String format = app.getString(R.string.error_password_format);
        // Three passwords fail the same format error. abc1 has only four characters, abcdefgh has
        // no digit and 12345678 has no letter; secret123, nine characters mixing letters and
        // digits, passes.
        type(signup, R.id.edtPassword, "abc1");
        assertEquals(format, letsGo(signup));
        type(signup, R.id.edtPassword, "abcdefgh");
        assertEquals(format, letsGo(signup));
        type(signup, R.id.edtPassword, "12345678");
        assertEquals(format, letsGo(signup));
        type(signup, R.id.edtPassword, "secret123");
        type(signup, R.id.edtConfirmPassword, "secret124");
        assertEquals(app.getString(R.string.error_match_password), letsGo(signup));
        type(signup, R.id.edtConfirmPassword, "secret123");
        assertEquals(app.getString(R.string.error_input_email), letsGo(signup));
        type(signup, R.id.edtEmail, "ann@example.com");
        type(signup, R.id.edtConfirmEmail, "anne@example.com");
        assertEquals(app.getString(R.string.error_match_email), letsGo(signup));
        type(signup, R.id.edtConfirmEmail, "ann@example.com");
        assertEquals(app.getString(R.string.error_input_dob), letsGo(signup));

        TextView birthdayLabel = signup.findViewById(R.id.edtBirthday);
        Calendar twelve = Calendar.getInstance();
        twelve.add(Calendar.YEAR, -12);
        // A date exactly twelve years ago is refused with a toast and leaves the label empty.
        // Thirteen years and one day ago is accepted and shown as MM-dd-yyyy in the US locale, so
        // the limit lies between the two.
        pickBirthday(signup, twelve);
        assertEquals(app.getString(R.string.error_pick_correct_birthday), shown());
        assertEquals("", birthdayLabel.getText().toString());
        Calendar thirteen = Calendar.getInstance();
        thirteen.add(Calendar.YEAR, -13);
        thirteen.add(Calendar.DAY_OF_MONTH, -1);
        pickBirthday(signup, thirteen);
        assertEquals(new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(thirteen.getTime()),
                birthdayLabel.getText().toString());

        // Shopping-as is checked last. Choice 1 shows as Father, while filled uses choice 0, which
        // signupStoresSessionAndOpensWelcome reads back from the server as Mother.
        assertEquals(app.getString(R.string.error_input_shopping_as), letsGo(signup));
        choose(signup, R.id.edtShoppingAs, 1);
        assertEquals("Father", text(signup, R.id.edtShoppingAs));
    }

    @Test
    public void takenUsernameIsShown() throws Exception {
        String taken = newUser("taken").getJSONObject("user").getString("username");
        // The email is unique, so only the username can cause the server's error. The screen stays
        // open and no access token is stored.
        final SignupActivity signup = filled(taken, "other" + System.nanoTime() + "@example.com");
        click(signup, R.id.btnLetsGo);
        waitFor(() -> shown().equals("The username has already been taken."));
        assertFalse(signup.isFinishing());
        assertEquals("", new Config(app).getEnt("AccessToken"));
    }

    @Test
    public void signupStoresSessionAndOpensWelcome() throws Exception {
        String username = "ann" + System.nanoTime();
        final SignupActivity signup = filled(username, username + "@example.com");
        click(signup, R.id.btnLetsGo);
        // On success the screen finishes and hands over to WelcomeActivity, and Config holds the
        // name, email, id and token the server returned; the token is then used to read the user
        // back.
        waitFor(() -> signup.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        Config config = new Config(app);
        assertEquals(username, config.getEnt("CurrentUserName"));
        assertEquals(username + "@example.com", config.getEnt("CurrentUserEmail"));
        JSONObject me = userDetail(config.getEnt("AccessToken"));
        assertEquals(config.getEnt("CurrentUserId"), me.getString("id"));
        assertEquals("Mother", me.getString("shopping_as"));
        assertEquals("Ann", me.getString("first_name"));
    }

    @Test
    public void termsAndPrivacyOpenThePdfs() throws Exception {
        SignupActivity signup = start(SignupActivity.class, null);
        int[] links = {R.id.btnTermsAndCond, R.id.btnPrivacyPolicy};
        String[] files = {"TermsAndConditions.pdf", "Privacy_Policy.pdf"};
        for (int i = 0; i < links.length; i++) {
            click(signup, links[i]);
            Intent view = shadowOf(signup).getNextStartedActivity();
            // Each link must start an ACTION_VIEW intent for a PDF whose file name matches the
            // asset and whose length equals what the asset stream reports as available, showing
            // the asset was copied out whole.
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            File pdf = new File(view.getData().getPath());
            assertEquals(files[i], pdf.getName());
            try (InputStream asset = app.getAssets().open(files[i])) {
                assertEquals(asset.available(), pdf.length());
            }
            // Guards against both sizes being zero, which would let the size check pass on an
            // empty copy.
            assertTrue(pdf.length() > 0);
        }
    }
}
