/*
 * Checks RunTimeDay's alarm chain end to end: after a real login, fire() delivers alarms by hand
 * through the shadow AlarmManager, and loginTime reads back the total the server stored. Each
 * fired alarm adds 10 to the static alarmCheck and re-arms the next alarm; at 300 the total is
 * sent, and alarmCheck returns to 0 once the server answers. The second test withholds the network
 * and blocks AsyncTask's serial executor to check a held report and a single report in flight.
 */
package com.brilero.app.brilero.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.CountDownLatch;

/** The RunTimeDay alarm chain, counted and reported to the server's saveRuntime. */
@RunWith(RobolectricTestRunner.class)
public class RunTimeDayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // These statics can carry over between tests in one JVM, so each test starts from a count
        // of 0 and no report in flight.
        RunTimeDay.alarmCheck = 0;
        RunTimeDay.sending = false;
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The stand-in's loginTime (seconds saved for this member on this device), read as FragmentMain reads it. */
    static int loginTime(LoginActivity login) throws Exception {
        ContentValues values = new ContentValues();
        values.put("mem_id", login.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("mem_id", ""));
        // The device UUID is sent encrypted with the LoginActivity's encKey.
        values.put("mem_uuid", Util.encrypt(Util.getStrUUID(login), login.encKey));
        String reply = new HttpUtil().httpClientRequest(login.getString(com.brilero.app.brilero.R.string.domain)
                + "/kr/app/prover/getMyRewardNew.do", values);
        // A blocking request on the test thread; a reply without loginTime makes getInt throw,
        // which fails the test.
        return new JSONObject(reply).getInt("loginTime");
    }

    /** Delivers the pending alarm as the system would when its time comes; it must be re-armed ~10 s ahead. */
    private void fire() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        long in = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The window (8000, 10000] ms: the alarm is armed at most 10 s ahead, with up to 2 s
        // allowed for the time the test has spent since arming.
        assertTrue(in > 8000 && in <= 10000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestHost.settle(0);
    }

    private void settleUntilReset() {
        // Waits up to 100 rounds of 20 ms, about 2 s, for the reply that resets alarmCheck; it
        // ends as soon as alarmCheck reads 0.
        for (int i = 0; i < 100 && RunTimeDay.alarmCheck != 0; i++) TestHost.settle(20);
    }

    @Test
    public void loginReportsZeroThenEachAlarmCountsAndTheLimitIsReported() throws Exception {
        // Non-zero before login, so a later reading of 0 shows the login's own report was
        // answered.
        RunTimeDay.alarmCheck = 20;
        LoginActivity login = TestHost.login("prover02", "prover02pw");
        settleUntilReset();
        assertEquals("saveRunTime(0) answered 1", 0, RunTimeDay.alarmCheck);
        assertEquals(0, loginTime(login));

        new RunTimeDay().setRunTime(login);      // as ProverMainActivity.onCreate
        // 29 fires × 10 = 290, one step short of 300, so nothing is sent and the server still
        // shows 0.
        for (int i = 1; i < 30; i++) fire();
        assertEquals(290, RunTimeDay.alarmCheck);
        assertEquals(0, loginTime(login));
        fire();                                  // 300 = runTimeLimit
        settleUntilReset();
        assertEquals(0, RunTimeDay.alarmCheck);
        assertEquals(300, loginTime(login));
        assertEquals(1, alarms.getScheduledAlarms().size());

        new RunTimeDay().cancelRunTime(login);   // as logout
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void reportsWaitForTheNetworkAndTheOneInFlightAndAFailedReplyKeepsTheTotal() throws Exception {
        LoginActivity login = TestHost.login("prover02", "prover02pw");
        TestHost.settle(200);
        new RunTimeDay().setRunTime(login);
        // Set after setRunTime, so the next fire reaches 300 at once.
        RunTimeDay.alarmCheck = 290;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fire();
        TestHost.settle(300);
        assertEquals(300, RunTimeDay.alarmCheck);
        // With no active network, the count of 300 is kept and nothing reaches the server.
        assertEquals(0, loginTime(login));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        CountDownLatch slow = new CountDownLatch(1);       // a slow request ahead of the report
        // SERIAL_EXECUTOR runs one task at a time, so the report's task queues behind this blocked
        // one until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { slow.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        fire();                                  // the larger total goes out and waits its turn
        fire();                                  // no second report while it is in flight
        slow.countDown();
        settleUntilReset();
        assertEquals(0, RunTimeDay.alarmCheck);
        // The server stores 310, and alarmCheck is 0 once the answer arrives.
        assertEquals(310, loginTime(login));

        // A member the server doesn't know: it answers 0 and the total is kept and resent larger.
        login.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit().putString("mem_id", "").commit();
        RunTimeDay.alarmCheck = 290;
        fire();
        TestHost.settle(300);
        assertEquals(300, RunTimeDay.alarmCheck);
        fire();
        TestHost.settle(300);
        // Refused at 300, the count was not reset, so the next fire takes it to 310.
        assertEquals(310, RunTimeDay.alarmCheck);
    }
}
