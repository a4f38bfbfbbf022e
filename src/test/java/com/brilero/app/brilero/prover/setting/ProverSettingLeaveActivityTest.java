package com.brilero.app.brilero.prover.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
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

/** J16: leaving the network. */
@RunWith(RobolectricTestRunner.class)
public class ProverSettingLeaveActivityTest {

    /** Types the password, leaves, confirms; returns the server's answer dialog. */
    private static AlertDialog leave(ProverSettingLeaveActivity a, String password) {
        ((EditText) a.findViewById(R.id.editProverLeavePassword)).setText(password);
        a.findViewById(R.id.btnProverLeave).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.leave_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(1000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theServerRemovesTheMemberAndThePreferencesAreCleared() {
        String id = Members.join("leave1234");
        ProverSettingLeaveActivity a = Robolectric.buildActivity(ProverSettingLeaveActivity.class).setup().get();

        a.findViewById(R.id.btnProverLeave).performClick();
        assertEquals(a.getString(R.string.join_alert_mem_password), ShadowToast.getTextOfLatestToast());

        AlertDialog wrong = leave(a, "not-my-password");
        assertEquals("The password is incorrect.", shadowOf(wrong).getMessage().toString());
        assertTrue(TestHost.loggedIn(a));
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog done = leave(a, "leave1234");
        assertEquals("Your membership has ended.", shadowOf(done).getMessage().toString());
        assertTrue(a.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(a.getSharedPreferences("pref_config", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, Members.serverLogin(id, "leave1234"));
        Members.forget();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(0);
        assertEquals(LoginActivity.class.getName(), TestHost.next(a));
    }
}
