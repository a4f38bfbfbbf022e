/*
 * Opens the prover frame on the board, switches to the Brilero page through its drawer item, and
 * checks the page's two counters and the frame title against what the local server's prover-count
 * endpoint returns at that moment.
 */
package com.brilero.app.brilero.prover;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network's prover count and number of countries, picked from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBrileroTest {

    @Test
    public void showsProverAndCountryCountsFromTheDrawer() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("board");
        TestHost.awaitList();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_prover_brilero));
        TestHost.settle(200);

        JSONObject count = new JSONObject(new HttpUtil().httpClientRequest("http://127.0.0.1/app/init/proverCount.do", null));
        // %,d uses the default locale's grouping, so a result of 12345 must read 12,345, while the
        // country line is the raw countrys number followed by " countries".
        assertEquals(String.format("%,d", count.getInt("result")),
                ((TextView) main.findViewById(R.id.tv_brilero_count)).getText().toString());
        assertEquals(count.getInt("countrys") + " countries",
                ((TextView) main.findViewById(R.id.tv_brilero_country)).getText().toString());
        assertEquals("Brilero", main.getTitle().toString());
    }
}
