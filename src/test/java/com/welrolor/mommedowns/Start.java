/*
 * Boots the app inside Robolectric and follows it from the launcher screen through each activity
 * that a screen opens, then prints the class and the visible texts of the screen left showing. The
 * stub server starts on the port of the mommedowns.server setting, and the usual user permissions
 * are granted before the splash is built. Each screen is built and set up, then the main looper is
 * run for up to about three seconds until that screen starts another. A screen that opens nothing
 * within that time ends the walk.
 */
package com.welrolor.mommedowns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrolor.mommedowns.stubserver.StubServer;
import com.welrolor.mommedowns.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host: the stub server, the permissions a
 * user grants, the launcher activity, then each activity it starts; prints the screen that shows.
 * Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs the single test through JUnit so that the Robolectric runner hosts it; the process
     * exits with 0 when the test passed and 1 otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(URI.create(System.getProperty("mommedowns.server")).getPort());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity shown = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // A screen may open the next one a moment later (the splash waits a second).
            for (int i = 0; i < 30 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A screen that finished itself after opening the next one, as a splash does, is
            // passed over. One that is still open, or the last one reached, is kept, so on the
            // final pass shown is always set.
            if (!activity.isFinishing() || intent == null) {
                shown = activity;
            }
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the views depth first and skips each hidden view together with all its children. It
     * prints every non-empty text view, including buttons and edit fields, on its own indented
     * line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
