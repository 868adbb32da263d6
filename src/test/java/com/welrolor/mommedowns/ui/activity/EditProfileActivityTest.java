/*
 * Robolectric tests of the profile-editing screen, run against the live API through the
 * AppTestBase helpers. Each test signs in a fresh user into `me`, and must do so before calling
 * open() or token(), since both read that field. The test then acts through the screen's views and
 * checks the views, the server's user record and the values kept in Config. save() is the shared
 * step for the about-me field: it types, taps save, captures the shown message and closes any
 * dialog so the next action starts clean.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileActivityTest extends AppTestBase {

    /**
     * Exactly 50 characters, the lower limit. So substring(1) gives 49, three copies plus the
     * 11-character tail give 161, and two spaces on each side give 54.
     */
    private static final String ABOUT = "Mom of two who loves swapping outgrown toys nearby";

    /**
     * The sign-in response whose access_token every server call here uses. It is reassigned at the
     * start of each test.
     */
    private JSONObject me;

    private String token() throws Exception {
        return me.getString("access_token");
    }

    /** The screen as Home opens it, with the user Home read from the server. */
    private EditProfileActivity open() throws Exception {
        Intent intent = new Intent(app, EditProfileActivity.class);
        // The getwatchlist response is used only for its userinfo array. Element 0 is turned back
        // into a JSON string for the UserInfo constructor.
        intent.putExtra("user_info", new UserInfo(api("getwatchlist", token()).getJSONArray("userinfo").get(0).toString()));
        return start(EditProfileActivity.class, intent);
    }

    /**
     * Returns whatever shown() reports right after the tap, before the dialog is dismissed.
     * Dismissing it keeps a stale dialog from being found by later getLatestDialog() calls.
     */
    private static String save(EditProfileActivity screen, String about) {
        ((EditText) screen.findViewById(R.id.tvAboutMe)).setText(about);
        click(screen, R.id.btnSave);
        String shown = shown();
        // No dialog may have been created at all, for example when the screen only showed a
        // message.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return shown;
    }

    /**
     * Values kept in Config appear at once. The server's rating and join date then replace the
     * stored 2.5 and 2001, which is why the rating is awaited and the year is the current one.
     * "Eda S" is the first name plus the last name's initial, and "10/160" is the length of "Mom
     * of two".
     */
    @Test
    public void showsStoredValuesThenTheServers() throws Exception {
        me = signIn(newUser("edit"));
        JSONObject buyer = newUser("buyer");
        // One rating of 4 in every field is the value the screen must end up showing.
        api("giverating", buyer.getString("access_token"), "rated_to", id(me),
                "welcoming_ratings", "4", "description_matched", "4", "overall", "4", "product_id", "0");
        Config config = new Config(app);
        config.set("CurrentUserFirstName", "Eda");
        config.set("CurrentUserLastName", "Stone");
        config.set("CurrentUserRating", "2.5");
        config.set("Member-Since", "2001-05-05 10:00:00");
        config.set("CurrentUserAboutInfo", "Mom of two");
        EditProfileActivity screen = open();
        assertEquals("Eda S", text(screen, R.id.tvUserName));
        assertEquals("Mom of two", text(screen, R.id.tvAboutMe));
        assertEquals("10/160", text(screen, R.id.tvAboutMeCount));
        // The rating arrives asynchronously from the server, so it is polled rather than asserted.
        waitFor(() -> ((RatingBar) screen.findViewById(R.id.ratingBarUser)).getRating() == 4f);
        assertEquals("Member since " + Calendar.getInstance().get(Calendar.YEAR), text(screen, R.id.tvMemeberSince));
    }

    @Test
    public void aboutMeNeeds50To160CharactersThenIsSaved() throws Exception {
        me = signIn(newUser("edit"));
        EditProfileActivity screen = open();
        String refused = "About info should be of range 50 to 160 characters.";
        // 49 characters, one below the limit, is refused and the counter still shows the typed
        // length.
        assertEquals(refused, save(screen, ABOUT.substring(1)));
        assertEquals("49/160", text(screen, R.id.tvAboutMeCount));
        String tooLong = ABOUT + ABOUT + ABOUT + "0123456789!";
        assertEquals(refused, save(screen, tooLong));
        assertEquals("161/160", text(screen, R.id.tvAboutMeCount));
        // Neither refused text reached the server.
        assertTrue(userDetail(token()).isNull("about_me"));

        // The counter counts the padded input (54), while Config and the server receive the
        // trimmed 50-character text.
        save(screen, "  " + ABOUT + "  ");
        assertEquals("54/160", text(screen, R.id.tvAboutMeCount));
        waitFor(() -> ABOUT.equals(new Config(app).getEnt("CurrentUserAboutInfo")));
        assertEquals(ABOUT, userDetail(token()).getString("about_me"));

        // With the stored token replaced, the next save is rejected and the 401 status appears in
        // the shown message. The field still holds the last text typed.
        new Config(app).set("AccessToken", "expired"); // a failed save is shown
        click(screen, R.id.btnSave);
        waitFor(() -> shown().contains("401"));
    }

    /**
     * Pictures chosen for avatar and cover are uploaded only when save is tapped. The avatar crop
     * asks for a 1-wide aspect and a 200 output height, the cover a 5-wide aspect and 300. After
     * saving, the names kept in Config match the server's, and the stored bytes equal the chosen
     * files byte for byte.
     */
    @Test
    public void newAvatarAndCoverReachTheServer() throws Exception {
        me = signIn(newUser("edit"));
        EditProfileActivity screen = open();
        File avatar = picture("avatar.jpg", 5);
        File cover = picture("cover.jpg", 7);
        click(screen, R.id.btnEditAvatar);
        Intent crop = PreparePhotoActivityTest.choosePicture(screen, false, avatar);
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(200, crop.getIntExtra("outputY", 0));
        click(screen, R.id.btnEditCover);
        crop = PreparePhotoActivityTest.choosePicture(screen, true, cover);
        assertEquals(5, crop.getIntExtra("aspectX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
        // Choosing and cropping alone has not changed the server's record.
        assertTrue(userDetail(token()).isNull("profile_pic"));

        save(screen, ABOUT);
        // A non-empty image name in Config marks the end of the save, after which both pictures
        // are compared.
        waitFor(() -> !new Config(app).getEnt("CurrentUserImageName").isEmpty());
        JSONObject user = userDetail(token());
        assertEquals(user.getString("profile_pic"), new Config(app).getEnt("CurrentUserImageName"));
        assertEquals(user.getString("cover_pic"), new Config(app).getEnt("CurrentUserCoverImageName"));
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), PreparePhotoActivityTest.stored("profilepics", user.getString("profile_pic")));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), PreparePhotoActivityTest.stored("coverpics", user.getString("cover_pic")));
    }

    /**
     * Two own products are listed newest first. Archiving the high chair removes it from the list,
     * with image_status 2 on the server. Marking the bouncer sold opens a panel of users who
     * messaged about it. Back closes only that panel, and picking the buyer opens the rating
     * screen for that buyer and product, with image_status 1 and buyer_id set on the server.
     */
    @Test
    public void anOwnItemIsArchivedOrSoldToAPickedBuyerWhoIsThenRated() throws Exception {
        me = signIn(newUser("edit"));
        JSONObject buyer = newUser("buyer");
        JSONObject bouncer = postProduct(token(), "Bouncer");
        JSONObject chair = postProduct(token(), "High chair");
        say(buyer, me, "I'd like the bouncer");
        EditProfileActivity screen = open();
        RecyclerView items = screen.findViewById(R.id.gvGoods);
        waitFor(() -> items.getAdapter().getItemCount() == 2);
        assertEquals("High chair", HomeActivityTest.title(items, 0));

        HomeActivityTest.row(items, 0).findViewById(R.id.ivRemove).performClick();
        tapDialog(R.id.btnArchiveItem);
        waitFor(() -> items.getAdapter().getItemCount() == 1);
        // The status 2 query returns both archived and sold items. Only the archived chair exists
        // at this point.
        JSONArray removed = api("getownproduct", token(), "status", "2").getJSONObject("Data").getJSONArray("data");
        assertEquals(chair.getInt("id"), removed.getJSONObject(0).getInt("id"));
        assertEquals(2, removed.getJSONObject(0).getInt("image_status"));

        View panel = screen.findViewById(R.id.panelSelectUsers);
        HomeActivityTest.row(items, 0).findViewById(R.id.ivRemove).performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.btnMarkAsSold).performClick();
        // The action dialog closes before the user panel appears.
        assertFalse(actions.isShowing());
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        screen.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        // Back is used up by hiding the panel, so the screen stays open.
        assertFalse(screen.isFinishing());
        HomeActivityTest.row(items, 0).findViewById(R.id.ivRemove).performClick();
        tapDialog(R.id.btnMarkAsSold);
        // The second time, the panel is visible at once, with no wait.
        assertEquals(View.VISIBLE, panel.getVisibility());

        ListView buyers = screen.findViewById(R.id.lvUsers);
        View first = row(buyers, 0);
        assertEquals("buyer T", text(first, R.id.tvUsername));
        buyers.performItemClick(first, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(RateExperienceActivity.class.getName(), rate.getComponent().getClassName());
        assertTrue(rate.getBooleanExtra("rating_buyer", false));
        assertEquals(id(buyer), rate.getStringExtra("other_user_id"));
        assertEquals(bouncer.getInt("id"), ((ProductInfo) rate.getParcelableExtra("product_info")).getId());
        // Index 1, after the archived chair, holds the sold bouncer.
        JSONObject sold = api("getownproduct", token(), "status", "2").getJSONObject("Data").getJSONArray("data").getJSONObject(1);
        assertEquals(bouncer.getInt("id"), sold.getInt("id"));
        assertEquals(1, sold.getInt("image_status"));
        assertEquals(buyer.getJSONObject("user").getInt("id"), sold.getInt("buyer_id"));
        waitFor(() -> items.getAdapter().getItemCount() == 0);
    }
}
