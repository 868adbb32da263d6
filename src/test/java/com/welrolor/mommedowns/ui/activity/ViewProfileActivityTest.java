/*
 * Opens another user's profile the way user lists do, with the user's JSON in a UserInfo extra and
 * my_info false, and checks the screen against the server. One test toggles follow and confirms
 * each state in the server's following list and in a freshly opened profile. The other seeds two
 * products and a rating, then checks the name, the member year, the stars, the item list in both
 * layouts, and the details screen that one item opens.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ViewProfileActivityTest extends AppTestBase {

    /** Another user's profile as the lists of users open it. */
    private ViewProfileActivity open(JSONObject user) throws Exception {
        Intent intent = new Intent(app, ViewProfileActivity.class);
        intent.putExtra("user_info", new UserInfo(user.getJSONObject("user").toString()));
        intent.putExtra("my_info", false);
        return start(ViewProfileActivity.class, intent);
    }

    /**
     * Counts the server's follow entries for the signed-in user; each test starts with a new user,
     * so only follows made in that test are counted.
     */
    private static int following(JSONObject me) throws Exception {
        return api("getiamfollowing", me.getString("access_token")).getJSONArray("data").length();
    }

    @Test
    public void followAndUnfollowReachTheServer() throws Exception {
        JSONObject me = signIn(newUser("viewer")), other = newUser("owner");
        ViewProfileActivity profile = open(other);
        Button follow = profile.findViewById(R.id.btnFollow);
        Dialog loading = ShadowDialog.getLatestDialog(); // the profile's load sets the button too: wait for it first
        waitFor(() -> !loading.isShowing() && "Follow".equals(follow.getText().toString()));
        follow.performClick();
        waitFor(() -> "Following".equals(follow.getText().toString()));
        // The first follow entry's followingusers object carries the followed user's id.
        assertEquals(other.getJSONObject("user").getInt("id"), api("getiamfollowing", me.getString("access_token"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("followingusers").getInt("id"));
        follow.performClick();
        waitFor(() -> "Follow".equals(follow.getText().toString()));
        assertEquals(0, following(me));

        follow.performClick();
        // Following again and opening a new profile screen shows that the Following state comes
        // from the server, not from the first screen.
        waitFor(() -> following(me) == 1);
        ViewProfileActivity again = open(other);
        Button followAgain = again.findViewById(R.id.btnFollow);
        waitFor(() -> "Following".equals(followAgain.getText().toString()));
    }

    @Test
    public void showsTheRatingAndItemsAsListOrGridAndOpensOne() throws Exception {
        JSONObject me = signIn(newUser("viewer")), other = newUser("owner");
        JSONObject bike = postProduct(other.getString("access_token"), "Balance bike");
        postProduct(other.getString("access_token"), "Play mat");
        // One rating of 5, 4 and 3 on the bike; the bar below must settle on 4, which is both the
        // mean of the three scores and the description score.
        api("giverating", me.getString("access_token"), "rated_to", id(other),
                "welcoming_ratings", "5", "description_matched", "4", "overall", "3", "product_id", bike.getString("id"));
        ViewProfileActivity profile = open(other);
        assertEquals("owner Tester", text(profile, R.id.tvUserName));
        assertEquals("Member since " + Calendar.getInstance().get(Calendar.YEAR), text(profile, R.id.tvMemeberSince));
        RatingBar rating = profile.findViewById(R.id.ratingBarUser);
        waitFor(() -> rating.getRating() == 4f);

        RecyclerView items = profile.findViewById(R.id.gvGoods);
        waitFor(() -> items.getAdapter().getItemCount() == 2);
        // Play mat was posted last and is listed first, ahead of Balance bike.
        assertEquals("Play mat", HomeActivityTest.title(items, 0));
        assertEquals("Balance bike", HomeActivityTest.title(items, 1));
        click(profile, R.id.btnSwitchView);
        // The switch toggles a layout that hides each row's details panel, and a second tap
        // restores it.
        assertEquals(View.GONE, HomeActivityTest.shows(items, 1, R.id.panel_details));
        click(profile, R.id.btnSwitchView);
        assertEquals(View.VISIBLE, HomeActivityTest.shows(items, 1, R.id.panel_details));

        HomeActivityTest.row(items, 1).findViewById(R.id.itemProduct).performClick();
        ShadowActivity.IntentForResult details = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(PostDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        // The details screen gets the bike as a ProductInfo and my_info false, since the profile
        // belongs to someone else.
        assertEquals(bike.getInt("id"), ((ProductInfo) details.intent.getParcelableExtra("product_info")).getId());
        assertFalse(details.intent.getBooleanExtra("my_info", true));
    }
}
