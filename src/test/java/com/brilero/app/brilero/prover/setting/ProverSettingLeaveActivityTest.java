/*
 * Robolectric test of leaving the network. An empty password is refused locally with a toast. A
 * wrong password gets the server's refusal and leaves the login intact. The right password ends
 * the membership, empties both preference files and leads to the login screen. The leave helper
 * drives the confirmation dialog, so each server answer is read the same way.
 */
package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Leaving the network. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingLeaveActivityTest {

    /** Types the password, leaves, confirms; returns the server's answer. */
    private static String leave(ProverSettingLeaveActivity a, String password) {
        TestHost.type(a, R.id.editProverLeavePassword, password);
        a.findViewById(R.id.btnProverLeave).performClick();
        // The confirmation dialog must appear before any request; pressing OK sends it.
        assertEquals(a.getString(R.string.leave_message), TestHost.dialogMessage());
        TestHost.pressOk();
        TestHost.settle(1000);
        // The dialog now on screen carries the server's message.
        return TestHost.dialogMessage();
    }

    @Test
    public void theServerRemovesTheMemberAndThePreferencesAreCleared() throws Exception {
        String id = TestHost.joinAndLogin();
        ProverSettingLeaveActivity a = Robolectric.buildActivity(ProverSettingLeaveActivity.class).setup().get();

        a.findViewById(R.id.btnProverLeave).performClick();
        // No dialog appears here: the missing password is caught before the confirmation step.
        assertEquals(a.getString(R.string.join_alert_mem_password), ShadowToast.getTextOfLatestToast());

        assertEquals("The password is incorrect.", leave(a, "not-my-password"));
        assertTrue(TestHost.loggedIn(a));
        // Dismisses the error dialog, so the next leave call reads a fresh one.
        TestHost.pressOk();

        assertEquals("Your membership has ended.", leave(a, id + "pw"));
        assertTrue(a.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(a.getSharedPreferences("pref_config", Context.MODE_PRIVATE).getAll().isEmpty());
        // A result of 0 from serverLogin means the old credentials no longer log in.
        assertEquals(0, TestHost.serverLogin(id, id + "pw"));
        assertEquals(LoginActivity.class.getName(), TestHost.okStarts(a).getComponent().getClassName());
    }
}
