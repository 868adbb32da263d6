/*
 * Checks that the help screen lists 33 question-and-answer rows, spot-checks the first answer and
 * rows 13 and 32, and that its left button closes the screen.
 */
package com.welrolor.mommedowns.ui.activity;

import android.view.View;
import android.widget.ListView;

import com.welrolor.mommedowns.AppTestBase;
import com.welrolor.mommedowns.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FaqHelpActivityTest extends AppTestBase {

    /**
     * Returns the question text first and the answer text second.
     */
    private static String[] faq(ListView list, int position) {
        View row = row(list, position);
        return new String[]{text(row, R.id.tvQuestion), text(row, R.id.tvAnswer)};
    }

    @Test
    public void listsTheQuestionsWithTheirAnswers() {
        FaqHelpActivity help = start(FaqHelpActivity.class, null);
        ListView list = help.findViewById(R.id.lvFaqs);
        assertEquals(33, list.getAdapter().getCount());
        // The combined list text puts each question directly before its answer, separated by a
        // newline.
        assertTrue(allText(list).contains("How do I create an account?\nTo create an account, tap Sign Up!"));
        String[] swap = faq(list, 13);
        assertEquals("How do I Swap an item?", swap[0]);
        assertTrue(swap[1].startsWith("If a listing is available for Swap"));
        // Position 32 is the last of the 33 rows.
        String[] last = faq(list, 32);
        assertEquals("Where can I find the Privacy Policy and Terms of Use?", last[0]);
        assertTrue(last[1].startsWith("Our Priacy Policy"));
        click(help, R.id.left_button);
        assertTrue(help.isFinishing());
    }
}
