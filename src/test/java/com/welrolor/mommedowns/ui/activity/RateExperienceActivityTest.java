/*
 * Robolectric tests for RateExperienceActivity, started with a sold product's JSON wrapped in
 * ProductInfo and, when rating the buyer, that buyer's id. Each test sets the three rating bars
 * with arrow-key presses, taps Rate, and waits for the message the screen shows. It then reads the
 * rated user's average_rating from the server. The tests cover when Rate becomes enabled, rating
 * the seller or the buyer, a refusal from the server, and closing at once when there is nobody to
 * rate.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RatingBar;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RateExperienceActivityTest extends AppTestBase {

    /** The user sets the bar to the given stars with the arrow key. */
    private static void rate(RateExperienceActivity screen, int bar, int stars) {
        RatingBar ratingBar = screen.findViewById(bar);
        // Presses right until the bar reaches the target stars, giving up after 50 presses so a
        // bar that never moves cannot loop forever. The assert then needs an exact hit, so a step
        // that overshoots fails.
        for (int i = 0; i < 50 && ratingBar.getRating() < stars; i++) {
            ratingBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(stars, ratingBar.getRating(), 0.01);
    }

    /** A product of owner sold to buyer, as the given viewer fetches it. */
    private static JSONObject sold(JSONObject owner, JSONObject buyer, JSONObject viewer) throws Exception {
        // The product is posted with the viewer and marked sold to the buyer by the owner. It is
        // then fetched again as the viewer, so the JSON is what that user sees.
        JSONObject product = PostDetailsActivityTest.postWithPhotos(owner, viewer);
        api("addsoldout", owner.getString("access_token"), "product_id", product.getString("id"),
                "buyer_id", id(buyer));
        return PostDetailsActivityTest.fetch(product, viewer);
    }

    private static double average(JSONObject user) throws Exception {
        return userDetail(user.getString("access_token")).getDouble("average_rating");
    }

    private RateExperienceActivity open(JSONObject product, String buyerId) {
        Intent intent = new Intent(app, RateExperienceActivity.class);
        intent.putExtra("product_info", new ProductInfo(product.toString()));
        // rating_buyer is true exactly when an id is given, even when that id is empty, as the
        // last test passes.
        intent.putExtra("rating_buyer", buyerId != null);
        if (buyerId != null) intent.putExtra("other_user_id", buyerId);
        return start(RateExperienceActivity.class, intent);
    }

    @Test
    public void rateEnabledOnceAllThreeAreSetAndTheSellersAverageFollows() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        final RateExperienceActivity screen = open(sold(owner, buyer, buyer), null);
        assertEquals("Please rate the seller of \"Red stroller\".", text(screen, R.id.tvRateExplaination));
        // Rate stays off until all three bars have a value.
        assertFalse(screen.findViewById(R.id.btnRate).isEnabled());
        rate(screen, R.id.ratingBarWelcome, 4);
        rate(screen, R.id.ratingBarAccuracy, 2);
        assertFalse(screen.findViewById(R.id.btnRate).isEnabled());
        rate(screen, R.id.ratingBarExperience, 5);
        assertTrue(screen.findViewById(R.id.btnRate).isEnabled());

        click(screen, R.id.btnRate);
        waitFor(() -> shown().equals("Thank you! Your rating was sent."));
        // The seller's average is the mean of the three stars: (4 + 2 + 5) / 3 = 3.67.
        assertEquals(3.67, average(owner), 0.001);
    }

    @Test
    public void ratingTheBuyerRatesTheChosenUser() throws Exception {
        JSONObject owner = signIn(newUser("Ann")), buyer = newUser("Bob");
        RateExperienceActivity screen = open(sold(owner, buyer, owner), id(buyer));
        assertEquals("Please rate the buyer of \"Red stroller\".", text(screen, R.id.tvRateExplaination));
        rate(screen, R.id.ratingBarWelcome, 5);
        rate(screen, R.id.ratingBarAccuracy, 5);
        rate(screen, R.id.ratingBarExperience, 2);
        click(screen, R.id.btnRate);
        waitFor(() -> shown().equals("Thank you! Your rating was sent."));
        // The buyer gets (5 + 5 + 2) / 3 = 4.0, while the signed-in seller's own average stays 0.
        assertEquals(4.0, average(buyer), 0.001);
        assertEquals(0.0, average(owner), 0.001);
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        JSONObject owner = signIn(newUser("Ann"));
        RateExperienceActivity screen = open(sold(owner, newUser("Bob"), owner), null); // the seller on their own item
        rate(screen, R.id.ratingBarWelcome, 1);
        rate(screen, R.id.ratingBarAccuracy, 1);
        rate(screen, R.id.ratingBarExperience, 1);
        click(screen, R.id.btnRate);
        // The server's refusal text is what the screen shows.
        waitFor(() -> shown().equals("You cannot rate yourself."));
    }

    @Test
    public void closesWithNobodyToRate() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        JSONObject product = sold(owner, buyer, buyer);
        // An intent with no extras makes the screen finish during create.
        assertTrue(Robolectric.buildActivity(RateExperienceActivity.class,
                new Intent(app, RateExperienceActivity.class)).create().get().isFinishing());
        // Without ownerinfo there is no seller to rate, and an empty buyer id gives no buyer
        // either, so both screens finish at once.
        product.remove("ownerinfo");
        assertTrue(open(product, null).isFinishing());
        assertTrue(open(product, "").isFinishing());
    }
}
