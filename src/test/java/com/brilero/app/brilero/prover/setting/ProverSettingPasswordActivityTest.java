/*
 * Robolectric test of the password change screen. Local checks report the first empty or
 * mismatching field by toast. The server refuses a wrong current password with a dialog, and an
 * unreachable server yields the server-error toast. A successful change makes only the new
 * password log in and leads to the login screen. The change helper fills all three fields each
 * time, so every step overwrites the previous input.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the password. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingPasswordActivityTest {

    /**
     * Results are read by the caller from the toast or dialog that the click leaves.
     */
    private static void change(ProverSettingPasswordActivity a, String curr, String new1, String new2) {
        TestHost.type(a, R.id.editProverCurrPassword, curr);
        TestHost.type(a, R.id.editProverNewPassword, new1);
        TestHost.type(a, R.id.editProverNewPassword2, new2);
        a.findViewById(R.id.btnProverPasswordChange).performClick();
    }

    @Test
    public void fieldsAreCheckedInOrderAndTheServerChecksTheCurrentPassword() throws Exception {
        String id = TestHost.joinAndLogin(), old = id + "pw";
        ProverSettingPasswordActivity a = Robolectric.buildActivity(ProverSettingPasswordActivity.class).setup().get();

        // Each step fills one more field, so each toast names the first failing check: current,
        // new, repeat, then a repeat that differs in its last digit.
        String[][] steps = {{"", "", ""}, {old, "", ""}, {old, "new5678", ""}, {old, "new5678", "new5679"}};
        int[] toasts = {R.string.change_pass_curr, R.string.change_pass_new, R.string.change_pass_new2, R.string.change_pass_new_equals};
        for (int i = 0; i < steps.length; i++) {
            change(a, steps[i][0], steps[i][1], steps[i][2]);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        change(a, "wrong1234", "new5678", "new5678");
        assertEquals("The current password is incorrect.", TestHost.dialogMessage());
        // A result of 1 means the old password still logs in, so the refused change altered
        // nothing.
        assertEquals(1, TestHost.serverLogin(id, old));

        // an unreachable server is told, not passed over in silence
        String domain = a.domain;
        a.domain = "http://127.0.0.1:1";
        change(a, old, "new5678", "new5678");
        assertEquals(a.getString(R.string.string_error_server), ShadowToast.getTextOfLatestToast());
        a.domain = domain;

        change(a, old, "new5678", "new5678");
        assertEquals(a.getString(R.string.change_pass_end_message), TestHost.dialogMessage());
        // Afterwards only the new password logs in.
        assertEquals(1, TestHost.serverLogin(id, "new5678"));
        assertEquals(0, TestHost.serverLogin(id, old));
        assertEquals(LoginActivity.class.getName(), TestHost.okStarts(a).getComponent().getClassName());
    }
}
