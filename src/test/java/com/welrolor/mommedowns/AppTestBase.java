package com.welrolor.mommedowns;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrolor.mommedowns.stubserver.StubServer;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the stub server in this JVM (reached through the server setting),
 * the permissions a user grants, users made on the server, and waiting for the app's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = System.getProperty("mommedowns.server");
    private static StubServer server;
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
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Posts a product as PostNewProductActivity does (multipart, images as product_image[]); key,
     * value pairs beside item_title, price and one image. Answers the product as the server lists it.
     */
    protected static JSONObject postProduct(String token, String title, String... params) throws Exception {
        String boundary = "----test" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/mommedownapp/public/api/addeditproduct").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder();
        String[] all = new String[params.length + 4];
        System.arraycopy(new String[]{"item_title", title, "price", "10"}, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        for (int i = 0; i < all.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(all[i]).append("\"\r\n\r\n").append(all[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"product_image[]\";")
                .append(" filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nimage\r\n--").append(boundary).append("--\r\n");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        c.getInputStream().close();
        org.json.JSONArray mine = api("userproductlist", token).getJSONArray("products");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("item_title").equals(title)) {
                return mine.getJSONObject(i);
            }
        }
        throw new AssertionError("product not listed: " + title);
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
        config.set("CurrentUserId", signup.getJSONObject("user").getString("id"));
        config.set("CurrentUserName", signup.getJSONObject("user").getString("username"));
        config.set("first_launch", 0);
        return signup;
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
}
