/*
 * Drives the prover frame through its main paths in one long test: it starts on home with a
 * run-time alarm set, walks every drawer item to its fragment, opens the share fan three times,
 * and logs out. Two shorter tests check that recreating the frame leaves a single restored
 * fragment and that a "send" start opens the wallet. The shown helper reads whichever fragment
 * sits in the container now, so each assertion sees the frame's latest transaction.
 */
package com.brilero.app.brilero.prover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.board.FragmentBoard;
import com.brilero.app.brilero.prover.donation.FragmentDonation;
import com.brilero.app.brilero.prover.main.FragmentMain;
import com.brilero.app.brilero.prover.pox.FragmentPox;
import com.brilero.app.brilero.prover.setting.FragmentSetting;
import com.brilero.app.brilero.prover.wallet.FragmentWalletMain;
import com.brilero.app.brilero.service.RunTimeDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The main frame, its drawer, share buttons, run-time alarm and logout. */
@RunWith(RobolectricTestRunner.class)
public class ProverMainActivityTest {

    /**
     * Throws a NullPointerException if the container holds no fragment, so the test fails there
     * instead of comparing against null.
     */
    private static Class<?> shown(ProverMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerShareAlarmAndLogout() throws Exception {
        TestHost.joinAndLogin();
        TestHost.createAddress();
        ProverMainActivity main = TestHost.openProverMain(null);
        assertEquals(FragmentMain.class, shown(main));
        // The alarm's PendingIntent must carry an intent aimed at RunTimeDay. Asserting the alarm
        // is non-null first gives a clear failure before the shadow lookup would hit null.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(RunTimeDay.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Items and fragments are paired by index. Ending on the home item shows the drawer can
        // also lead back to FragmentMain.
        int[] items = {R.id.nav_prover_wallet, R.id.nav_pox_home, R.id.nav_prover_board, R.id.nav_prover_donation,
                R.id.nav_prover_brilero, R.id.nav_prover_setting, R.id.nav_prover_home};
        Class<?>[] fragments = {FragmentWalletMain.class, FragmentPox.class, FragmentBoard.class, FragmentDonation.class,
                FragmentBrilero.class, FragmentSetting.class, FragmentMain.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            TestHost.settle(300);
            assertEquals(fragments[i], shown(main));
        }

        String[] types = {"kakao", "line", "telegram"};
        int[] buttons = {R.id.fab_kakao, R.id.fab_line, R.id.fab_telegram};
        // The fab is clicked again on each pass because choosing any share button closes the fan,
        // leaving all three unclickable, as the inner check confirms.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.fab).performClick();
            assertTrue(main.findViewById(buttons[i]).isClickable());
            assertNotNull(main.findViewById(buttons[i]).getAnimation());
            main.findViewById(buttons[i]).performClick();
            for (int b : buttons) assertFalse(main.findViewById(b).isClickable());
            // getNextStartedActivity consumes the intent, so each pass sees only the start caused
            // by its own button.
            Intent sns = shadowOf(main).getNextStartedActivity();
            assertEquals(SnsMessageActivity.class.getName(), sns.getComponent().getClassName());
            assertEquals(types[i], sns.getStringExtra("snsType"));
        }

        menu.performIdentifierAction(R.id.nav_prover_logout, 0);
        assertFalse(TestHost.loggedIn(main));
        // With -1 as the default, the assertion passes only if the key is stored as 0, not merely
        // absent.
        assertEquals(0, TestHost.prefs().getInt("mem_authPhone", -1));
        assertEquals(LoginActivity.class.getName(), TestHost.next(main));
    }

    @Test
    public void recreatedFrameKeepsOnlyItsRestoredFragment() throws Exception {
        TestHost.joinAndLogin();
        ActivityController<ProverMainActivity> frame = Robolectric.buildActivity(ProverMainActivity.class).setup();
        TestHost.settle(1500);
        frame.recreate();
        TestHost.settle(1500);
        // A size of one shows the frame added no fresh FragmentMain on top of the one the fragment
        // manager restored.
        assertEquals(1, frame.get().getSupportFragmentManager().getFragments().size());
        assertEquals(FragmentMain.class, shown(frame.get()));
    }

    @Test
    public void addressScreenReturningToSendOpensTheWallet() throws Exception {
        TestHost.joinAndLogin();
        assertEquals(FragmentWalletMain.class, shown(TestHost.openProverMain("send")));
    }
}
