/*
 * A Robolectric test of the login screen. It checks the empty-field toasts and the focus each one
 * moves, then a wrong password that shows the server's message and leaves the user logged out. A
 * correct password stores the login in "pref_login" and opens the main screen. A second
 * LoginActivity built afterwards reads that saved login, fills the ID in and goes straight to the
 * main screen.
 */
package com.brilero.app.brilero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logsInAndOpensTheMainScreenOrShowsTheServersMessage() {
        TestHost.servers();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are kept so that the test can check focus and set text without looking them
        // up again.
        EditText id = login.findViewById(R.id.editLoginID), pw = login.findViewById(R.id.editLoginPW);

        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.join_alert_mem_id), ShadowToast.getTextOfLatestToast());
        assertTrue(id.hasFocus());
        id.setText("prover01");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.join_alert_mem_password), ShadowToast.getTextOfLatestToast());
        assertTrue(pw.hasFocus());

        pw.setText("wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        // The login request runs in the background, so settling lets its answer reach the screen
        // before the dialog is read.
        TestHost.settle(1500);
        assertEquals("ID or password is incorrect.", TestHost.dialogMessage());
        assertFalse(TestHost.loggedIn(login));
        assertEquals(null, TestHost.next(login));

        pw.setText("prover01pw");
        login.findViewById(R.id.btnLogin).performClick();
        TestHost.settle(1500);
        SharedPreferences pref = login.getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("mem_login", false));
        // The stored ID is encrypted with the screen's native key, the same key JoinActivityTest
        // checks after a join.
        assertEquals(Util.encrypt("prover01", login.getNativeKey()), pref.getString("mem_id", ""));
        // mem_encid is a 32-character value saved beside the ID.
        assertEquals(32, pref.getString("mem_encid", "").length());
        assertEquals("P82", pref.getString("poi_cd", ""));
        assertEquals(ProverMainActivity.class.getName(), TestHost.next(login));

        // A new login screen finds the saved login, fills the ID field from it and opens the main
        // screen without any button press.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("prover01", ((EditText) again.findViewById(R.id.editLoginID)).getText().toString());
        assertEquals(ProverMainActivity.class.getName(), TestHost.next(again));
    }
}
