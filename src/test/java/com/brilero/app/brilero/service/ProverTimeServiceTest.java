/*
 * Builds ProverTimeService with Robolectric's ServiceController and watches the shadow
 * AlarmManager. The test counts pending alarms after each start command and after destroy, and
 * reads the foreground notification from the service's shadow.
 */
package com.brilero.app.brilero.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** ProverTimeService arms the RunTimeDay alarm on each start command and cancels it when destroyed. */
@RunWith(RobolectricTestRunner.class)
public class ProverTimeServiceTest {

    @Test
    public void eachStartReArmsTheAlarmInTheForegroundAndDestroyCancelsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ServiceController<ProverTimeService> controller = Robolectric.buildService(ProverTimeService.class).create();
        controller.startCommand(0, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Kept so the test can compare it with the trigger time after the second start.
        long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Only a lower bound here; fire() in RunTimeDayTest also checks the upper bound of 10 s
        // ahead.
        assertTrue(first - System.currentTimeMillis() > 8000);
        assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);

        controller.startCommand(0, 2);
        // Still one alarm after a second start: the new alarm replaces the pending one instead of
        // adding another, and it cannot trigger earlier because it was armed later.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= first);

        controller.destroy();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
