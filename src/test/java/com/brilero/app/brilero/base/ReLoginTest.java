/*
 * Robolectric tests of how the main screen treats a saved login that no longer stands as it was:
 * after the same member logs in on another device, the screen logs in again and still shows the
 * ID; when the saved ID cannot log in, it logs out and starts LoginActivity. Each test prepares
 * the member or the saved login first, then builds ProverMainActivity and settles before
 * asserting.
 */
package com.brilero.app.brilero.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A proverInfo answer other than 1 makes the screen log in again, or log out. */
@RunWith(RobolectricTestRunner.class)
public class ReLoginTest {

    @Test
    public void homeLogsInAgainAfterALoginOnAnotherDevice() throws Exception {
        String id = TestHost.joinAndLogin();
        // The second login has to succeed before the main screen is built, so that the screen
        // starts on a session that has been replaced elsewhere.
        assertEquals(1, TestHost.serverLogin(id, id + "pw", "another-device"));

        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class).setup().get();
        TestHost.settle(3000);
        assertEquals(id, ((TextView) main.findViewById(R.id.textProverMainID)).getText().toString());
        assertTrue(TestHost.loggedIn(main));
    }

    @Test
    public void aFailedReLoginLogsOut() {
        TestHost.servers();
        LoginActivity login = TestHost.login("prover01", "prover01pw");
        // Overwrites the saved ID with one that cannot log in, encrypted with TestHost.KEY. It
        // also sets mem_authPhone to 1, the value stored after phone verification, so the screen
        // tries the saved login instead of going to phone verification.
        login.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("mem_id", Util.encrypt("left-already", TestHost.KEY)).putInt("mem_authPhone", 1).commit();
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class).setup().get();
        TestHost.settle(3000);
        assertFalse(TestHost.loggedIn(main));
        assertEquals(LoginActivity.class.getName(), TestHost.next(main));
    }
}
