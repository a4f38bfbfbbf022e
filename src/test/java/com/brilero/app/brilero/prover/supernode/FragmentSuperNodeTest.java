/*
 * Robolectric test of the super node fragment. It opens the main screen at that fragment and waits
 * for the first page, then checks the row count and the first row. It then loads to the end and
 * checks the last row. Scrolling past the end must show a last-page toast.
 */
package com.brilero.app.brilero.prover.supernode;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The super node list, ten delegates a page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSuperNodeTest {

    /**
     * Adds the header count so i counts data rows; with one header, row 0 is adapter position 1.
     */
    private static String row(ListView l, int i) {
        View r = l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
        return ((TextView) r.findViewById(R.id.textSuperNode)).getText() + " " + ((TextView) r.findViewById(R.id.textProd)).getText();
    }

    @Test
    public void delegatesAreListedAndPaged() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("supernode");
        TestHost.awaitList();
        Fragment nodes = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = nodes.getView().findViewById(R.id.list_prover_supernode);
        assertEquals(10, list.getCount() - list.getHeaderViewsCount());
        assertEquals("genesis_01 99.80", row(list, 0));
        // scrollToEnd loads the remaining pages and returns 12, the first ten plus the last two.
        assertEquals(12, TestHost.scrollToEnd(list));
        assertEquals("genesis_12 93.00", row(list, 11));
        // Cleared so the next check sees only what the second scroll shows.
        ShadowToast.reset();
        assertEquals(12, TestHost.scrollToEnd(list));
        assertEquals(main.getString(R.string.alert_list_last), ShadowToast.getTextOfLatestToast());
    }
}
