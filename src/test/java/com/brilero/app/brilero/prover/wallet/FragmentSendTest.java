/*
 * Robolectric tests of the wallet's send tab. The first test walks the form through each local
 * check in order, then the address lookup, the key-file picker and the secret-key check. It then
 * sends 1.5 XSC and confirms that both balances moved. The second test points the node setting at
 * an unreachable host and expects the key file to be refused with a toast. The text and confirm
 * helpers read from the field v, which each test sets after opening the send tab; answer plays the
 * document picker's reply.
 */
package com.brilero.app.brilero.prover.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sending coins with the key file and the secret key. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSendTest {

    /**
     * The root view of the wallet's main fragment, set by each test before text or confirm is
     * used.
     */
    private View v;

    private String text(int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Presses send; returns the toast it shows (null: none). */
    private String confirm() {
        // Clearing first makes a null return mean this click showed no toast.
        ShadowToast.reset();
        v.findViewById(R.id.btnSendComfirm).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The document picker's answer: the key file of the address. */
    private static void answer(ProverMainActivity main, String address) {
        // The picker is started as a chooser wrapping an ACTION_OPEN_DOCUMENT intent, and the
        // result is delivered to that chooser intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Points at <address>.json in the key directory that TestHost keeps for the address.
        Uri uri = Uri.fromFile(new File(TestHost.keyDir(address), address + ".json"));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void sendChecksConfirmsAndMovesTheCoins() throws Exception {
        // Two members: the first owns the recipient address, and the second, still logged in, owns
        // the sender.
        TestHost.joinAndLogin();
        String to = TestHost.createAddress();
        TestHost.joinAndLogin();
        String from = TestHost.createAddress();
        ProverMainActivity main = TestHost.openProverMain("wallet");
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.btn_menuTabSend).performClick();
        TestHost.settle(1000);
        v = main.getSupportFragmentManager().findFragmentById(R.id.fragment_wallet_main).getView();
        // The sender starts with 10 XSC.
        assertTrue(text(R.id.tvSendProverXsc).endsWith(" : 10.000000 XSC"));

        TestHost.type(main, R.id.editSendAddress, "424242L");
        v.findViewById(R.id.btnSendCheckAddress).performClick();
        TextView check = v.findViewById(R.id.textSendCheckAddress);
        assertEquals(Color.parseColor("#FFf43223"), check.getCurrentTextColor());
        assertEquals("No such address: 424242L", check.getText().toString());

        // Each pair fills one more field and expects the first failing check: empty address, own
        // address, missing amount, nine decimals, missing secret key, then a nine-character key
        // below the limit.
        int[] field = {R.id.editSendAddress, R.id.editSendAddress, R.id.editSendAddress, R.id.editSendXsc, R.id.editSendXsc,
                R.id.editSendPassword};
        String[] typed = {"", from, to, "0.123456789", "1.5", "too short"};
        int[] toast = {R.string.send_alert_address, R.string.send_alert_address_equal, R.string.send_alert_xsc,
                R.string.send_alert_xsc_point, R.string.send_alert_secretkey, R.string.send_alert_secretkey_limit};
        for (int i = 0; i < field.length; i++) {
            TestHost.type(main, field[i], typed[i]);
            assertEquals(message(toast[i]), confirm());
        }
        // A key of valid length passes, so the missing key file is reported next.
        TestHost.type(main, R.id.editSendPassword, "a wrong secret key");
        confirm();
        assertEquals(message(R.string.send_alert_json), TestHost.dialogMessage());
        TestHost.pressOk();                                                     // OK opens the picker
        // Runs the posted picker start so answer can read it.
        TestHost.settle(0);
        answer(main, to);
        // The file belongs to the recipient, not the sending address, so it is refused.
        assertEquals(message(R.string.send_alert_json_not_address), confirm());
        v.findViewById(R.id.btnSendCheckFile).performClick();
        answer(main, from);
        // The file is right now, but the recipient address has not been checked yet.
        assertEquals(message(R.string.send_alert_address_check), confirm());
        v.findViewById(R.id.btnSendCheckAddress).performClick();
        assertEquals(Color.parseColor("#FF46af06"), check.getCurrentTextColor());
        assertEquals("Valid address.", check.getText().toString());
        TestHost.type(main, R.id.editSendAddress, "424242L");                   // edited after the check
        assertEquals(message(R.string.send_alert_address_check), confirm());
        TestHost.type(main, R.id.editSendAddress, to);

        // All checks pass: no toast appears, only the confirmation dialog.
        assertEquals(null, confirm());
        assertEquals("Send 1.5 XSC to " + to + "?", TestHost.dialogMessage());
        TestHost.pressOk();
        TestHost.settle(300);
        // The wrong key is reported only after OK, when the file is used.
        assertEquals(message(R.string.send_alert_secretkey_wrong), TestHost.dialogMessage());

        TestHost.type(main, R.id.editSendPassword, TestHost.SECRET);
        confirm();
        TestHost.pressOk();
        TestHost.settle(800);
        String done = TestHost.dialogMessage();
        // Sending 1.5 leaves 10 - 1.5 = 8.5 XSC, and the form fields and check line are cleared.
        assertTrue(done, done.startsWith("Sent 1.5 XSC to " + to + ".\ntransaction "));
        assertEquals("", text(R.id.editSendAddress) + text(R.id.editSendXsc) + text(R.id.editSendPassword));
        assertEquals(View.GONE, check.getVisibility());
        assertTrue(text(R.id.tvSendProverXsc).endsWith(" : 8.500000 XSC"));
        // 11.5 is the recipient's own 10 plus the 1.5 received, so a 200 shows that the coins
        // arrived.
        assertEquals(200, TestHost.transfer(to, from, "11.5").getInt("code"));   // the recipient got its 1.5
        assertEquals(message(R.string.send_alert_address), confirm());           // the form starts over
    }

    /**
     * With the node unreachable, the key file cannot be matched to the address; the screen must
     * answer with the not-address toast and keep running.
     */
    @Test
    public void aKeyFileWhileTheNodeIsUnreachableIsRefusedWithoutACrash() throws Exception {
        TestHost.joinAndLogin();
        String from = TestHost.createAddress();
        TestHost.prefs().edit().putString("core_server", "127.0.0.2").commit();    // nothing answers there
        ProverMainActivity main = TestHost.openProverMain("wallet");
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.btn_menuTabSend).performClick();
        TestHost.settle(1000);
        v = main.getSupportFragmentManager().findFragmentById(R.id.fragment_wallet_main).getView();
        TestHost.type(main, R.id.editSendAddress, "424242L");
        TestHost.type(main, R.id.editSendXsc, "1");
        TestHost.type(main, R.id.editSendPassword, TestHost.SECRET);
        v.findViewById(R.id.btnSendCheckFile).performClick();
        answer(main, from);
        assertEquals(message(R.string.send_alert_json_not_address), confirm());
    }
}
