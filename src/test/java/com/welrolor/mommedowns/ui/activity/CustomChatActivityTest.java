/*
 * Tests the one-to-one chat screen against the stub server, with a signed-in user and a second
 * user made fresh for each test. Messages are put on the server through the API, and the screen is
 * opened as the inbox or a product page opens it. Its list is then compared with the history each
 * side gets back. The screen fetches history on a two-second poll, so tests advance the main
 * looper's clock to let polls run.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomChatActivityTest extends AppTestBase {

    private JSONObject me, other;

    /**
     * Runs before each test, so every test starts with an empty conversation between two new
     * users.
     */
    @Before
    public void users() throws Exception {
        me = signIn(newUser("chat"));
        other = newUser("seller");
    }

    private String token(JSONObject user) throws Exception {
        return user.getString("access_token");
    }

    /** The other sends a picture about a product as a swap or buy request does (multipart, file "image"). */
    private void sendPicture(String productId) throws Exception {
        // The file part has no media type and holds a few bytes of text; callers may pass an empty
        // product id.
        upload("sendmessage", token(other), new MultipartBody.Builder().addFormDataPart("other_user_id", id(me))
                .addFormDataPart("product_id", productId).addFormDataPart("image", "i.jpg", RequestBody.create(null, "pixels")));
    }

    private JSONArray history(JSONObject of) throws Exception {
        return history(of, of == me ? other : me);
    }

    /** The chat as the inbox opens it. */
    private ActivityController<CustomChatActivity> open() throws Exception {
        // Returns the controller rather than the activity, so a test can drive the later lifecycle
        // steps itself.
        Intent intent = new Intent(app, CustomChatActivity.class);
        intent.putExtra("user_info", new UserInfo(other.getJSONObject("user").toString()));
        return Robolectric.buildActivity(CustomChatActivity.class, intent).setup();
    }

    private static ListView list(CustomChatActivity chat) {
        return chat.findViewById(R.id.lvChats);
    }

    private static View row(CustomChatActivity chat, int position) {
        return row(list(chat), position);
    }

    /** Lets the 2 s polls run until the condition holds. */
    private static void pollUntil(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper clock on by two seconds so the next poll fires. Then waitFor
        // idles, checks and sleeps, giving up after ten seconds.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return condition.call();
        });
    }

    @Test
    public void pollsTheHistoryAndShowsBothSidesOnce() throws Exception {
        say(other, me, "Is the crib still there?");
        say(me, other, "Yes it is");
        CustomChatActivity chat = open().get();
        // The other user's message comes first, in the others panel with the mine panel hidden; my
        // reply comes second, in the mine panel.
        waitFor(() -> list(chat).getCount() == 2);
        View first = row(chat, 0);
        assertTrue(visible(first, R.id.panelOtherChatContent));
        assertFalse(visible(first, R.id.panelMineChatContent));
        assertEquals("Is the crib still there?", text(first, R.id.tvMessageOthers));
        assertTrue(visible(row(chat, 1), R.id.panelMineChatContent));
        assertEquals("Yes it is", text(row(chat, 1), R.id.tvMessageMine));

        say(other, me, "Great, I'll take it");
        pollUntil(() -> list(chat).getCount() >= 3);
        // Exactly three rows: the poll appends only the new message and does not repeat the two
        // already shown.
        assertEquals(3, list(chat).getCount());
        assertEquals("Great, I'll take it", text(row(chat, 2), R.id.tvMessageOthers));
    }

    @Test
    public void sendsTypedTextButNoBlank() throws Exception {
        CustomChatActivity chat = open().get();
        EditText edit = chat.findViewById(R.id.edtMessage);
        // Blank text sends nothing, so the server afterwards holds only the trimmed second
        // message.
        edit.setText("   ");
        click(chat, R.id.btnSendMsg);
        edit.setText("  Hello there ");
        click(chat, R.id.btnSendMsg);
        // The field is emptied as soon as send is tapped, before the server has answered.
        assertEquals("", edit.getText().toString());
        waitFor(() -> history(other).length() == 1);
        assertEquals("Hello there", history(other).getJSONObject(0).getString("message"));
        pollUntil(() -> list(chat).getCount() == 1);
        assertEquals("Hello there", text(row(chat, 0), R.id.tvMessageMine));
    }

    @Test
    public void sendsAPickedPictureAfterTheCrop() throws Exception {
        CustomChatActivity chat = open().get();
        File picture = picture("chat.jpg", 6);
        click(chat, R.id.btnImage);
        PreparePhotoActivityTest.choosePicture(chat, false, picture);
        waitFor(() -> history(other).length() == 1);
        // The bytes the server stored under messageimages match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                PreparePhotoActivityTest.stored("messageimages", history(other).getJSONObject(0).getString("image")));
        pollUntil(() -> list(chat).getCount() == 1);
        // A picture message shows its picture and hides the row's text view.
        assertTrue(visible(row(chat, 0), R.id.ivPictureMine));
        assertFalse(visible(row(chat, 0), R.id.tvMessageMine));
    }

    @Test
    public void clearsTheConversationOnlyAfterConfirming() throws Exception {
        CustomChatActivity chat = open().get();
        // With no history yet, the clear button shows the no-history text instead of asking for
        // confirmation.
        click(chat, R.id.right_button);
        assertEquals(app.getString(R.string.msg_no_chat_history), shown());

        say(other, me, "One");
        say(me, other, "Two");
        pollUntil(() -> list(chat).getCount() == 2);
        click(chat, R.id.right_button);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_remove_chat), text(confirm.getWindow().getDecorView(), R.id.chooseActionTitle));
        // Declining closes the dialog and leaves both messages on the server.
        tapDialog(R.id.btnNo);
        assertFalse(confirm.isShowing());
        assertEquals(2, history(me).length());

        click(chat, R.id.right_button);
        tapDialog(R.id.btnYes);
        waitFor(() -> list(chat).getCount() == 0);
        assertEquals(0, history(me).length());
        // Clearing is one-sided: my history is empty, while the other user still gets both
        // messages.
        assertEquals(2, history(other).length());
    }

    @Test
    public void avatarsOpenProfilesAndAPictureItsProduct() throws Exception {
        JSONObject product = postProduct(token(other), "Rocking horse");
        sendPicture(product.getString("id"));
        say(me, other, "Nice");
        Intent intent = new Intent(app, CustomChatActivity.class); // as the product's details open it
        intent.putExtra("product_info", new ProductInfo(product.toString()));
        intent.putExtra("product_chat", true);
        CustomChatActivity chat = start(CustomChatActivity.class, intent);
        waitFor(() -> list(chat).getCount() == 2);
        // Wraps the screen's poll runnable to count each run; this relies on the field being
        // reachable from this package.
        Runnable poll = chat.mUpdateRunnable; // counts the history polls from here on
        int[] polls = {0};
        chat.mUpdateRunnable = () -> {
            polls[0]++;
            poll.run();
        };

        row(chat, 0).findViewById(R.id.ivPictureOthers).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent details = shadowOf(chat).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(product.getInt("id"), ((ProductInfo) details.getParcelableExtra("product_info")).getId());
        assertFalse(details.getBooleanExtra("my_info", true));
        for (int i = 0; i < 5; i++) { // opening the product started no second poll cycle
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five rounds of two seconds allow at most five runs of one poll cycle, and a second cycle
        // could push the count past five. A count of zero would mean that polling had stopped.
        assertTrue(polls[0] > 0 && polls[0] <= 5);

        // Row 0 is the other user's picture and row 1 is my text, so each avatar is looked up in
        // its own row.
        for (int id : new int[]{R.id.ivOtherAvatar, R.id.ivMineAvatar}) { // neither user has a picture
            assertEquals(R.drawable.placeholder_avatar,
                    shadowOf(((ImageView) row(chat, id == R.id.ivMineAvatar ? 1 : 0).findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        row(chat, 0).findViewById(R.id.ivOtherAvatar).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(other), ((UserInfo) profile.getParcelableExtra("user_info")).getUserId());
        assertFalse(profile.getBooleanExtra("my_info", true));
        // My own avatar opens my profile with my_info true, while the other user's avatar opens
        // theirs with my_info false.
        row(chat, 1).findViewById(R.id.ivMineAvatar).performClick();
        profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(id(me), ((UserInfo) profile.getParcelableExtra("user_info")).getUserId());
        assertTrue(profile.getBooleanExtra("my_info", false));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnMessage() throws Exception {
        say(me, other, "Mine");
        sendPicture("");
        CustomChatActivity chat = open().get();
        waitFor(() -> list(chat).getCount() == 2);
        ListAdapter adapter = list(chat).getAdapter();
        // Row 0 is my text and row 1 is the other user's picture. Handing row 0's view back in for
        // row 1 checks that nothing of the old message stays visible.
        View reused = adapter.getView(1, adapter.getView(0, null, list(chat)), list(chat));
        assertFalse(visible(reused, R.id.panelMineChatContent));
        assertTrue(visible(reused, R.id.ivPictureOthers));
        assertFalse(visible(reused, R.id.tvMessageOthers));
        // performClick returns false here, which shows that no click listener is left on the
        // avatar of the side not shown.
        assertFalse(reused.findViewById(R.id.ivMineAvatar).performClick());
        reused = adapter.getView(0, reused, list(chat));
        assertFalse(visible(reused, R.id.panelOtherChatContent));
        assertEquals("Mine", text(reused, R.id.tvMessageMine));
        assertFalse(reused.findViewById(R.id.ivOtherAvatar).performClick());
    }

    @Test
    public void aChatClosedDuringAPollStopsReadingMessages() throws Exception {
        say(other, me, "First");
        ActivityController<CustomChatActivity> chat = open();
        waitFor(() -> list(chat.get()).getCount() == 1);
        say(other, me, "Second");
        // Advancing two seconds fires a poll whose request is still in flight when the back button
        // is tapped and the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(chat.get(), R.id.left_button);
        chat.pause().stop().destroy();
        // The poll that was already running still leaves Second with status 1 on the server.
        waitFor(() -> history(other).getJSONObject(1).getInt("status") == 1);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        say(other, me, "Still interested?");
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(40);
        }
        // After the close no poll runs: ten seconds later the third message still has status 0.
        assertEquals(0, history(other).getJSONObject(2).getInt("status"));
    }
}
