package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J17: changing the email. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingMailActivityTest {

    @Test
    public void verificationShowsTheCodeRowAndTheUpdateGoesToSettings() {
        String id = Members.join("mail1234");
        ProverSettingMailActivity a = Robolectric.buildActivity(ProverSettingMailActivity.class).setup().get();
        EditText mail = a.findViewById(R.id.editProverChangeMail);
        View confirm = a.findViewById(R.id.btnProverMailAuthComfirm);

        a.findViewById(R.id.btnProverMailChange).performClick();
        assertEquals(a.getString(R.string.string_change_mail_desc), ShadowToast.getTextOfLatestToast());

        mail.setText("prover02@example.com");
        confirm.performClick();
        assertEquals("This email address is already in use.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, confirm.getVisibility());

        String email = id + ".new@example.com";
        mail.setText(email);
        confirm.performClick();
        assertEquals("A code was sent to " + email, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(standin.StandInServer.lastMail(email));
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAuthInput).getVisibility());

        a.findViewById(R.id.btnProverMailChange).performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.change_mail_end_message), shadowOf(done).getMessage().toString());
        Members.forget();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("setting", next.getStringExtra("goFragment"));
        ProverMainActivity main = Members.open(next);
        assertEquals(email, ((TextView) main.findViewById(R.id.textSettingEmail)).getText().toString());
    }
}
