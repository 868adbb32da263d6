package com.welrolor.mommedowns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrolor.mommedowns.stubserver.StubServer;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the stub server in this JVM (reached through the server setting),
 * the permissions a user grants, users, products and messages made on the server, waiting for the
 * app's answers, the reading and tapping of screens, and a platform geocoder that finds a place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = System.getProperty("mommedowns.server");
    private static StubServer server;
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static int users;

    protected Application app;

    @Before
    public void setUpApp() {
        if (server == null) {
            server = StubServer.start(URI.create(SERVER).getPort());
        }
        app = RuntimeEnvironment.getApplication();
        // Images stay off the network: some addresses (the static map) lie outside this machine.
        ImageLoader.getInstance().denyNetworkDownloads(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Calls the server as the app does (form-encoded POST, bearer token); key, value pairs. */
    protected static JSONObject api(String name, String token, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/mommedownapp/public/api/" + name).openConnection();
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(read(c.getInputStream()), "UTF-8"));
    }

    /** A multipart call to the server as the app makes it (bearer token); answers the JSON. */
    protected static JSONObject upload(String name, String token, MultipartBody.Builder body) throws Exception {
        Request request = new Request.Builder().url(SERVER + "/mommedownapp/public/api/" + name)
                .header("Authorization", "Bearer " + token).post(body.setType(MultipartBody.FORM).build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            assertTrue(response.isSuccessful());
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Posts a product as PostNewProductActivity does: item_title, price 10, then the given key, value
     * pairs (a later value of a key wins) and two real PNG images as product_image[]. Answers the
     * product as the server lists it.
     */
    protected static JSONObject postProduct(String token, String title, String... params) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().addFormDataPart("item_title", title)
                .addFormDataPart("price", "10");
        for (int i = 0; i < params.length; i += 2) {
            body.addFormDataPart(params[i], params[i + 1]);
            title = params[i].equals("item_title") ? params[i + 1] : title;
        }
        for (int i = 0; i < 2; i++) {
            body.addFormDataPart("product_image[]", "p" + i + ".png",
                    RequestBody.create(MediaType.parse("image/png"), picture("p" + i + ".png", 8 + i)));
        }
        assertEquals("success", upload("addeditproduct", token, body).getString("message"));
        JSONObject listed = api("userproductlist", token).getJSONArray("products").getJSONObject(0);
        assertEquals(title, listed.getString("item_title"));
        return listed;
    }

    /** A small real picture in the app's files dir, PNG when so named, else JPEG; size tells them apart. */
    protected static File picture(String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(size * 20, 90, 200));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** All bytes of a stream, which it closes. */
    protected static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** A new user on the server: the sign-up answer ({access_token, user}). */
    protected static JSONObject newUser(String name) throws Exception {
        String username = name + (++users) + System.nanoTime() % 100000;
        return api("signup", null, "username", username, "email", username + "@example.com",
                "password", "secret123", "password_confirmation", "secret123", "first_name", name,
                "last_name", "Tester", "DOB", "01/01/1990", "shopping_as", "Mom");
    }

    /** Signs the app in as the given user, as a finished log-in leaves it. */
    protected JSONObject signIn(JSONObject signup) throws Exception {
        Config config = new Config(app);
        config.set("AccessToken", signup.getString("access_token"));
        config.set("CurrentUserId", id(signup));
        config.set("CurrentUserName", signup.getJSONObject("user").getString("username"));
        config.set("first_launch", 0);
        return signup;
    }

    protected static String id(JSONObject signup) throws Exception {
        return signup.getJSONObject("user").getString("id");
    }

    /** The user's details as the server keeps them. */
    protected static JSONObject userDetail(String token) throws Exception {
        return api("userdetail", token, "user_id", "").getJSONArray("user_detail").getJSONObject(0);
    }

    protected static void say(JSONObject from, JSONObject to, String text) throws Exception {
        api("sendmessage", from.getString("access_token"), "other_user_id", id(to), "message", text);
    }

    /** The messages between two users as the first one gets them. */
    protected static JSONArray history(JSONObject of, JSONObject with) throws Exception {
        return api("getmessagehistory", of.getString("access_token"), "other_user_id", id(with))
                .getJSONObject("Data").getJSONArray("data");
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** A fix from GPS: the next screen's location client gets it first; later ones as they come. */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        manager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the given one opened last, started as Android would. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no screen opened from " + from.getClass().getSimpleName());
        }
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the screen's Let's Go button; answers what it shows. */
    protected static String letsGo(Activity activity) {
        click(activity, R.id.btnLetsGo);
        return shown();
    }

    /** Opens a choice field's list dialog and taps a row; the dialog closes 300 ms later. */
    protected static void choose(Activity activity, int id, int row) {
        click(activity, id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps a button of the latest dialog. */
    protected static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Row i of a list as its adapter makes it. */
    protected static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        return visible(activity.getWindow().getDecorView(), id);
    }

    protected static boolean visible(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the latest dialog (v7 or platform) or toast, "" when none. */
    protected static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null ? message.getText().toString() : allText(dialog.getWindow().getDecorView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        return toast == null ? "" : toast;
    }

    /** All visible texts under a view, one line each. */
    protected static String allText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(allText(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    /** The platform geocoder finding one place wherever asked; asked holds the last place asked. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        public static double[] asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            asked = new double[]{latitude, longitude};
            Address address = new Address(Locale.US);
            address.setPostalCode("10118");
            address.setAddressLine(0, "350 5th Avenue, New York");
            return Collections.singletonList(address);
        }
    }
}
