/*
 * Exercises the ProverTimer singleton after a real login. Tests preset its static counter, start
 * the Timer, let time pass by settling the main looper, and read the server's stored total through
 * RunTimeDayTest.loginTime. Its static state outlives a single test, so setUp resets it and the
 * Timer tests call stopProverTimer in finally blocks.
 */
package com.brilero.app.brilero.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProverTimer counts seconds on its Timer and reports them at runTimeLimit (300). */
@RunWith(RobolectricTestRunner.class)
public class ProverTimerTest {

    private LoginActivity login;
    private String memId;

    @Before
    public void setUp() {
        // A fresh process: the singleton and its static state start over.
        ProverTimer.proverTimer = null;
        ProverTimer.counter = 0;
        ProverTimer.failCnt = 0;
        ProverTimer.sending = 0;
        ProverTimer.runTimeFlag = true;
        login = TestHost.login("prover02", "prover02pw");
        TestHost.settle(200);
        // Gives an empty string when no mem_id was stored; the third test passes "" on purpose as
        // a member the server refuses.
        memId = login.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getString("mem_id", "");
    }

    @Test
    public void countsReportsAtTheLimitResetsAndStops() throws Exception {
        ProverTimer timer = ProverTimer.getProverTimer(login, memId, Util.getStrUUID(login));
        // Two ticks short of the limit, so the report is due almost at once.
        ProverTimer.counter = 298;
        timer.initProverTimer();
        try {
            // Keeps settling, up to 150 rounds of 20 ms, while the counter has not yet been reset
            // below 299 or the server still shows 0.
            for (int i = 0; i < 150 && (ProverTimer.counter >= 299 || RunTimeDayTest.loginTime(login) == 0); i++) {
                TestHost.settle(20);
            }
            assertEquals(300, RunTimeDayTest.loginTime(login));
            assertTrue(ProverTimer.counter < 299);
        } finally {
            timer.stopProverTimer();
        }
        assertEquals(0, ProverTimer.counter);
        // A real 1.2 s pause: a Timer still running would have ticked by then and moved the
        // counter off 0.
        Thread.sleep(1200);
        assertEquals(0, ProverTimer.counter);
    }

    @Test
    public void restartedTimerCountsAndSendsOneReportAtATime() throws Exception {
        ProverTimer timer = ProverTimer.getProverTimer(login, memId, Util.getStrUUID(login));
        timer.initProverTimer();
        timer.stopProverTimer();
        ProverTimer.counter = 298;
        timer.initProverTimer();
        try {
            // The report of 300 goes out while its reply waits on the main looper for two more ticks.
            Thread.sleep(3500);
            // settle(0) lets the queued reply run; a counter of 1 or more then shows that the
            // seconds ticked while the report was in flight are kept.
            TestHost.settle(0);
            assertTrue(ProverTimer.counter >= 1);
            for (int i = 0; i < 100 && RunTimeDayTest.loginTime(login) == 0; i++) TestHost.settle(20);
            assertEquals(300, RunTimeDayTest.loginTime(login));
        } finally {
            timer.stopProverTimer();
        }
    }

    @Test
    public void failedReportsDoNotScaleTheNextOne() throws Exception {
        // Refused twice (a member the server doesn't know), then sent for the real member as counted.
        ProverTimer timer = ProverTimer.getProverTimer(login, "", Util.getStrUUID(login));
        timer.saveRunTime(100);
        for (int i = 0; i < 100 && ProverTimer.failCnt < 1; i++) TestHost.settle(20);
        timer.saveRunTime(100);
        // failCnt may still be 1 from the first refusal, so the loop below can end at once; this
        // fixed settle gives the second reply time to arrive.
        TestHost.settle(300);
        for (int i = 0; i < 100 && ProverTimer.failCnt < 1; i++) TestHost.settle(20);
        // Two refused reports of 100 leave the counter at 100, not added up to 200.
        assertEquals(100, ProverTimer.counter);

        ProverTimer.mem_id = memId;
        timer.saveRunTime(150);
        // The counter returns to 0 once a report succeeds; the server then holds 150, the amount
        // passed, not 150 plus the refused 100s.
        for (int i = 0; i < 100 && ProverTimer.counter != 0; i++) TestHost.settle(20);
        assertEquals(150, RunTimeDayTest.loginTime(login));
        assertEquals(0, ProverTimer.counter);
    }
}
