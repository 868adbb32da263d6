/*
 * Robolectric tests of the home screen. They cover the header read from the server, the watchlist
 * and archives lists, and opening items. They also cover the logout round trip through
 * MainActivity, the PDF documents copied from assets, the incident-report email and the links to
 * other screens. The static row(), title() and shows() helpers read RecyclerView rows and are
 * shared with EditProfileActivityTest.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestBase {

    /** Row i of a product list (RecyclerView) as laid out. */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(i);
    }

    static String title(RecyclerView list, int i) {
        return text(row(list, i), R.id.product_name);
    }

    /**
     * Returns the visibility of the view with that id inside row i.
     */
    static int shows(RecyclerView list, int i, int id) {
        return row(list, i).findViewById(id).getVisibility();
    }

    private HomeActivity home() {
        return start(HomeActivity.class, new Intent(app, HomeActivity.class));
    }

    /**
     * Setup gives me one watched item, one follower, one archived item and one sold item rated 5,
     * 4 and 3. The header's asserted 4 matches the mean of those three.
     */
    @Test
    public void showsTheHeaderWatchlistAndArchivesAndOpensAnItem() throws Exception {
        JSONObject me = signIn(newUser("home")), seller = newUser("seller");
        String mine = me.getString("access_token"), theirs = seller.getString("access_token");
        JSONObject watched = postProduct(theirs, "Baby monitor");
        api("addtowatchlist", mine, "product_id", watched.getString("id"));
        api("followuser", theirs, "followed_id", id(me), "status", "1");
        JSONObject archived = postProduct(mine, "Old crib");
        api("archiveimage", mine, "product_id", archived.getString("id"), "image_status", "2");
        JSONObject sold = postProduct(mine, "Car seat");
        api("addsoldout", mine, "product_id", sold.getString("id"), "buyer_id", id(seller));
        api("giverating", theirs, "rated_to", id(me), "welcoming_ratings", "5",
                "description_matched", "4", "overall", "3", "product_id", sold.getString("id"));

        HomeActivity home = home();
        // The header fills in once the server replies, so the name is polled before the other
        // header checks.
        waitFor(() -> text(home, R.id.tvUserName).equals("home Tester"));
        assertEquals("Member since " + Calendar.getInstance().get(Calendar.YEAR), text(home, R.id.tvMemeberSince));
        assertEquals(4f, ((RatingBar) home.findViewById(R.id.ratingBarUser)).getRating(), 0.01f);
        assertEquals("1 Followers", text(home, R.id.btnFollowers));
        assertEquals("0 Following", text(home, R.id.btnFollowings));
        // The options panel is shown first, and the item list stays invisible until a list button
        // is tapped.
        assertEquals(View.VISIBLE, home.findViewById(R.id.panelOptions).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.panelItemList).getVisibility());

        RecyclerView list = home.findViewById(R.id.gvGoods);
        click(home, R.id.btnWatchlist);
        assertEquals(View.VISIBLE, home.findViewById(R.id.panelItemList).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.panelOptions).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Baby monitor", title(list, 0));
        // A watched item from another seller carries no sold badge.
        assertEquals(View.GONE, shows(list, 0, R.id.ivSold));
        row(list, 0).findViewById(R.id.itemProduct).performClick();
        ShadowActivity.IntentForResult details = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PostDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(watched.getInt("id"), ((ProductInfo) details.intent.getParcelableExtra("product_info")).getId());
        // Another seller's item opens without my_info. The own archived item at the end opens with
        // my_info true.
        assertFalse(details.intent.hasExtra("my_info"));

        click(home, R.id.btnArchives);
        // Archives holds both the archived and the sold item, the sold one first with its badge.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Car seat", title(list, 0));
        assertEquals(View.VISIBLE, shows(list, 0, R.id.ivSold));
        assertEquals("Old crib", title(list, 1));
        assertEquals(View.GONE, shows(list, 1, R.id.ivSold));
        // The switch button toggles the details panel in each row, so two taps restore it.
        click(home, R.id.btnSwitchView);
        assertEquals(View.GONE, shows(list, 0, R.id.panel_details));
        click(home, R.id.btnSwitchView);
        assertEquals(View.VISIBLE, shows(list, 0, R.id.panel_details));
        row(list, 1).findViewById(R.id.itemProduct).performClick();
        details = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(archived.getInt("id"), ((ProductInfo) details.intent.getParcelableExtra("product_info")).getId());
        assertTrue(details.intent.getBooleanExtra("my_info", false));
    }

    @Test
    public void logoutAfterConfirmingReturnsToStart() throws Exception {
        signIn(newUser("home"));
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        click(main, R.id.btnHome);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(107, opened.requestCode);
        HomeActivity home = start(HomeActivity.class, opened.intent);

        click(home, R.id.btnLogout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_logout),
                text(confirm.getWindow().getDecorView(), R.id.chooseActionTitle));
        // Declining leaves Home open, so logout is tapped a second time.
        tapDialog(R.id.btnNo);
        assertFalse(home.isFinishing());
        click(home, R.id.btnLogout);
        tapDialog(R.id.btnYes);
        assertTrue(home.isFinishing());

        shadowOf(main).receiveResult(opened.intent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        assertTrue(main.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new Config(app).getEnt("CurrentUserId"));
    }

    @Test
    public void opensTheDocumentsAndReportsAnIncidentByEmail() throws Exception {
        signIn(newUser("home"));
        HomeActivity home = home();
        int[] buttons = {R.id.btnTermsAndCond, R.id.btnPrivacyPolicy, R.id.btnProductSafetyInfo};
        String[] files = {"TermsAndConditions.pdf", "Privacy_Policy.pdf", "Product_Safety_Information.pdf"};
        // The buttons and files arrays are paired by index and must stay the same length and
        // order.
        for (int i = 0; i < 3; i++) {
            click(home, buttons[i]);
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            File pdf = new File(view.getData().getPath());
            assertEquals(files[i], pdf.getName());
            try (InputStream asset = app.getAssets().open(files[i])) {
                assertArrayEquals(read(asset), Files.readAllBytes(pdf.toPath()));
            }
        }

        // Registers one activity that answers both SENDTO with mailto and SEND with
        // message/rfc822, so intents of either kind resolve in the test package manager.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, sendTo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mailApp, send);

        click(home, R.id.btnReportIncident);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@store.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Report Incident", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The wrapped email intent itself resolves to the registered activity.
        assertFalse(app.getPackageManager().queryIntentActivities(email, 0).isEmpty());
    }

    @Test
    public void linksToTheProfileAndUserScreens() throws Exception {
        JSONObject me = signIn(newUser("home"));
        HomeActivity home = home();
        // Waits until the server's user record has been shown, since the edit intent must carry
        // that user's id.
        waitFor(() -> !text(home, R.id.tvUserName).isEmpty());
        click(home, R.id.btnViewEditProfile);
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(105, edit.requestCode);
        assertEquals(id(me), ((UserInfo) edit.intent.getParcelableExtra("user_info")).getUserId());

        int[] links = {R.id.btnFollowers, R.id.btnFollowings, R.id.btnBrowseUsers, R.id.btnSettings, R.id.btnHelp,
                R.id.btnAboutApp};
        Class<?>[] screens = {FollowersActivity.class, FollowingsActivity.class, BrowseUsersActivity.class,
                SettingsActivity.class, FaqHelpActivity.class, AboutUsActivity.class};
        for (int i = 0; i < links.length; i++) {
            click(home, links[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
