/*
 * Tests the first screen a signed-out user sees. Its login button starts LoginActivity for a
 * result with request code 101, and only a RESULT_OK reply closes it. Back exits only when pressed
 * twice within two seconds, with a toast on the first press.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.os.Looper;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartActivityTest extends AppTestBase {

    @Test
    public void buttonOpensLoginForResult101() {
        StartActivity start = start(StartActivity.class, null);
        click(start, R.id.btnGotoLogin);
        ShadowActivity.IntentForResult login = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(101, login.requestCode);
    }

    @Test
    public void onlyASuccessfulLoginClosesStart() {
        StartActivity start = start(StartActivity.class, null);
        click(start, R.id.btnGotoLogin);
        ShadowActivity.IntentForResult login = shadowOf(start).getNextStartedActivityForResult();
        shadowOf(start).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(start.isFinishing());
        shadowOf(start).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        StartActivity start = start(StartActivity.class, null);
        start.onBackPressed();
        assertEquals(app.getString(R.string.finish_message), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // Idling 2100 ms moves the looper's clock past the two-second window, so the next press
        // counts as a first press again and toasts instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        start.onBackPressed();
        assertEquals(app.getString(R.string.finish_message), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // Only 1500 ms pass before the third press, which falls inside the window, so this press
        // finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        start.onBackPressed();
        assertTrue(start.isFinishing());
    }
}
