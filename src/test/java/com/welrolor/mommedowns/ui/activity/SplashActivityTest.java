/*
 * Checks where the splash screen sends the user: straight to StartActivity when no one is signed
 * in, to MainActivity after about a second for a stored user, and nowhere once back is pressed
 * during that second.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;

import com.welrolor.mommedowns.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void newUserGoesToStart() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        assertTrue(splash.isFinishing());
        assertEquals(StartActivity.class, next(splash).getClass());
    }

    @Test
    public void storedUserGoesToMainAfterASecond() throws Exception {
        signIn(newUser("splash"));
        final SplashActivity splash = start(SplashActivity.class, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        long started = System.currentTimeMillis();
        waitFor(() -> splash.isFinishing());
        // The 900 ms lower bound shows the hand-over waited close to a second instead of happening
        // at once.
        assertTrue(System.currentTimeMillis() - started >= 900);
        Activity next = next(splash);
        assertEquals(MainActivity.class, next.getClass());
    }

    @Test
    public void backDuringSplashOpensNothing() throws Exception {
        start(SplashActivity.class, null); // a first screen warms the JVM up: back comes within the second
        shadowOf(app).clearNextStartedActivities();
        signIn(newUser("splash"));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        splash.get().onBackPressed();
        // Sleeping 1200 ms lets the one-second delay run out before checking that back cancelled
        // the hand-over.
        Thread.sleep(1200);
        waitFor(() -> true);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
