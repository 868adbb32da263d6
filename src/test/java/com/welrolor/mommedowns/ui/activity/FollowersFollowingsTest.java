package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FollowersFollowingsTest extends AppTestBase {

    /** Waits for the one row of the list, checks it and opens its profile. */
    private static void rowOpensTheProfile(Activity screen, int listId, JSONObject user) throws Exception {
        ListView list = screen.findViewById(listId);
        // Rows arrive asynchronously. Checking for exactly one only after the first appears keeps
        // the wait from ending on an empty list.
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals(user.getJSONObject("user").getString("username"), text(row, R.id.tvUsername));
        // The 4 comes from the mutual ratings made in follows().
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingBarUser)).getRating(), 0.01f);
        list.performItemClick(row, 0, 0);
        // Removes the queued intent, so each call sees only the start caused by this tap.
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(user), ((UserInfo) profile.getParcelableExtra("user_info")).getUserId());
    }

    /**
     * Set fresh by follows() before each test.
     */
    private JSONObject fan, idol;

    /** The fan follows me, I follow the idol; each rated 4 by the other. */
    @Before
    public void follows() throws Exception {
        JSONObject me = signIn(newUser("me"));
        fan = newUser("fan");
        idol = newUser("idol");
        // followuser with status 1 creates each follow link, the first in my direction and the
        // second from me.
        api("followuser", fan.getString("access_token"), "followed_id", id(me), "status", "1");
        api("followuser", me.getString("access_token"), "followed_id", id(idol), "status", "1");
        // Each pair is ordered as rater, then rated, so both users get rated.
        for (JSONObject[] pair : new JSONObject[][]{{fan, idol}, {idol, fan}}) {
            api("giverating", pair[0].getString("access_token"), "rated_to", id(pair[1]), "welcoming_ratings", "4",
                    "description_matched", "4", "overall", "4", "product_id", "0");
        }
    }

    @Test
    public void followersListsWhoFollowsMe() throws Exception {
        rowOpensTheProfile(start(FollowersActivity.class, new Intent(app, FollowersActivity.class)), R.id.lvFollowers, fan);
    }

    @Test
    public void followingListsWhomIFollow() throws Exception {
        rowOpensTheProfile(start(FollowingsActivity.class, new Intent(app, FollowingsActivity.class)), R.id.lvFollowings, idol);
    }
}
