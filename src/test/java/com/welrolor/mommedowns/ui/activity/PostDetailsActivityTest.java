/*
 * Exercises the product details screen against a live backend. Each test posts the owner's "Red
 * stroller" with postWithPhotos, fetches it as the viewing user, and opens PostDetailsActivity
 * with a ProductInfo extra the same way the lists do. The tests check the shown fields and owner
 * info, the case where the owner is fetched when missing, watchlist toggles confirmed on the
 * server, the own-item refusal, the price offer feeding the buy request, sharing, rating after a
 * sale, and the photo gallery. Asynchronous results are awaited through waitFor on the shown text
 * or on server state.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.ui.views.PageNavigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostDetailsActivityTest extends AppTestBase {

    @Test
    @Config(shadows = FoundGeocoder.class)
    public void showsTheProductWithItsOwner() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        JSONObject product = postWithPhotos(owner, buyer, "latitude", "40.75", "longitude", "-73.98");
        // The bar is expected to show 4, which is both the welcoming value and the mean of 4, 3
        // and 5.
        api("giverating", buyer.getString("access_token"), "rated_to", id(owner),
                "welcoming_ratings", "4", "description_matched", "3", "overall", "5", "product_id", product.getString("id"));
        final PostDetailsActivity details = open(fetch(product, buyer));
        // The location title depends on the geocoder shadow's answer for the posted coordinates,
        // so the test waits for it.
        waitFor(() -> text(details, R.id.tvLocationTitle).equals("350 5th Avenue, New York"));

        ViewPager pager = details.findViewById(R.id.viewPagerImages);
        assertEquals(3, pager.getAdapter().getCount()); // the cover, then both images
        pager.setCurrentItem(2);
        // The page navigator follows the pager's current item.
        assertEquals(2, ((PageNavigator) details.findViewById(R.id.navigator)).getPosition());
        assertEquals("Red stroller", text(details, R.id.tvProductTitle));
        assertEquals("Light and foldable", text(details, R.id.tvProductDescriptipon));
        assertEquals("Details: Girl, Stroller, Gently Used", text(details, R.id.tvProductDetails));
        // A price of 12.5 is shown with two decimals.
        assertEquals("$12.50", text(details, R.id.btnPrice));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvFixedPrice).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ivMapPosition).getVisibility());
        // Swap is disabled here and enabled in the next test, where up_for_swap is 1.
        assertFalse(details.findViewById(R.id.btnSwap).isEnabled());
        assertEquals("Posted by Ann Tester", text(details, R.id.tvPostDescription));
        // The owner was created during this test, so membership starts in the current year.
        assertEquals("Member since " + Calendar.getInstance().get(Calendar.YEAR), text(details, R.id.tvMemeberSince));
        assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals(R.drawable.ic_add_watchlist, icon(details));
    }

    @Test
    public void fetchesTheOwnerWhenTheProductLacksIt() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        JSONObject product = postWithPhotos(owner, buyer, "up_for_swap", "1", "fixed_price", "0");
        // Without ownerinfo the screen has to request the owner itself. With no coordinates
        // posted, the location reads Unknown and the map icon is gone; fixed_price 0 hides the
        // fixed-price label.
        product.remove("ownerinfo");
        final PostDetailsActivity details = open(product);
        waitFor(() -> text(details, R.id.tvPostDescription).equals("Posted by Ann Tester"));
        waitFor(() -> text(details, R.id.tvLocationTitle).equals("Location: Unknown."));
        assertTrue(details.findViewById(R.id.btnSwap).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.tvFixedPrice).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.ivMapPosition).getVisibility());
    }

    @Test
    public void watchlistRemoveAndAddReachTheServer() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        String token = buyer.getString("access_token");
        JSONObject product = postWithPhotos(owner, buyer);
        api("addtowatchlist", token, "product_id", product.getString("id"));
        // The product is fetched after it is added to the watchlist so that the buyer's view
        // includes the watched state behind the "added" icon.
        final PostDetailsActivity details = open(fetch(product, buyer));
        assertEquals(R.drawable.ic_added_watchlist, icon(details));

        click(details, R.id.btnWatchlist);
        waitFor(() -> shown().equals("Product removed from your watchlist."));
        // The server's watchlist is read back to confirm that the removal actually reached the
        // server.
        assertEquals(0, api("getwatchlist", token).getJSONArray("watchlist").length());
        assertEquals(R.drawable.ic_add_watchlist, icon(details));

        click(details, R.id.btnWatchlist);
        waitFor(() -> shown().equals("Product added to your watchlist."));
        JSONArray list = api("getwatchlist", token).getJSONArray("watchlist");
        assertEquals(product.getInt("id"), list.getJSONObject(0).getJSONObject("productinfo").getInt("id"));
        assertEquals(R.drawable.ic_added_watchlist, icon(details));
    }

    @Test
    public void watchlistRefusedOnOwnItem() throws Exception {
        JSONObject owner = signIn(newUser("Ann"));
        PostDetailsActivity details = open(postWithPhotos(owner, owner));
        click(details, R.id.btnWatchlist);
        // The refusal is checked without a wait, and the server list stays empty.
        assertEquals("You cannot add your own item to your watchlist.", shown());
        assertEquals(0, api("getwatchlist", owner.getString("access_token")).getJSONArray("watchlist").length());
    }

    @Test
    public void offeredPriceGoesIntoTheRequestToBuyWithTheFirstImage() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        JSONObject product = postWithPhotos(owner, buyer);
        final PostDetailsActivity details = open(product);
        click(details, R.id.btnPrice);
        // The price button opens the offer screen for a result. The test starts that screen itself
        // and then hands its result back by hand.
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        PurchaseProductActivity offer = start(PurchaseProductActivity.class, request);
        PurchaseProductActivityTest.offer(offer, "10", AlertDialog.BUTTON_POSITIVE);
        assertTrue(offer.isFinishing());
        shadowOf(details).receiveResult(request, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        assertEquals("$10.00", text(details, R.id.btnPrice));

        ImageLoader.getInstance().denyNetworkDownloads(false); // only the stub server's images here
        click(details, R.id.btnRequestBuy);
        waitFor(() -> shown().equals("Your request was sent."));
        // The request sends two messages, an image and a text, whose order is not fixed, so both
        // are collected and checked with contains.
        waitFor(() -> history(owner, buyer).length() == 2);
        JSONArray history = history(owner, buyer);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JSONObject m = history.getJSONObject(i);
            assertEquals(product.getInt("id"), m.getInt("product_id"));
            // A message with null text is recorded as "image true" or "image false", depending on
            // whether it has an image.
            texts.add(m.isNull("message") ? "image " + !m.isNull("image") : m.getString("message"));
        }
        assertTrue(texts.toString(), texts.contains("image true"));
        assertTrue(texts.toString(), texts.contains("Hello! I am interested in buying your product: \"Light and foldable\" for $10.00"));
    }

    @Test
    public void shareOpensTheChooserWithTheImage() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        final PostDetailsActivity details = open(postWithPhotos(owner, buyer));
        ImageLoader.getInstance().denyNetworkDownloads(false); // only the stub server's images here
        click(details, R.id.btnShare);
        final Intent[] chooser = new Intent[1];
        // The chooser starts asynchronously; the one-element array lets the lambda keep the intent
        // it found.
        waitFor(() -> (chooser[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(details.getString(R.string.content_share_app), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading one byte proves that the shared URI resolves to readable image data.
        try (InputStream in = details.getContentResolver().openInputStream(image)) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void rateTheSellerOnlyOnceSold() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        JSONObject product = postWithPhotos(owner, buyer);
        PostDetailsActivity details = open(product);
        click(details, R.id.btnMore);
        tapDialog(R.id.btnRatings);
        // Before any sale, the rating choice is refused.
        assertEquals("This item can be rated only after it is sold.", shown());

        api("addsoldout", owner.getString("access_token"), "product_id", product.getString("id"),
                "buyer_id", id(buyer));
        // The product is fetched again after addsoldout so that the screen sees the sold state
        // with this buyer.
        details = open(fetch(product, buyer));
        click(details, R.id.btnMore);
        tapDialog(R.id.btnRatings);
        tapDialog(R.id.btnYes);
        Activity rate = next(details);
        assertEquals(RateExperienceActivity.class, rate.getClass());
        assertEquals("Please rate the seller of \"Red stroller\".", text(rate, R.id.tvRateExplaination));
    }

    @Test
    public void tappedPhotoOpensTheGalleryThere() throws Exception {
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        PostDetailsActivity details = open(postWithPhotos(owner, buyer));
        ViewPager pager = details.findViewById(R.id.viewPagerImages);
        // Changes page without animation, and the idle pass lays out the page that carries tag 1.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewWithTag(1).performClick();
        Activity gallery = next(details);
        assertEquals(PhotoGalleryActivity.class, gallery.getClass());
        ViewPager shown = gallery.findViewById(R.id.viewPagerImages);
        assertEquals(1, shown.getCurrentItem());
        // The gallery gets the cover followed by the image URLs, the same three entries as the
        // pager, and opens at the tapped index 1.
        assertEquals(3, shown.getAdapter().getCount());
        ProductInfo product = details.getIntent().getParcelableExtra("product_info");
        List<String> urls = product.getImageUrls();
        urls.add(0, product.getCoverImage());
        assertEquals(urls, gallery.getIntent().getStringArrayListExtra("urls"));
    }

    /** Owner's "Red stroller" (two photos) with the given field overrides, as viewer gets it. */
    static JSONObject postWithPhotos(JSONObject owner, JSONObject viewer, String... fields) throws Exception {
        Stream<String> defaults = Stream.of("description", "Light and foldable", "price", "12.5", "fixed_price", "1",
                "item_for", "Girl", "range", "2", "item_type", "Stroller", "user_level", "Gently Used", "zip_code", "10001");
        // The caller's pairs are appended after the defaults.
        String[] all = Stream.concat(defaults, Arrays.stream(fields)).toArray(String[]::new);
        // Posted with the owner's token but fetched with the viewer's, so the viewer's own state
        // comes with the returned JSON.
        return fetch(postProduct(owner.getString("access_token"), "Red stroller", all), viewer);
    }

    /** The product as the viewer gets it now (getsingleproduct). */
    static JSONObject fetch(JSONObject product, JSONObject viewer) throws Exception {
        // The product is the first element of the response's "message" array.
        return api("getsingleproduct", viewer.getString("access_token"), "product_id", product.getString("id"))
                .getJSONArray("message").getJSONObject(0);
    }

    /** PostDetailsActivity as the product lists open it. */
    static PostDetailsActivity open(JSONObject product) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class);
        intent.putExtra("product_info", new ProductInfo(product.toString()));
        return start(PostDetailsActivity.class, intent);
    }

    private static int icon(Activity activity) {
        // Compares resource ids instead of drawables, using the id each drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.btnWatchlist)).getDrawable()).getCreatedFromResId();
    }
}
