/*
 * Robolectric test of the email change screen. An empty field is refused with a toast. An address
 * already in use gets the server's refusal and keeps the verify button. A free address gets a code
 * sent, hides the verify button and shows the code row. Pressing change then ends with a dialog
 * whose OK opens the main screen at the setting fragment, where the new email is shown.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the email. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingMailActivityTest {

    @Test
    public void verificationShowsTheCodeRowAndTheUpdateGoesToSettings() throws Exception {
        String id = TestHost.joinAndLogin();
        ProverSettingMailActivity a = Robolectric.buildActivity(ProverSettingMailActivity.class).setup().get();
        EditText mail = a.findViewById(R.id.editProverChangeMail);
        View confirm = a.findViewById(R.id.btnProverMailAuthComfirm);

        a.findViewById(R.id.btnProverMailChange).performClick();
        // Pressing change before any email is typed only shows the description toast.
        assertEquals(a.getString(R.string.string_change_mail_desc), ShadowToast.getTextOfLatestToast());

        mail.setText("prover02@example.com");
        confirm.performClick();
        // The server reports this address as taken, and the verify button stays on screen for
        // another try.
        assertEquals("This email address is already in use.", TestHost.dialogMessage());
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // The address is built from the member id, so it differs for each member.
        String email = id + ".new@example.com";
        mail.setText(email);
        confirm.performClick();
        assertEquals("A code was sent to " + email, TestHost.dialogMessage());
        // The server has recorded a mail to the new address, so the code was actually sent.
        assertNotNull(standin.StandInServer.lastMail(email));
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAuthInput).getVisibility());

        a.findViewById(R.id.btnProverMailChange).performClick();
        assertEquals(a.getString(R.string.change_mail_end_message), TestHost.dialogMessage());
        Intent next = TestHost.okStarts(a);
        assertEquals("setting", next.getStringExtra("goFragment"));
        // Opens the main screen at the fragment the intent names, as the OK button would.
        ProverMainActivity main = TestHost.openProverMain(next.getStringExtra("goFragment"));
        assertEquals(email, ((TextView) main.findViewById(R.id.textSettingEmail)).getText().toString());
    }
}
