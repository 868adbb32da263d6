/*
 * Checks that two static information screens show their text and that each closes from its back
 * button. textThenBack() collects all visible text before tapping back.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class InfoScreensTest extends AppTestBase {

    /** The screen's text; its back button closes it. */
    private String textThenBack(Class<? extends Activity> screenClass) {
        Activity screen = start(screenClass, new Intent(app, screenClass));
        // Captured before the back tap, while the screen is still showing.
        String text = allText(screen.getWindow().getDecorView());
        click(screen, R.id.btnBack);
        assertTrue(screen.isFinishing());
        return text;
    }

    @Test
    public void aboutShowsTheAppsText() {
        assertTrue(textThenBack(AboutUsActivity.class).contains(app.getString(R.string.text_about_us)));
    }

    @Test
    public void communityShowsComingSoon() {
        String text = textThenBack(CommunityActivity.class);
        // Both the heading and the notice must appear in the community screen's text.
        assertTrue(text.contains("The Community") && text.contains("Coming Soon!"));
    }
}
