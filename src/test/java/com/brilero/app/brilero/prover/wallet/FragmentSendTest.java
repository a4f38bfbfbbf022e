package com.brilero.app.brilero.prover.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.prover.Provers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11: sending coins with the key file and the secret key. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSendTest {

    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private View v;

    private void type(int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Presses send; returns the toast it shows (null: none). */
    private String confirm() {
        ShadowToast.reset();
        v.findViewById(R.id.btnSendComfirm).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** The document picker's answer: the file, as the external-storage documents provider names it. */
    private void pick(ProverMainActivity main, Fragment send, String path) {
        v.findViewById(R.id.btnSendCheckFile).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        String doc = "primary:" + path.substring(path.indexOf("brilero/"));
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", doc);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void sendChecksConfirmsAndMovesTheCoins() throws Exception {
        ResolveInfo docs = new ResolveInfo();
        docs.providerInfo = new ProviderInfo();
        docs.providerInfo.authority = "com.android.externalstorage.documents";
        docs.providerInfo.packageName = "com.android.externalstorage";
        docs.providerInfo.name = "ExternalStorageProvider";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), docs);
        Provers.login(Provers.join());
        String to = Provers.createAddress();
        String id = Provers.join();
        Provers.login(id);
        String from = Provers.createAddress();
        ProverMainActivity main = Provers.open("wallet");
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.btn_menuTabSend).performClick();
        TestHost.settle(1000);
        Fragment send = main.getSupportFragmentManager().findFragmentById(R.id.fragment_wallet_main);
        v = send.getView();
        assertTrue(text(R.id.tvSendProverXsc).endsWith(" : 10.000000 XSC"));

        type(R.id.editSendAddress, "424242L");
        v.findViewById(R.id.btnSendCheckAddress).performClick();
        TextView check = v.findViewById(R.id.textSendCheckAddress);
        assertEquals(Color.parseColor("#FFf43223"), check.getCurrentTextColor());
        assertEquals("No such address: 424242L", check.getText().toString());

        type(R.id.editSendAddress, "");
        assertEquals(message(R.string.send_alert_address), confirm());
        type(R.id.editSendAddress, from);
        assertEquals(message(R.string.send_alert_address_equal), confirm());
        type(R.id.editSendAddress, to);
        assertEquals(message(R.string.send_alert_xsc), confirm());
        type(R.id.editSendXsc, "0.123456789");
        assertEquals(message(R.string.send_alert_xsc_point), confirm());
        type(R.id.editSendXsc, "1.5");
        assertEquals(message(R.string.send_alert_secretkey), confirm());
        type(R.id.editSendPassword, "too short");
        assertEquals(message(R.string.send_alert_secretkey_limit), confirm());
        type(R.id.editSendPassword, "a wrong secret key");
        confirm();
        AlertDialog noFile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message(R.string.send_alert_json), shadowOf(noFile).getMessage().toString());
        pick(main, send, Provers.keyDir(to) + "/" + to + ".json");      // OK on the dialog opens the picker too
        assertEquals(message(R.string.send_alert_json_not_address), confirm());
        pick(main, send, Provers.keyDir(from) + "/" + from + ".json");
        assertEquals(message(R.string.send_alert_address_check), confirm());
        v.findViewById(R.id.btnSendCheckAddress).performClick();
        assertEquals(Color.parseColor("#FF46af06"), check.getCurrentTextColor());
        assertEquals("Valid address.", check.getText().toString());

        assertEquals(null, confirm());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send 1.5 XSC to " + to + "?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(300);
        assertEquals(message(R.string.send_alert_secretkey_wrong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(R.id.editSendPassword, Provers.SECRET);
        confirm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(800);
        String done = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(done, done.startsWith("Sent 1.5 XSC to " + to + ".\ntransaction "));
        assertEquals("", text(R.id.editSendAddress) + text(R.id.editSendXsc) + text(R.id.editSendPassword));
        assertEquals(View.GONE, check.getVisibility());
        assertTrue(text(R.id.tvSendProverXsc).endsWith(" : 8.500000 XSC"));
        assertEquals(200, Provers.transfer(to, from, "11.5").getInt("code"));   // the recipient got its 1.5
        assertEquals(message(R.string.send_alert_address), confirm());           // the form starts over
    }
}
