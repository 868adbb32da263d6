package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class InboxActivityTest extends AppTestBase {

    private static String name(ListView list, int position) {
        return text(row(list, position), R.id.tvUsername);
    }

    private static int dot(ListView list, int position) {
        return row(list, position).findViewById(R.id.ivDot).getVisibility();
    }

    @Test
    public void listsConversationsWithUnreadDotsAndOpensTheChat() throws Exception {
        JSONObject me = signIn(newUser("inbox")), ann = newUser("ann"), bob = newUser("bob");
        say(ann, me, "Is it still for sale?");
        say(me, bob, "Thanks for the stroller");
        // Built with a kept controller instead of start(), so the same inbox can later be paused
        // and resumed.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class,
                new Intent(app, InboxActivity.class)).setup();
        InboxActivity inbox = controller.get();
        ListView list = inbox.findViewById(R.id.lvUsers);
        waitFor(() -> list.getCount() == 2);
        // Bob's conversation is the more recent, and its message was mine, so no dot shows.
        assertEquals("bob T", name(list, 0));
        assertEquals(View.GONE, dot(list, 0));
        assertEquals("ann T", name(list, 1));
        assertEquals(View.VISIBLE, dot(list, 1));

        // Row 1 is ann's conversation, passed as both position and id.
        list.performItemClick(row(list, 1), 1, 1);
        CustomChatActivity chat = (CustomChatActivity) next(inbox);
        assertEquals(id(ann), ((UserInfo) chat.getIntent().getParcelableExtra("user_info")).getUserId());
        ListView messages = chat.findViewById(R.id.lvChats);
        // Waits until the chat has loaded ann's one message before returning to the inbox.
        waitFor(() -> messages.getCount() == 1);
        controller.pause().resume();
        waitFor(() -> dot(list, 1) == View.GONE);
    }

    @Test
    public void leavesOutClearedConversations() throws Exception {
        JSONObject me = signIn(newUser("inbox")), ann = newUser("ann"), bob = newUser("bob");
        say(ann, me, "Hello");
        // Clears my conversation with ann before bob writes, so only bob's remains listed.
        api("clearchat", me.getString("access_token"), "other_user_id", id(ann));
        say(bob, me, "Hi there");
        ListView list = start(InboxActivity.class, new Intent(app, InboxActivity.class)).findViewById(R.id.lvUsers);
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("bob T", name(list, 0));
    }
}
