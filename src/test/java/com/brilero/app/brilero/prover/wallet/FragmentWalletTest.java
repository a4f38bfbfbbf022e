/*
 * Robolectric tests of the wallet fragment and the transaction, sent and received tabs shown below
 * it. Setup creates addresses and transfers on the server through TestHost, then opens the main
 * screen at the wallet. The in and row helpers read fragments and list rows straight from the
 * views. The tests cover listing and paging, the no-address state, and a saved spinner position
 * out of range for a new member. They also cover a page request answered only after the one-second
 * refresh, done by holding AsyncTask work in a queue.
 */
package com.brilero.app.brilero.prover.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.prover.setting.ProverSettingAddressActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallet, its three menu tabs and the paged transaction tabs. */
@RunWith(RobolectricTestRunner.class)
public class FragmentWalletTest {


    /**
     * Looks up a fragment by its container id in the main screen's support fragment manager.
     */
    static Fragment in(ProverMainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** The rows the tab shows now: title | address | amount. */
    static String row(Fragment tab, int list, int i) {
        ListView l = tab.getView().findViewById(list);
        // getView with a null convert view builds a fresh row for position i without scrolling the
        // list.
        View r = l.getAdapter().getView(i, null, l);
        return ((TextView) r.findViewById(R.id.textTitle)).getText() + "|" + ((TextView) r.findViewById(R.id.textAddress)).getText()
                + "|" + ((TextView) r.findViewById(R.id.textValue)).getText();
    }

    @Test
    public void walletListsAndPagesTransactions() throws Exception {
        TestHost.joinAndLogin();
        String a = TestHost.createAddress(), b = TestHost.createAddress();
        // Eleven transfers of 0.1 from a to b: a keeps 10 - 1.1 = 8.9 XSC, and b holds 1.1.
        for (int i = 0; i < 11; i++) assertEquals(200, TestHost.transfer(a, b, "0.1").getInt("code"));
        ProverMainActivity main = TestHost.openProverMain("wallet");
        TestHost.awaitList();
        assertEquals(FragmentWallet.class, in(main, R.id.fragment_wallet_main).getClass());
        View w = in(main, R.id.fragment_wallet_main).getView();
        Spinner spinner = w.findViewById(R.id.spinnerWalletAddress);
        assertEquals(a + " (Default)", spinner.getItemAtPosition(0));
        assertEquals(b, spinner.getItemAtPosition(1));
        assertEquals("8.900000 XSC", ((TextView) w.findViewById(R.id.textWalletXSC)).getText().toString());

        Fragment all = in(main, R.id.fragment_prover_main);
        assertEquals(TabTransaction.class, all.getClass());
        // The first page holds ten of a's twelve rows: eleven transfers and the reward.
        assertEquals(10, ((ListView) all.getView().findViewById(R.id.list_prover_main_transaction)).getCount());
        // The leading digits of the title are stripped, so only the rest of the title, the
        // counterpart b and the amount are compared.
        assertEquals("|" + b + "|0.100000 XSC", row(all, R.id.list_prover_main_transaction, 0).replaceFirst("^\\d+", ""));
        assertEquals(12, TestHost.scrollToEnd(all.getView().findViewById(R.id.list_prover_main_transaction)));
        // The oldest row, at index 11, is the 10 XSC reward.
        assertEquals("|Reward|10.000000 XSC", row(all, R.id.list_prover_main_transaction, 11));

        w.findViewById(R.id.btn_tabSend).performClick();
        TestHost.awaitList();
        Fragment sent = in(main, R.id.fragment_prover_main);
        assertEquals(TabSend.class, sent.getClass());
        // The sent tab holds only the eleven transfers.
        assertEquals(11, TestHost.scrollToEnd(sent.getView().findViewById(R.id.list_prover_main_send)));

        // Selecting b reloads the balance: 11 × 0.1 = 1.1.
        spinner.setSelection(1);
        TestHost.awaitList();
        assertEquals("1.100000 XSC", ((TextView) w.findViewById(R.id.textWalletXSC)).getText().toString());
        w.findViewById(R.id.btn_tabReceive).performClick();
        TestHost.awaitList();
        Fragment got = in(main, R.id.fragment_prover_main);
        assertEquals(TabReceive.class, got.getClass());
        assertEquals(("|" + a + "|0.100000 XSC"), row(got, R.id.list_prover_main_receive, 0).replaceFirst("^\\d+", ""));
        assertEquals(11, TestHost.scrollToEnd(got.getView().findViewById(R.id.list_prover_main_receive)));
        assertEquals(11, TestHost.scrollToEnd(got.getView().findViewById(R.id.list_prover_main_receive)));   // the end: no more rows
        w.findViewById(R.id.btnWalletAddressCopy).performClick();
        // Copy takes the address selected in the spinner, now b.
        assertEquals(b, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

    }

    @Test
    public void walletWithoutAddressOffersCreate() throws Exception {
        TestHost.joinAndLogin();
        ProverMainActivity main = TestHost.openProverMain("wallet");
        View w = in(main, R.id.fragment_wallet_main).getView();
        // With no address the tab layout is hidden.
        assertEquals(View.GONE, w.findViewById(R.id.layoutWalletTab).getVisibility());
        w.findViewById(R.id.btnWalletCreateAddress).performClick();
        assertEquals(ProverSettingAddressActivity.class.getName(), TestHost.next(main));
    }

    @Test
    public void aSavedPositionPastTheMembersAddressesOpensTheFirst() throws Exception {
        TestHost.joinAndLogin();
        TestHost.createAddress();
        TestHost.createAddress();
        Spinner first = in(TestHost.openProverMain("wallet"), R.id.fragment_wallet_main).getView().findViewById(R.id.spinnerWalletAddress);
        first.setSelection(1);                                        // saved as position 1
        TestHost.awaitList();
        TestHost.joinAndLogin();            // a new member logs in on the phone without a logout (join from a link)
        String own = TestHost.createAddress();
        View w = in(TestHost.openProverMain("wallet"), R.id.fragment_wallet_main).getView();
        // The saved position 1 is past this member's single address, so the spinner opens at
        // position 0.
        assertEquals(own + " (Default)", ((Spinner) w.findViewById(R.id.spinnerWalletAddress)).getSelectedItem());
        // 10.000000 is this member's own reward, not the previous member's second address.
        assertEquals("10.000000 XSC", ((TextView) w.findViewById(R.id.textWalletXSC)).getText().toString());
    }

    @Test
    public void aPageAnsweredAfterTheOneSecondRefreshIsShown() throws Exception {
        TestHost.joinAndLogin();
        String a = TestHost.createAddress(), b = TestHost.createAddress();
        assertEquals(200, TestHost.transfer(a, b, "0.1").getInt("code"));
        ProverMainActivity main = TestHost.openProverMain("wallet");
        TestHost.awaitList();
        View w = in(main, R.id.fragment_wallet_main).getView();
        int[] tab = {R.id.btn_tabTran, R.id.btn_tabSend, R.id.btn_tabReceive};
        int[] list = {R.id.list_prover_main_transaction, R.id.list_prover_main_send, R.id.list_prover_main_receive};
        int[] rows = {2, 1, 1};                                       // a: its transfer and its reward
        // Tasks handed to AsyncTask's default executor are collected here instead of run, so each
        // answer can be released after a chosen delay.
        List<Runnable> node = new ArrayList<>();
        AsyncTask.setDefaultExecutor(node::add);                       // the page requests wait here
        try {
            for (int i = 0; i < tab.length; i++) {
                w.findViewById(tab[i]).performClick();
                // Runs the click's posted work, so the page request reaches the queue.
                shadowOf(Looper.getMainLooper()).idle();
                // Advances past the one-second refresh before any answer exists.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                // remove(0) throws if the tab queued no request, which fails the test.
                node.remove(0).run();                                 // the node answers after a second
                TestHost.settle(200);
                ListView l = in(main, R.id.fragment_prover_main).getView().findViewById(list[i]);
                assertEquals(rows[i], l.getCount());                  // the list view was told of the rows
            }
        } finally {
            // Restores the serial executor so later tests run their tasks normally.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }
}
