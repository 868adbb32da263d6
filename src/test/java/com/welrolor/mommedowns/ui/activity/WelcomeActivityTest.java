/*
 * Tests the welcome cards shown after sign-up: five pages with a dot navigator, a start button
 * that lights up and animates only on the last card, and the hand-over to MainActivity, which
 * waits for storage permission when it is not granted. Opening the screen also sets first_launch
 * to 0 in Config.
 */
package com.welrolor.mommedowns.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The dots the navigator draws, left to right: 'o' lit, '.' not. */
    private static String dots(View navigator) {
        final StringBuilder dots = new StringBuilder();
        // Draws the navigator onto a scratch canvas whose drawCircle records one character per
        // circle instead of painting, so the result is the dot pattern in drawing order. Any
        // colour other than the lit pink counts as unlit.
        navigator.draw(new Canvas(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.append(paint.getColor() == Color.parseColor("#E91E63") ? 'o' : '.');
            }
        });
        return dots.toString();
    }

    @Test
    public void fiveCardsWithDotsAndTheLastLightsTheStartButton() {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        assertEquals(0, new Config(app).getIntEnt("first_launch", 1));
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        View navigator = welcome.findViewById(R.id.navigator);
        TextView button = welcome.findViewById(R.id.btnLetsGetStarted);
        FragmentStatePagerAdapter cards = (FragmentStatePagerAdapter) pager.getAdapter();
        String[] titles = app.getResources().getStringArray(R.array.welcome_card_titles);
        assertEquals(5, cards.getCount());
        assertEquals("o....", dots(navigator));
        // Each page is set without smooth scrolling, and idling the main looper lets the
        // page-change callbacks run before the title, colour and animation are checked.
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment card = cards.getItem(page);
            assertEquals(titles[page], text(card.getView(), R.id.tvCardTitle));
            assertEquals(page == 4, button.getCurrentTextColor() == app.getResources().getColor(R.color.nav_sel));
            assertEquals(page == 4, button.getAnimation() != null);
        }
        assertEquals("....o", dots(navigator));
        // Moving back to the fourth card, with no idling, must already restore the title colour,
        // clear the animation and move the lit dot.
        pager.setCurrentItem(3, false);
        assertEquals(app.getResources().getColor(R.color.welcome_title), button.getCurrentTextColor());
        assertNull(button.getAnimation());
        assertEquals("...o.", dots(navigator));
    }

    @Test
    public void startOpensMainAtOnceWhenStorageIsAllowed() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        click(welcome, R.id.btnLetsGetStarted);
        // Nothing is denied in this test, so one tap finishes the screen and opens MainActivity
        // with no prompt.
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForStorageAndOpensMainOnlyWhenGranted() throws Exception {
        // With both storage permissions denied, the tap asks for them with request code 201
        // instead of moving on.
        shadowOf(app).denyPermissions(STORAGE);
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        click(welcome, R.id.btnLetsGetStarted);
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(201, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Clearing started activities makes the later null check mean that nothing started in
        // reply to the partly denied result.
        shadowOf(welcome).clearNextStartedActivities();

        // One of the two permissions denied is enough to show the permission message and keep the
        // screen open; both granted finishes it and opens MainActivity.
        welcome.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.request_permission), shown());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        welcome.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
