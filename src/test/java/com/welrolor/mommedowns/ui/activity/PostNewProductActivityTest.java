/*
 * Robolectric tests for PostNewProductActivity that start the screen with three generated photo
 * paths and a cover index in its intent, drive its form, and then check what the server holds
 * through api calls. One test walks the field checks in order. Once they pass, it compares each
 * posted field, and every stored image byte for byte, with the local data; the images are read
 * back through PreparePhotoActivityTest.stored. The other tests cover the chosen cover, a token
 * the server refuses, filling the zip code from a location fix in two ways, and how location
 * updates follow the permission grant and the screen's lifetime.
 */
package com.welrolor.mommedowns.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostNewProductActivityTest extends AppTestBase {

    /**
     * Creates photo0.jpg to photo2.jpg and passes their absolute paths under "images". The cover's
     * index into that list goes under "cover_image", so a cover of 1 means photo1.jpg.
     */
    private PostNewProductActivity startWithPhotos(int cover) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            paths.add(picture("photo" + i + ".jpg", 4 + i).getAbsolutePath());
        }
        Intent intent = new Intent(app, PostNewProductActivity.class);
        intent.putStringArrayListExtra("images", paths);
        intent.putExtra("cover_image", cover);
        return start(PostNewProductActivity.class, intent);
    }

    @Test
    public void checksFieldsInOrderThenPostsAllPhotos() throws Exception {
        JSONObject me = signIn(newUser("poster"));
        PostNewProductActivity screen = startWithPhotos(0);
        // With nothing filled in, the title is the first check to fail. Each later assert fixes
        // exactly one field and expects the next message, so the order of the checks is itself
        // under test.
        assertEquals(app.getString(R.string.error_input_item_title), letsGo(screen));
        type(screen, R.id.edtItemTitle, "  ");
        // A title of only spaces counts as empty.
        assertEquals(app.getString(R.string.error_input_item_title), letsGo(screen));
        type(screen, R.id.edtItemTitle, "Wooden crib");
        assertEquals(app.getString(R.string.error_input_item_desc), letsGo(screen));
        type(screen, R.id.edtItemDesc, "Solid and clean");
        assertEquals(app.getString(R.string.error_input_item_price), letsGo(screen));
        // Letters and a negative amount are both refused with the price message. "$45.50" passes
        // and is stored as 45.5, so a leading dollar sign is accepted.
        type(screen, R.id.edtPrice, "abc");
        assertEquals(app.getString(R.string.error_input_item_price), letsGo(screen));
        type(screen, R.id.edtPrice, "$-1");
        assertEquals(app.getString(R.string.error_input_item_price), letsGo(screen));
        type(screen, R.id.edtPrice, "$45.50");
        assertEquals(app.getString(R.string.error_select_item_for), letsGo(screen));
        // The pickers take list positions; the values they end up storing, such as "Girl" and
        // range "3", are asserted after the post.
        choose(screen, R.id.tvItemFor, 2);
        assertEquals(app.getString(R.string.error_select_item_age_group), letsGo(screen));
        choose(screen, R.id.tvAgeGroup, 3);
        assertEquals(app.getString(R.string.error_select_item_type), letsGo(screen));
        choose(screen, R.id.tvItemType, 9);
        assertEquals(app.getString(R.string.error_select_item_type), letsGo(screen));
        choose(screen, R.id.tvCondition, 2);
        assertEquals(app.getString(R.string.error_enter_valid_zipcode), letsGo(screen));
        // None of the refused attempts reached the server, since the user's product list is still
        // empty.
        assertEquals(0, api("userproductlist", me.getString("access_token")).getJSONArray("products").length());

        type(screen, R.id.edtPostCode, "10001");
        click(screen, R.id.btnLetsGo);
        // Posting completes after the click returns, so the test polls until the screen closes and
        // then expects RESULT_OK.
        waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject product = api("userproductlist", me.getString("access_token")).getJSONArray("products").getJSONObject(0);
        assertEquals("Wooden crib", product.getString("item_title"));
        assertEquals(45.5, product.getDouble("price"), 0.001);
        assertEquals("Girl", product.getString("item_for"));
        assertEquals("3", product.getString("range"));
        assertEquals("Crib", product.getString("item_type"));
        assertEquals("Like New", product.getString("user_level"));
        assertEquals("10001", product.getString("zip_code"));
        assertEquals(3, product.getJSONArray("images").length());
        for (int i = 0; i < 3; i++) {
            // Images come back in the order of the intent's paths. Each one is fetched from the
            // server's productimages folder and must equal the matching local file.
            assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "photo" + i + ".jpg").toPath()),
                    PreparePhotoActivityTest.stored("productimages", product.getJSONArray("images").getJSONObject(i).getString("image")));
        }
    }

    /** Fills every field right and lets it go. */
    private static void post(PostNewProductActivity screen) {
        type(screen, R.id.edtItemTitle, "Stroller");
        type(screen, R.id.edtItemDesc, "Folds flat");
        // A price of "0" passes, unlike the "$-1" refused above.
        type(screen, R.id.edtPrice, "0");
        // The same position, 1, in all four pickers is enough to pass every selection check.
        for (int field : new int[]{R.id.tvItemFor, R.id.tvAgeGroup, R.id.tvItemType, R.id.tvCondition}) {
            choose(screen, field, 1);
        }
        type(screen, R.id.edtPostCode, "10001");
        click(screen, R.id.btnLetsGo);
    }

    @Test
    public void chosenCoverBecomesTheItemsCover() throws Exception {
        JSONObject me = signIn(newUser("poster"));
        PostNewProductActivity screen = startWithPhotos(1);
        post(screen);
        waitFor(() -> screen.isFinishing());
        JSONObject product = api("userproductlist", me.getString("access_token")).getJSONArray("products").getJSONObject(0);
        // With cover index 1, the product's coverimage must hold photo1.jpg's bytes rather than
        // the first photo's.
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "photo1.jpg").toPath()),
                PreparePhotoActivityTest.stored("productimages", product.getJSONObject("coverimage").getString("image")));
    }

    @Test
    public void anExpiredSessionIsShown() throws Exception {
        signIn(newUser("poster"));
        // Overwrites the saved token after signing in, so the screen sends a token the server
        // refuses.
        new com.welrolor.mommedowns.utils.Config(app).set("AccessToken", "expired");
        PostNewProductActivity screen = startWithPhotos(0);
        post(screen);
        // The refusal arrives later as the generic server error, and the screen stays open instead
        // of finishing.
        waitFor(() -> app.getString(R.string.error_server).equals(shown()));
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(shadows = FoundGeocoder.class)
    public void fillsZipFromTheLocation() throws Exception {
        signIn(newUser("poster"));
        PostNewProductActivity screen = startWithPhotos(0);
        // Before any location fix exists, asking for the zip shows the zip error straight away.
        click(screen, R.id.btnUpdateLocation);
        assertEquals(app.getString(R.string.error_get_zipcode), shown());

        fix(37.7749, -122.4194);
        click(screen, R.id.btnUpdateLocation);
        EditText zip = screen.findViewById(R.id.edtPostCode);
        waitFor(() -> "10118".equals(zip.getText().toString()));
        // The shadowed geocoder records the coordinates it was asked about, and these must match
        // the fix within 0.01.
        assertArrayEquals(new double[]{37.7749, -122.4194}, FoundGeocoder.asked, 0.01);
    }

    @Test
    public void withoutAPlatformZipTheWebGeocoderGivesTheNearestPostedZip() throws Exception {
        String token = signIn(newUser("poster")).getString("access_token");
        postProduct(token, "Near", "zip_code", "7701", "latitude", "-33.91", "longitude", "18.42");
        postProduct(token, "Far", "zip_code", "7405", "latitude", "-33.5", "longitude", "18.42");
        Locale.setDefault(Locale.GERMANY); // the query's numbers keep their dots where commas are decimal
        PostNewProductActivity screen = startWithPhotos(0);
        fix(-33.9, 18.4);
        click(screen, R.id.btnUpdateLocation);
        EditText zip = screen.findViewById(R.id.edtPostCode);
        waitFor(() -> "7701".equals(zip.getText().toString()));
    }

    @Test
    public void locationUpdatesNeedAGrantAndEndWithTheScreen() throws Exception {
        signIn(newUser("poster"));
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Intent intent = new Intent(app, PostNewProductActivity.class);
        intent.putStringArrayListExtra("images", new ArrayList<>(Collections.singletonList(picture("p.jpg", 4).getAbsolutePath())));
        // setup() takes the screen from creation through to resumed, by which point it has
        // registered a location listener; tearing it down must remove that listener.
        ActivityController<PostNewProductActivity> screen = Robolectric.buildActivity(PostNewProductActivity.class, intent).setup();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // With fine location denied, an empty permission result must show the request message and
        // leave no listener registered.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PostNewProductActivity asking = start(PostNewProductActivity.class, intent);
        asking.onRequestPermissionsResult(200, new String[0], new int[0]); // an interrupted request
        assertEquals(app.getString(R.string.request_permission), shown());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
