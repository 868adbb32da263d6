/*
 * Drives the swap request screen end to end. Each test opens a swappable product's details as the
 * signed-in viewer and taps Swap to reach this screen, then works the item panel and the send
 * button. The first test checks the hint and the panel's back handling, picks the single offered
 * item and reads the owner's history afterwards. The second shows that sending with no item chosen
 * is refused locally and leaves the history empty.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RequestSwapActivityTest extends AppTestBase {

    /** The swap screen as the Swap button of owner's swappable product opens it for the signed-in viewer. */
    private static RequestSwapActivity openSwap(JSONObject owner, JSONObject viewer) throws Exception {
        PostDetailsActivity details = PostDetailsActivityTest.open(
                PostDetailsActivityTest.postWithPhotos(owner, viewer, "up_for_swap", "1"));
        click(details, R.id.btnSwap);
        // The cast holds only if the Swap button's next started screen is a RequestSwapActivity;
        // anything else throws ClassCastException instead of failing an assertion.
        return (RequestSwapActivity) next(details);
    }

    @Test
    public void sendsTheChosenItemsImageAndTheSwapMessage() throws Exception {
        final JSONObject owner = newUser("Ann"), me = signIn(newUser("Bob"));
        // Posted before the swap screen opens, so it is the one item the panel later offers and
        // the product id the history's first entry must carry.
        JSONObject mine = PostDetailsActivityTest.postWithPhotos(me, me, "item_title", "Blue crib");
        final RequestSwapActivity swap = openSwap(owner, me);
        assertEquals("Choose one of your items to swap with Ann.", text(swap, R.id.tvChooseItemHint));
        final View panel = swap.findViewById(R.id.panelGoods);
        click(swap, R.id.cvSwap);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // With the panel open, back must close only the panel and leave the screen running.
        swap.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(swap.isFinishing());
        click(swap, R.id.cvSwap);
        assertEquals(View.VISIBLE, panel.getVisibility());

        GridView grid = swap.findViewById(R.id.gvGoods);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(row(grid, 0), 0, 0);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, swap.findViewById(R.id.btnSelectHint).getVisibility());
        assertEquals(View.VISIBLE, swap.findViewById(R.id.ivSwapPhoto).getVisibility());

        ImageLoader.getInstance().denyNetworkDownloads(false); // only the stub server's images here
        click(swap, R.id.btnLetsGo);
        waitFor(() -> shown().equals("Your request was sent."));
        JSONArray history = history(owner, me);
        // The history holds two entries in a fixed order: first the offered product with its
        // image, then the text message naming both titles.
        assertEquals(2, history.length());
        assertEquals(mine.getInt("id"), history.getJSONObject(0).getInt("product_id"));
        assertFalse(history.getJSONObject(0).isNull("image"));
        assertEquals("Hi! I would like to swap my \"Blue crib\" with your \"Red stroller\"! Tap the photo for listing details",
                history.getJSONObject(1).getString("message"));
    }

    @Test
    public void refusedWithoutAChosenItem() throws Exception {
        JSONObject owner = newUser("Ann"), me = signIn(newUser("Bob"));
        RequestSwapActivity swap = openSwap(owner, me);
        click(swap, R.id.cvSwap); // nothing of mine to offer: the panel stays closed
        // The click shows a progress dialog while the user's items load; waiting for it to close
        // makes sure the empty result has arrived before the panel is checked.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(View.GONE, swap.findViewById(R.id.panelGoods).getVisibility());
        click(swap, R.id.btnLetsGo);
        assertEquals("Please choose one of your items to swap.", shown());
        assertEquals(0, history(owner, me).length());
    }
}
