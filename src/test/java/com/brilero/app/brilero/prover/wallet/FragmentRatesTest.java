/*
 * Opens the wallet, presses the rates menu tab and waits for the feed. It then compares nine text
 * views with fixed strings in the order price, USD, KRW for each coin.
 */
package com.brilero.app.brilero.prover.wallet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rates tab shows the feed's price, USD and KRW of XSC against BTC, ETH and USDT. */
@RunWith(RobolectricTestRunner.class)
public class FragmentRatesTest {

    @Test
    public void ratesShowTheNineValuesOfTheFeed() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("wallet");
        // The menu tab sits in the container fragment's view, but the rates appear in the
        // fragment_wallet_main fragment.
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.btn_menuTabRates).performClick();
        TestHost.awaitList();
        View v = main.getSupportFragmentManager().findFragmentById(R.id.fragment_wallet_main).getView();
        int[] ids = {R.id.txtBTCPrice, R.id.txtBTCUSD, R.id.txtBTCKRW, R.id.txtETHPrice, R.id.txtETHUSD, R.id.txtETHKRW,
                R.id.txtUSDTPrice, R.id.txtUSDTUSD, R.id.txtUSDTKRW};
        // USD and KRW are the same in every row because they value XSC itself; prices show eight
        // decimals, USD four and KRW two.
        String[] shown = {"0.00000083", "0.0500", "67.50", "0.00001667", "0.0500", "67.50", "0.05000000", "0.0500", "67.50"};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], ((TextView) v.findViewById(ids[i])).getText().toString());
    }
}
