/*
 * Robolectric tests for PurchaseProductActivity, opened the way a buyer opens it. Another user's
 * product is shown in PostDetailsActivity, and its price button starts this screen for a result.
 * The test keeps that request and the details screen in fields so a result can be handed back as
 * the system would. Backing out must return RESULT_CANCELED and leave the details price alone. A
 * cancelled or unreadable offer from the price dialog must keep both the screen and its price.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseProductActivityTest extends AppTestBase {

    /** Taps the price and answers the dialog with the given text and button. */
    static void offer(PurchaseProductActivity screen, String price, int button) {
        click(screen, R.id.tvPrice);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input is found by searching the window's view tree rather than by id.
        editText(dialog.getWindow().getDecorView()).setText(price);
        dialog.getButton(button).performClick();
        // Runs what the button queued on the main thread before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null when there is
     * none. The loop body runs only for a ViewGroup.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private PostDetailsActivity details;
    private Intent request;

    /** The offer screen as the price button of another user's product opens it. */
    private PurchaseProductActivity openOffer() throws Exception {
        // Only Bob signs in, so the offer is made on Ann's product by a different user.
        JSONObject owner = newUser("Ann"), buyer = signIn(newUser("Bob"));
        details = PostDetailsActivityTest.open(PostDetailsActivityTest.postWithPhotos(owner, buyer));
        click(details, R.id.btnPrice);
        // Keeps the intent the details screen started, so the offer screen's result can be
        // delivered back to it later.
        request = shadowOf(details).getNextStartedActivityForResult().intent;
        PurchaseProductActivity screen = start(PurchaseProductActivity.class, request);
        assertEquals("$12.50", text(screen, R.id.tvPrice));
        return screen;
    }

    @Test
    public void backLeavesTheOfferedPriceUnchanged() throws Exception {
        PurchaseProductActivity screen = openOffer();
        click(screen, R.id.btnBack);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Feeds the offer screen's result code and intent to the details screen as the system
        // would after it finishes.
        shadowOf(details).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("$12.50", text(details, R.id.btnPrice));
    }

    @Test
    public void cancelOrAnUnreadablePriceKeepsTheOffer() throws Exception {
        PurchaseProductActivity screen = openOffer();
        offer(screen, "9", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        // "." cannot be read as a price, so the message is shown and $12.50 stays.
        offer(screen, ".", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter a valid price.", shown());
        assertFalse(screen.isFinishing());
        assertEquals("$12.50", text(screen, R.id.tvPrice));
    }
}
