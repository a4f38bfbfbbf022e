package com.brilero.app.brilero.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.FindActivityTest;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26: proverInfo answered other than 1 makes the screen log in again, or log out. */
@RunWith(RobolectricTestRunner.class)
public class ReLoginTest {

    private static final String KEY = "Br1l3r0AppK3y16b";

    @Test
    public void homeLogsInAgainAfterALoginOnAnotherDevice() throws Exception {
        String id = "rl" + Long.toString(System.nanoTime(), 36);
        TestHost.servers();
        FindActivityTest.join(id, "rl-pw-1", id + "@example.com", "86", "13933334444");
        TestHost.login(id, "rl-pw-1");
        ContentValues other = new ContentValues();
        other.put("mem_id", Util.encrypt(id, KEY));
        other.put("mem_password", Util.encrypt("rl-pw-1", KEY));
        other.put("mem_uuid", Util.encrypt("another-device", KEY));
        assertEquals(1, new JSONObject(new HttpUtil().httpClientRequest(
                "http://127.0.0.1/kr/app/brilero/prover_LoginProcess.do", other)).getInt("result"));

        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class).setup().get();
        TestHost.settle(3000);
        assertEquals(id, ((TextView) main.findViewById(R.id.textProverMainID)).getText().toString());
        assertTrue(TestHost.loggedIn(main));
    }

    @Test
    public void aFailedReLoginLogsOut() {
        TestHost.servers();
        LoginActivity login = TestHost.login("prover01", "prover01pw");
        login.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("mem_id", Util.encrypt("left-already", KEY)).commit();
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class).setup().get();
        TestHost.settle(3000);
        assertFalse(TestHost.loggedIn(main));
        assertEquals(LoginActivity.class.getName(), TestHost.next(main));
    }
}
