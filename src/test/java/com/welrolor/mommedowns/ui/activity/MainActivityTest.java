/*
 * Exercises the main product screen against a live backend: the feed grid with paging,
 * pull-to-refresh, keyword search and ad rows, the map tab, the filter panel, the new-message dot
 * and the bottom bar. Each test signs in a new user, posts products whose titles start with a
 * per-instance tag, opens MainActivity, and uses settle() after each action that loads data so the
 * grid is read only once loading has finished. Because the server feed can also hold other tests'
 * products, several assertions use mine() to keep only this test's rows. Helpers read the grid by
 * binding each adapter position, and they drive the seek bars, pickers and swipe layout the way
 * touch or key input would.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.utils.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Access token of the user signed in by signInNew, used for posting. It stays null until
     * signInNew runs.
     */
    private String token;
    /**
     * nanoTime modulo 10^8 gives up to eight digits after "t", so titles from earlier runs on the
     * same server do not match this instance's searches; tag.substring(1) also serves as a zip
     * code in the filter tests.
     */
    private final String tag = "t" + System.nanoTime() % 100000000;

    private void signInNew() throws Exception {
        token = signIn(newUser("main")).getString("access_token");
    }

    /**
     * Builds the flat key/value array that postProduct takes, with price first and then the extra
     * pairs; for example, post(t, "x", "10", "up_for_swap", "1") sends price 10 and up_for_swap 1.
     */
    private static void post(String token, String title, String price, String... fields) throws Exception {
        postProduct(token, title, Stream.concat(Stream.of("price", price), Arrays.stream(fields)).toArray(String[]::new));
    }

    /**
     * Posts "word n0" up to "word n(count-1)" in that order, so n(count-1) is the newest.
     */
    private void postMany(String word, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            post(token, word + " n" + i, "10");
        }
    }

    /**
     * Counts down from `from` to `to` inclusive to match the feed's newest-first order; titles(w,
     * 2, 0) gives [w n2, w n1, w n0]. The list is empty when from < to.
     */
    private static List<String> titles(String word, int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            list.add(word + " n" + i);
        }
        return list;
    }

    private MainActivity open() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        settle();
        return main;
    }

    /** Waits until no load runs: the app's "Please wait" is gone after every answer. */
    private static void settle() throws Exception {
        // A single check could pass in the gap between two loads; requiring no showing
        // ProgressDialog in three rounds, 30 ms apart, covers a load that starts right after
        // another ends.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return !(d instanceof ProgressDialog && d.isShowing());
            });
            Thread.sleep(30);
        }
    }

    /** What each row of the grid shows: a product's title, or AD for an ad row. */
    private static List<String> rows(Activity main) {
        RecyclerView grid = main.findViewById(R.id.lvGoods);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a holder for every adapter position instead of reading laid-out
            // children, so rows that are off screen are included. A bound view without
            // product_name is reported as "AD".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(R.id.product_name);
            rows.add(name == null ? "AD" : name.getText().toString());
        }
        return rows;
    }

    private static List<String> mine(Activity main, String word) {
        // Keeps only rows whose title starts with word, which filters out products posted by other
        // tests.
        return rows(main).stream().filter(row -> row.startsWith(word)).collect(Collectors.toList());
    }

    private static void scrollToEnd(Activity main) throws Exception {
        RecyclerView grid = main.findViewById(R.id.lvGoods);
        // Moving to the last position is what starts loading the next page; settle() then waits
        // for that load to finish.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        settle();
    }

    private static void search(Activity main, String words) throws Exception {
        type(main, R.id.edtKeyword, words);
        settle();
    }

    /** Presses an arrow key on a price bar as a user does; steps of $50, negative to the left. */
    private static void slide(Activity main, int id, int steps) {
        SeekBar bar = main.findViewById(id);
        // Each key press moves the bar by one step. For example, in the letsGo test the maximum
        // goes down 16 steps from $1000 to $200, and the minimum goes up 2 steps from $0 to $100.
        int code = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) {
            bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    /** Opens a filter's picker and taps the choice; the picker closes itself shortly after. */
    private static void pick(Activity main, int id, String choice) {
        click(main, id);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Taps the rows whose text equals choice. If no row matches, nothing is tapped and the
            // label assertion below fails.
            if (choice.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
        }
        // Advances the main looper by 300 ms of virtual time so the delayed close runs before the
        // picker and its label are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(picker.isShowing());
        assertEquals(choice, text(main, id));
    }

    private static void filterTab(Activity main) {
        // After the panel has been closed, clicking Filter alone does not reopen it (see the clear
        // test), so View All is clicked first.
        click(main, R.id.tabViewAll);
        click(main, R.id.tabFilter);
        assertTrue(visible(main, R.id.panelFilter));
    }

    private static GoogleMap map(MainActivity main) {
        // The one-element array lets the lambda store the map. idle() runs the queued callback; if
        // the callback never runs, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<String> markers(GoogleMap map) {
        return map.getMarkers().stream().map(Marker::getTitle).sorted().collect(Collectors.toList());
    }

    private static Marker marker(GoogleMap map, String title) {
        // get() throws NoSuchElementException when no marker has this title, which fails the test.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private static void pull(MainActivity main) throws Exception {
        ((RecyclerView) main.findViewById(R.id.lvGoods)).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        // Touches down at y=10 and drags in 50 px steps down to 1000 before lifting, which is
        // enough travel for isRefreshing to be true afterwards.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's settle animation that calls the listener never ends.
        ((SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
        settle();
    }

    // ---- 7 Product feed

    @Test
    public void feedShowsPostedProductsInThreeColumnsAndOneOpensItsDetails() throws Exception {
        signInNew();
        postMany(tag, 3);
        MainActivity main = open();
        assertEquals(titles(tag, 2, 0), rows(main).subList(0, 3));
        RecyclerView grid = main.findViewById(R.id.lvGoods);
        Set<Integer> columns = new HashSet<>();
        // Counts the distinct left edges of the laid-out children; three values means three
        // columns, as long as at least three rows are on screen.
        for (int i = 0; i < grid.getChildCount(); i++) columns.add(grid.getChildAt(i).getLeft());
        assertEquals(3, columns.size());
        // Position 1 holds n1, because the three titles are shown newest first (n2, n1, n0).
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity details = next(main);
        assertEquals(PostDetailsActivity.class, details.getClass());
        assertEquals(tag + " n1", text(details, R.id.tvProductTitle));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        signInNew();
        postMany(tag, 25);
        MainActivity main = open();
        List<String> first = rows(main);
        // Of the 22 rows, two are ads at 6 and 15, which leaves 20 products (n24 down to n5), so
        // n4 to n0 fall onto the next page.
        assertEquals(22, first.size());
        assertFalse(first.contains(tag + " n4"));
        scrollToEnd(main);
        List<String> rows = rows(main);
        // The next page is appended rather than swapped in: rows 0 to 21 are unchanged, and the
        // last five products follow with no ad row.
        assertEquals(first, rows.subList(0, 22));
        assertEquals(titles(tag, 4, 0), rows.subList(22, 27));
    }

    @Test
    public void pullToRefreshShowsTheFirstPageAgainWithNewProducts() throws Exception {
        signInNew();
        postMany(tag, 25);
        MainActivity main = open();
        scrollToEnd(main);
        assertTrue(rows(main).size() > 22);
        // The new product is posted by another user so it goes to the top of the feed without
        // touching this user's products.
        post(newUser("other").getString("access_token"), tag + " fresh", "5");
        pull(main);
        List<String> rows = rows(main);
        // Refresh drops the appended page and loads only the first page again: 22 rows, with the
        // new product first and n24 after it.
        assertEquals(22, rows.size());
        assertEquals(Arrays.asList(tag + " fresh", tag + " n24"), rows.subList(0, 2));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void keywordSearchShowsOnlyMatchingProducts() throws Exception {
        signInNew();
        post(token, tag + " red stroller", "10");
        post(token, tag + " blue crib", "10");
        post(token, tag + " red crib", "10");
        MainActivity main = open();
        // Spaces around the keyword are ignored. "blue crib", which lacks "red", is left out, and
        // the two matches come back newest first.
        search(main, "  " + tag + " red ");
        assertEquals(Arrays.asList(tag + " red crib", tag + " red stroller"), rows(main));
        search(main, tag + " green");
        assertEquals(Collections.emptyList(), rows(main));
        // Clearing the keyword brings back the unfiltered feed, newest first.
        search(main, "");
        assertEquals(Arrays.asList(tag + " red crib", tag + " blue crib", tag + " red stroller"), rows(main).subList(0, 3));
    }

    @Test
    public void adRowsGoAtSixAndFifteenOnlyInLongPagesAndOpenNothing() throws Exception {
        signInNew();
        // Builds titles so that n0 to n9 contain " c b", n10 contains " b", and n11 to n18 contain
        // neither. Searching "c" then gives 10 products, "b" gives 11, and the bare tag gives 19.
        for (int i = 0; i < 19; i++) {
            post(token, tag + (i < 10 ? " c b" : i < 11 ? " b" : "") + " n" + i, "10");
        }
        MainActivity main = open();
        search(main, tag + " c");
        // Ten products give no ad row; 11 products give 12 rows with one ad at 6; 19 products give
        // 21 rows with ads at 6 and 15.
        assertFalse(rows(main).contains("AD"));
        assertEquals(10, rows(main).size());
        search(main, tag + " b");
        List<String> rows = rows(main);
        assertEquals(12, rows.size());
        assertEquals("AD", rows.get(6));
        assertEquals(1, Collections.frequency(rows, "AD"));
        search(main, tag);
        rows = rows(main);
        assertEquals(21, rows.size());
        assertEquals(Arrays.asList(6, 15), Arrays.asList(rows.indexOf("AD"), rows.lastIndexOf("AD")));
        // The six newest products, n18 to n13, come before the first ad, and n12 follows it at
        // position 7.
        assertEquals(titles(tag, 18, 13), rows.subList(0, 6));
        assertEquals(tag + " n12", rows.get(7));
        RecyclerView grid = main.findViewById(R.id.lvGoods);
        // The grid is scrolled to the ad and laid out first so that a view holder exists for
        // position 6.
        grid.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keywordResultsPageOnWithoutRepeatsAndStopAtTheLastPage() throws Exception {
        signInNew();
        postMany(tag, 41);
        MainActivity main = open();
        search(main, tag);
        // 41 matches make three pages: 22 rows, then another 22, then a single row.
        assertEquals(22, rows(main).size());
        scrollToEnd(main);
        scrollToEnd(main);
        List<String> rows = rows(main);
        List<String> expected = titles(tag, 40, 0);
        // Each page of 20 products carries ads at its own positions 6 and 15, so the second page,
        // which starts at row 22, has them at 28 and 37; the last page holds only n0 and has no
        // ad, for 22 + 22 + 1 = 45 rows. The inserts run in ascending order so each index already
        // counts the earlier ads.
        for (int at : new int[]{6, 15, 28, 37}) {
            expected.add(at, "AD");
        }
        assertEquals(expected, rows);
        // The bottom bar is hidden while the list is scrolled down and shows again once it is back
        // at the top.
        assertFalse(visible(main, R.id.tabBottom));
        // Scrolling past the last page adds nothing, so the count stays at 45 and no rows repeat.
        scrollToEnd(main);
        assertEquals(45, rows(main).size());
        ((RecyclerView) main.findViewById(R.id.lvGoods)).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(main, R.id.tabBottom));
    }

    @Test
    public void permissionsAskedFirstThenRefusalShownOrFeedLoaded() throws Exception {
        signInNew();
        postMany(tag, 1);
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        MainActivity main = open();
        // With storage denied, the screen asks for both permissions under request code 204 and
        // loads no feed until they are granted.
        assertEquals(204, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Collections.emptyList(), rows(main));
        int denied = PackageManager.PERMISSION_DENIED;
        // One denied entry among the results is enough for the refusal message.
        main.onRequestPermissionsResult(204, storage, new int[]{PackageManager.PERMISSION_GRANTED, denied});
        assertEquals("Permission denied. Please allow permissions to use function.", shown());
        // Clearing the recorded toasts makes the next check depend on a second refusal message.
        ShadowToast.reset();
        // An empty results array counts as a refusal as well, and the feed stays empty.
        main.onRequestPermissionsResult(204, storage, new int[0]); // an interrupted request
        assertEquals("Permission denied. Please allow permissions to use function.", shown());
        assertEquals(Collections.emptyList(), rows(main));
        shadowOf(app).grantPermissions(storage);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED, so the feed loads.
        main.onRequestPermissionsResult(204, storage, new int[]{0, 0});
        settle();
        assertEquals(tag + " n0", rows(main).get(0));
    }

    // ---- 8 Map

    @Test
    public void mapShowsProductMarkersAndMyLocationAndAnInfoWindowOpensTheProduct() throws Exception {
        signInNew();
        post(token, tag + " north", "10", "latitude", "40.1", "longitude", "-75.2");
        post(token, tag + " south", "10", "latitude", "39.9", "longitude", "-75.1");
        // The location fix shows up below as the "My Location" marker at latitude 40.0.
        fix(40.0, -75.15);
        MainActivity main = open();
        click(main, R.id.tabMapView);
        assertTrue(visible(main, R.id.panelMap));
        assertFalse(visible(main, R.id.lvGoods));
        GoogleMap map = map(main);
        Marker north = marker(map, tag + " north");
        // Each marker sits at the latitude and longitude the product was posted with.
        assertEquals(40.1, north.getPosition().latitude, 1e-9);
        assertEquals(-75.2, north.getPosition().longitude, 1e-9);
        assertEquals(-75.1, marker(map, tag + " south").getPosition().longitude, 1e-9);
        assertEquals(40.0, marker(map, "My Location").getPosition().latitude, 1e-9);
        // Clicking a marker yields info-window content whose text is just the product title.
        assertEquals(tag + " north", allText(map.clickMarker(north)).trim());
        map.clickInfoWindow(north);
        Activity details = next(main);
        assertEquals(tag + " north", text(details, R.id.tvProductTitle));
    }

    @Test
    public void mapHasOneMarkerPerProductAndOneForMyLatestFix() throws Exception {
        signInNew();
        for (int i = 0; i < 19; i++) {
            post(token, tag + " n" + i, "10", "latitude", "40." + i, "longitude", "-75");
        }
        fix(40.0, -75.0);
        // Built with an ActivityController so the test can take the screen through pause, stop and
        // destroy at the end.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        settle();
        search(main, tag);
        GoogleMap map = map(main);
        List<String> products = rows(main);
        // Marker titles should equal the listed product titles with ad rows removed, plus one "My
        // Location"; the list is sorted because markers() returns sorted titles.
        products.removeAll(Collections.singleton("AD"));
        products.add("My Location");
        Collections.sort(products);
        assertEquals(products, markers(map));
        // A new fix moves the existing "My Location" marker instead of adding a second one, so the
        // title list is unchanged.
        fix(41.0, -75.0);
        assertEquals(products, markers(map));
        assertEquals(41.0, marker(map, "My Location").getPosition().latitude, 1e-9);
        screen.pause().stop().destroy(); // the screen's location updates end with it
        // After destroy, no location listener is left registered with the LocationManager.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    // ---- 9 Filter

    @Test
    public void letsGoShowsOnlyProductsMatchingEveryChoice() throws Exception {
        signInNew();
        String[] match = {"range", "1", "item_type", "Car Seat", "item_for", "Girl", "user_level", "Like New"};
        post(token, tag + " price", "250", match);
        post(token, tag + " ok", "150", match);
        // Makes one product per field, each differing from match in that field only: range becomes
        // "2" when i is 0, and the other fields become "Other". With the $250 product above the
        // price range, only "ok" passes every filter.
        for (int i = 0; i < match.length; i += 2) {
            String[] other = match.clone();
            other[i + 1] = i == 0 ? "2" : "Other";
            post(token, tag + " " + match[i], "150", other);
        }
        MainActivity main = open();
        filterTab(main);
        slide(main, R.id.seekMaximumRadius, -16);
        slide(main, R.id.seekMinimumRadius, 2);
        assertEquals("$100", text(main, R.id.valueMinimum));
        assertEquals("$200", text(main, R.id.valueMaximum));
        pick(main, R.id.valueAgeGroups, "0-12Mos");
        pick(main, R.id.valueItemTypes, "Car Seat");
        pick(main, R.id.valueGender, "Girl");
        pick(main, R.id.valueProductLevel, "Like New");
        click(main, R.id.btnLetsGo);
        assertFalse(visible(main, R.id.panelFilter));
        settle();
        assertEquals(Collections.singletonList(tag + " ok"), mine(main, tag));
    }

    @Test
    public void radiusNeedsALocationFixAndAnEmptyResultSaysNoProductsFound() throws Exception {
        signInNew();
        // One degree of latitude is about 69 miles, so "near" at 0.01° is about 0.7 miles from
        // (-60, -120) and "far" at 0.5° is about 35 miles away. Without a fix, the 5-mile radius
        // has no centre and both products are listed.
        post(token, tag + " near", "10", "latitude", "-60.01", "longitude", "-120");
        post(token, tag + " far", "10", "latitude", "-60.5", "longitude", "-120");
        MainActivity main = open();
        filterTab(main);
        pick(main, R.id.valueMilesRadius, "5 Miles");
        click(main, R.id.btnLetsGo);
        settle();
        assertEquals(Arrays.asList(tag + " far", tag + " near"), mine(main, tag));

        String zip = tag.substring(1); // a typed zip code centres the radius
        // The zip product is 0.01° of longitude from "far" (about a third of a mile at latitude
        // 60), so a radius centred on this zip takes in "zip" and "far" but not "near".
        post(token, tag + " zip", "10", "zip_code", zip, "latitude", "-60.5", "longitude", "-120.01");
        // An effectively final alias for the lambda below, because main is reassigned later in
        // this test.
        MainActivity unlocated = main;
        filterTab(main);
        enterZip(main, zip);
        waitFor(() -> zip.equals(text(unlocated, R.id.valueZipcode)));
        click(main, R.id.btnLetsGo);
        settle();
        assertEquals(Arrays.asList(tag + " zip", tag + " far"), mine(main, tag));

        // With a fix at (-60, -120) and a new screen, the 5-mile radius keeps only "near".
        fix(-60, -120);
        main = open();
        filterTab(main);
        pick(main, R.id.valueMilesRadius, "5 Miles");
        click(main, R.id.btnLetsGo);
        settle();
        assertEquals(Collections.singletonList(tag + " near"), mine(main, tag));

        filterTab(main);
        // One step raises the minimum to $50, above the $10 price of every product, so the list is
        // empty and the no-products message shows.
        slide(main, R.id.seekMinimumRadius, 1);
        click(main, R.id.btnLetsGo);
        settle();
        assertEquals("No Products found.\nPlease try again.", shown());
        assertEquals(Collections.emptyList(), rows(main));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = FoundGeocoder.class)
    public void zipCodeComesFromTheLocationFixOrItsRefusalsShow() throws Exception {
        signInNew();
        MainActivity main = open();
        filterTab(main);
        // No location fix has been set yet, so updating the location is refused at once.
        click(main, R.id.btnUpdateLocation);
        assertEquals("Could not get your current location.", shown());

        fix(39.95, -75.16);
        MainActivity located = open();
        filterTab(located);
        click(located, R.id.btnUpdateLocation);
        // With a fix, the zip label is filled in from the geocoder shadow's answer.
        waitFor(() -> "10118".equals(text(located, R.id.valueZipcode)));

        // An empty zip still closes the input dialog and is refused.
        Dialog input = enterZip(located, "");
        assertFalse(input.isShowing());
        assertEquals("Unable to get a location for that zip code.", shown());

        // A typed zip is looked up with the geocoder: a posted product's zip shows, another is refused.
        String zip = tag.substring(1);
        post(token, tag, "10", "zip_code", zip, "latitude", "40.7", "longitude", "-74");
        enterZip(located, zip);
        waitFor(() -> zip.equals(text(located, R.id.valueZipcode)));
        // A zip that is not found is refused, and the label keeps the last zip that was accepted.
        enterZip(located, "x" + zip);
        settle();
        assertEquals("Unable to get a location for that zip code.", shown());
        assertEquals(zip, text(located, R.id.valueZipcode));

        // With no active network, both the location update and a typed zip are refused before any
        // lookup, and the label stays unchanged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(located, R.id.btnUpdateLocation);
        assertEquals("No network connection. Please check your connection.", shown());
        enterZip(located, "10001");
        assertEquals("No network connection. Please check your connection.", shown());
        assertEquals(zip, text(located, R.id.valueZipcode));
    }

    /**
     * Returns the input dialog so callers can check that it closed after Okay.
     */
    private static Dialog enterZip(Activity main, String zip) {
        click(main, R.id.btnEnterZipCode);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edtValue)).setText(zip);
        input.findViewById(R.id.btnOkay).performClick();
        return input;
    }

    @Test
    public void withoutAPlatformZipTheWebGeocoderGivesTheNearestPostedZip() throws Exception {
        signInNew();
        post(token, tag + " near", "10", "zip_code", "n" + tag, "latitude", "-45.01", "longitude", "170");
        post(token, tag + " far", "10", "zip_code", "f" + tag, "latitude", "-45.5", "longitude", "170");
        fix(-45, 170);
        Locale.setDefault(Locale.GERMANY); // the query's numbers keep their dots where commas are decimal
        MainActivity main = open();
        filterTab(main);
        click(main, R.id.btnUpdateLocation);
        // Of the two posted zips, the nearer one is chosen: 0.01° of latitude away against 0.5°.
        waitFor(() -> ("n" + tag).equals(text(main, R.id.valueZipcode)));
    }

    @Test
    public void swapOnlyShowsJustProductsUpForSwap() throws Exception {
        signInNew();
        post(token, tag + " swap", "10", "up_for_swap", "1");
        post(token, tag + " sell", "10", "up_for_swap", "0");
        MainActivity main = open();
        filterTab(main);
        click(main, R.id.btnSwapOnly);
        assertFalse(visible(main, R.id.panelFilter));
        settle();
        // The product posted with up_for_swap 0 is left out of the swap-only list.
        assertEquals(Collections.singletonList(tag + " swap"), mine(main, tag));
    }

    @Test
    public void filteredAndSwapListsTakeInNoUnfilteredNextPage() throws Exception {
        signInNew();
        post(token, tag + " free", "0", "up_for_swap", "1");
        // The 21 extra $10 products fill more than a page of the unfiltered feed, so rows from
        // that next page would show up if they were taken in.
        postMany(tag, 21);
        MainActivity main = open();
        filterTab(main);
        // Twenty steps lower the maximum from $1000 to $0, so only the free product matches.
        slide(main, R.id.seekMaximumRadius, -20);
        click(main, R.id.btnLetsGo);
        settle();
        assertEquals(Collections.singletonList(tag + " free"), mine(main, tag));
        filterTab(main);
        click(main, R.id.btnSwapOnly);
        settle();
        assertEquals(Collections.singletonList(tag + " free"), mine(main, tag));
    }

    @Test
    public void clearResetsEveryChoiceAndCancelOrBackClosesThePanel() throws Exception {
        signInNew();
        postMany(tag, 1);
        MainActivity main = open();
        filterTab(main);
        // The bars keep minimum ≤ maximum. The maximum drops to $900, then 20 steps up stop the
        // minimum at $900, and one more step down leaves the maximum at $900 instead of $850.
        slide(main, R.id.seekMaximumRadius, -2);
        slide(main, R.id.seekMinimumRadius, 20);
        slide(main, R.id.seekMaximumRadius, -1);
        assertEquals(Arrays.asList("$900", "$900"), Arrays.asList(text(main, R.id.valueMinimum), text(main, R.id.valueMaximum)));
        pick(main, R.id.valueMilesRadius, "10 Miles");
        pick(main, R.id.valueAgeGroups, "Teen+");
        pick(main, R.id.valueItemTypes, "Toys");
        pick(main, R.id.valueGender, "Boy");
        pick(main, R.id.valueProductLevel, "Used");
        List<String> before = rows(main);
        click(main, R.id.btnClearFilter);
        assertEquals(Arrays.asList("$00", "$1000", "Zipcode?", "NONE", "NONE", "NONE", "NONE", "NONE"),
                Arrays.asList(text(main, R.id.valueMinimum), text(main, R.id.valueMaximum), text(main, R.id.valueZipcode),
                        text(main, R.id.valueMilesRadius), text(main, R.id.valueAgeGroups), text(main, R.id.valueItemTypes),
                        text(main, R.id.valueGender), text(main, R.id.valueProductLevel)));
        // Clearing resets the labels but neither reloads the list nor closes the panel.
        assertEquals(before, rows(main));
        assertTrue(visible(main, R.id.panelFilter));

        click(main, R.id.btnCancelFilter);
        assertFalse(visible(main, R.id.panelFilter));
        click(main, R.id.tabFilter);
        // After Cancel, the Filter tab alone does not reopen the panel.
        assertFalse(visible(main, R.id.panelFilter));
        filterTab(main);
        // While the panel is open, back only closes it and the screen stays.
        main.onBackPressed();
        assertFalse(visible(main, R.id.panelFilter));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Three seconds of looper time end the exit window, so the next back only shows the hint
        // again; two quick presses finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- 10 New-message dot

    @Test
    public void newMessageDotShowsForAnUnreadMessageToMeAndHidesOnceReadOrWhenMineIsTheLast() throws Exception {
        JSONObject other = newUser("sender"), me = signIn(newUser("main"));
        say(other, me, "hello");
        MainActivity main = open();
        waitFor(() -> visible(main, R.id.ivNewMessage));
        // Fetching the history as the receiving user marks the message read, so after a refresh
        // the dot goes away.
        history(me, other);
        main.onRefresh();
        waitFor(() -> !visible(main, R.id.ivNewMessage));
        say(other, me, "again");
        main.onRefresh();
        waitFor(() -> visible(main, R.id.ivNewMessage));
        // A reply from me becomes the last message, which hides the dot even though the sender's
        // "again" was never fetched as read.
        say(me, other, "reply");
        main.onRefresh();
        waitFor(() -> !visible(main, R.id.ivNewMessage));
    }

    // ---- 11 Bottom bar

    @Test
    public void bottomBarOpensPostHomeInboxOwnProfileAndCommunity() throws Exception {
        signInNew();
        MainActivity main = open();
        click(main, R.id.btnPostNew);
        assertEquals(PreparePhotoActivity.class, next(main).getClass());
        click(main, R.id.btnHome);
        // Home is opened for a result with request code 107; peeking leaves the intent in place,
        // so next() can still start it.
        assertEquals(107, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertEquals(HomeActivity.class, next(main).getClass());
        click(main, R.id.btnInbox);
        assertEquals(InboxActivity.class, next(main).getClass());
        click(main, R.id.btnProfile);
        Activity profile = next(main);
        assertEquals(ViewProfileActivity.class, profile.getClass());
        assertTrue(profile.getIntent().getBooleanExtra("my_info", false));
        click(main, R.id.btnCommunicty);
        assertEquals(CommunityActivity.class, next(main).getClass());
    }

    @Test
    public void logoutFromHomeReturnsToStartAndOtherResultsKeepMain() throws Exception {
        signInNew();
        MainActivity main = open();
        click(main, R.id.btnHome);
        Intent home = shadowOf(main).getNextStartedActivityForResult().intent;
        // RESULT_OK without the logout extra leaves main open.
        shadowOf(main).receiveResult(home, Activity.RESULT_OK, new Intent());
        assertFalse(main.isFinishing());
        click(main, R.id.btnHome);
        home = shadowOf(main).getNextStartedActivityForResult().intent;
        // With logout=true, main finishes, clears CurrentUserId and opens StartActivity.
        shadowOf(main).receiveResult(home, Activity.RESULT_OK, new Intent().putExtra("logout", true));
        assertTrue(main.isFinishing());
        assertEquals("", new Config(app).getEnt("CurrentUserId"));
        assertEquals(StartActivity.class, next(main).getClass());
    }
}
