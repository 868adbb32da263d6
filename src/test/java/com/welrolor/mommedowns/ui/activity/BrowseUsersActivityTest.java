/*
 * Drives the user search screen against the stub server. A typed keyword finds one freshly
 * signed-up user, and tapping the row opens that user's profile. Searching from the keyboard for a
 * name no one has empties the list.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.UserInfo;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BrowseUsersActivityTest extends AppTestBase {

    @Test
    public void searchesUsersAndOpensAProfile() throws Exception {
        signIn(newUser("browser"));
        // A random suffix keeps the name unique on the shared server, so exactly one row can
        // match.
        String name = "Zinnia" + System.nanoTime() % 100000;
        JSONObject found = newUser(name);
        BrowseUsersActivity screen = start(BrowseUsersActivity.class, new Intent(app, BrowseUsersActivity.class));
        EditText keyword = screen.findViewById(R.id.edtKeyword);
        ListView list = screen.findViewById(R.id.lvUsers);

        // Searching in lower case still finds the capitalised name.
        keyword.setText(name.toLowerCase());
        click(screen, R.id.btnSearch);
        waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        // The row shows the first name and the initial of the last name, which newUser always sets
        // to Tester.
        assertEquals(name + " T", text(row, R.id.tvUsername));
        list.performItemClick(row, 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(found), ((UserInfo) profile.getParcelableExtra("user_info")).getUserId());
        // The extra defaults to true here, so the check passes only if the screen sets false
        // explicitly.
        assertFalse(profile.getBooleanExtra("my_info", true));

        keyword.setText("nobody-by-this-name");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getCount() == 0);
    }
}
