/*
 * Starts RunTimeService under Robolectric after a real login, with its counter preset two seconds
 * short of the limit. It then checks the service from outside: the foreground notification id, the
 * registered idle receiver, the server total through RunTimeDayTest.loginTime, and the day's log
 * file. Both tests destroy the service in a finally block, so the service and its receiver are
 * torn down even when an assertion fails. The first test also sends the idle broadcast with the
 * shadow PowerManager first not idle, then idle.
 */
package com.brilero.app.brilero.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** RunTimeService as the host starts it: foreground, counting seconds, log, idle receiver, report. */
@RunWith(RobolectricTestRunner.class)
public class RunTimeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True only for an IdleReceiver whose filter has ACTION_DEVICE_IDLE_MODE_CHANGED; any other
     * receiver or action is skipped.
     */
    private static boolean idleReceiverRegistered(Application app) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof RunTimeService.IdleReceiver
                    && w.getIntentFilter().hasAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) return true;
        }
        return false;
    }

    @Test
    public void countsLogsAndReportsAtTheLimitInTheForeground() throws Exception {
        LoginActivity login = TestHost.login("prover02", "prover02pw");
        TestHost.settle(200);
        // Clears the activity the login started, so the later assertNull sees only what the idle
        // broadcast starts.
        shadowOf(app).getNextStartedActivity();     // ProverMainActivity, from the login
        ServiceController<RunTimeService> controller = Robolectric.buildService(RunTimeService.class).create();
        RunTimeService service = controller.get();
        service.counter = 298;                       // two seconds short of runTimeLimit (300)
        controller.startCommand(0, 1);
        try {
            assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(idleReceiverRegistered(app));

            // The count reaches 300 after about a second, is reported and, answered 1, starts again.
            for (int i = 0; i < 150 && (service.counter >= 299 || RunTimeDayTest.loginTime(login) == 0); i++) {
                TestHost.settle(20);
            }
            // The loop above settles up to 150 × 20 ms until the counter is back below 299 and the
            // server shows a total.
            assertEquals(300, RunTimeDayTest.loginTime(login));
            assertTrue(service.counter < 299);
            // Today's log is named yyyyMMdd.log; it must hold a line ending in " : 300", the count
            // that was reported.
            File log = new File(Environment.getExternalStorageDirectory(),
                    "brilero/logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(" : 300\n"));

            // The idle receiver brings up MaskActivity only while the device is idle.
            app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            TestHost.settle(0);
            assertNull(shadowOf(app).getNextStartedActivity());
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
            app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            TestHost.settle(0);
            assertEquals(MaskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            controller.destroy();
        }
        // Read from the instance kept from controller.get(): after destroy, the foreground is
        // stopped, the receiver is unregistered and the counter is back to 0.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(!idleReceiverRegistered(app));
        assertEquals(0, service.counter);
    }

    @Test
    public void oneReportAtATimeKeepsTheSecondsCountedWhileItIsInFlight() throws Exception {
        LoginActivity login = TestHost.login("prover02", "prover02pw");
        TestHost.settle(200);
        ServiceController<RunTimeService> controller = Robolectric.buildService(RunTimeService.class).create();
        // Preset before startCommand, so the count reaches 300 soon after the service starts
        // ticking.
        controller.get().counter = 298;
        controller.startCommand(0, 1);
        try {
            // The report of 300 goes out while its reply waits on the main looper for two more ticks.
            Thread.sleep(3500);
            TestHost.settle(0);
            // settle(0) delivers the waiting reply; a counter of at least 1 shows that the seconds
            // ticked while the report was in flight were kept.
            assertTrue(controller.get().counter >= 1);
            for (int i = 0; i < 100 && RunTimeDayTest.loginTime(login) == 0; i++) TestHost.settle(20);
            assertEquals(300, RunTimeDayTest.loginTime(login));
        } finally {
            controller.destroy();
        }
    }
}
