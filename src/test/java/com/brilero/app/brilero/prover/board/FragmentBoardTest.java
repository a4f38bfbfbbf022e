/*
 * Exercises the board fragment's two lists against the local server. The notice tab shows a first
 * page of ten rows and grows on scrolling, a tapped title opens a post panel with its attached
 * files as links, and close hides the panel. Switching tabs empties the list and reloads it from
 * the first page. The title, text and tap helpers read rows and views, with tap clicking only rows
 * that are currently laid out. The second test times its checks so it sees the rows as soon as the
 * reply lands.
 */
package com.brilero.app.brilero.prover.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.prover.ProverMainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The notice and Q&A lists, paged on scrolling, a post with its file links, close, tabs. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBoardTest {

    /**
     * Each adapter item is a map whose title entry holds the shortened list text, not the full
     * post title.
     */
    private static String title(ListView list, int row) {
        return ((Map) list.getAdapter().getItem(row)).get("title").toString();
    }

    @Test
    public void listsPagesOpensAndClosesPostsAndStartsOverOnTabs() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("board");
        TestHost.awaitList();
        ListView list = main.findViewById(R.id.list_board);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Network report 10", title(list, 0));
        TestHost.scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount());
        // List titles longer than 18 characters are cut to 18 and given "...": "Welcome to the
        // prover network" becomes "Welcome to the pro...", while the 17-character "Network report
        // 10" stays whole.
        assertEquals("Welcome to the pro...", title(list, 11));
        TestHost.scrollToEnd(list);
        // A scroll past the last page leaves the count at 12 and only raises the last-page toast.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.alert_list_last), ShadowToast.getTextOfLatestToast());

        // the oldest notice opens with its file link; close hides it
        View post = main.findViewById(R.id.layout_view);
        tap(list, "Welcome to the pro...");
        assertEquals(View.VISIBLE, post.getVisibility());
        assertEquals("Welcome to the prover network", text(main, R.id.textBoardViewTitle));
        assertTrue(text(main, R.id.textBoardViewContent).startsWith("Create an address in Settings"));
        TextView files = main.findViewById(R.id.textBoardViewFiles);
        assertTrue(files.getText().toString().contains("guide.txt"));
        URLSpan[] links = ((Spanned) files.getText()).getSpans(0, files.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The one link is actually fetched, which proves it points at the served file and is not
        // just styled text.
        assertTrue(new HttpUtil().httpRequestGet(links[0].getURL()).startsWith("Step 1: join."));
        main.findViewById(R.id.btnCloseBoardView).performClick();
        assertEquals(View.GONE, post.getVisibility());

        // a post without files shows no links; the Q&A tab starts over at its first page
        tap(list, "Network report 10");
        assertEquals(View.GONE, files.getVisibility());
        main.findViewById(R.id.btn_board_qna).performClick();
        TestHost.awaitList();
        assertEquals(View.GONE, post.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Where is my secret...", title(list, 0));
        tap(list, "How do I change my...");
        assertTrue(files.getText().toString().contains("phone-change.txt"));
        main.findViewById(R.id.btn_board_notice).performClick();
        TestHost.awaitList();
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void rowsShowWhenTheReplyComesAndATabStartsOverCleanly() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("board");     // the reply is in, the 1 s refresh not yet run
        ListView list = main.findViewById(R.id.list_board);
        // list.getCount is the count the ListView last took from its adapter, so it proves the
        // view itself was told about the rows, not merely that the adapter holds them.
        assertEquals(10, list.getCount());
        main.findViewById(R.id.btn_board_qna).performClick();
        assertEquals(0, list.getCount());                               // the notices go while the Q&A page is on its way
        TestHost.settle(700);
        assertEquals(2, list.getCount());
    }

    private static String text(ProverMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, String title) {
        // Children exist only for rows laid out in the visible area, so the target must be on
        // screen after layout; otherwise the search ends in an AssertionError.
        TestHost.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.btnBoardTitle);
            if (t.getText().toString().equals(title)) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
