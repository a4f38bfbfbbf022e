package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J19: changing the password. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingPasswordActivityTest {

    private static void change(ProverSettingPasswordActivity a, String curr, String new1, String new2) {
        ((EditText) a.findViewById(R.id.editProverCurrPassword)).setText(curr);
        ((EditText) a.findViewById(R.id.editProverNewPassword)).setText(new1);
        ((EditText) a.findViewById(R.id.editProverNewPassword2)).setText(new2);
        a.findViewById(R.id.btnProverPasswordChange).performClick();
    }

    @Test
    public void fieldsAreCheckedInOrderAndTheServerChecksTheCurrentPassword() {
        String id = Members.join("old1234");
        ProverSettingPasswordActivity a = Robolectric.buildActivity(ProverSettingPasswordActivity.class).setup().get();

        String[][] steps = {{"", "", ""}, {"old1234", "", ""}, {"old1234", "new5678", ""}, {"old1234", "new5678", "new5679"}};
        int[] toasts = {R.string.change_pass_curr, R.string.change_pass_new, R.string.change_pass_new2, R.string.change_pass_new_equals};
        for (int i = 0; i < steps.length; i++) {
            change(a, steps[i][0], steps[i][1], steps[i][2]);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        change(a, "wrong1234", "new5678", "new5678");
        assertEquals("The current password is incorrect.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, Members.serverLogin(id, "old1234"));

        change(a, "old1234", "new5678", "new5678");
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.change_pass_end_message), shadowOf(done).getMessage().toString());
        assertEquals(1, Members.serverLogin(id, "new5678"));
        assertEquals(0, Members.serverLogin(id, "old1234"));
        Members.forget();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(0);
        assertEquals(LoginActivity.class.getName(), TestHost.next(a));
    }
}
