/*
 * Robolectric tests of phone verification and of two screens that only load a layout. The first
 * test joins and logs in a fresh member whose phone is unverified. The main screen then finishes
 * at once and starts InitAuthPhoneActivity with the member's nation and phone filled in. The test
 * sends an SMS code, watches the countdown, enters a wrong code and then the right one, and
 * follows the saved flag back to a main screen that stays open. The other test only checks that
 * each plain screen's content view starts with a LinearLayout.
 */
package com.brilero.app.brilero.login.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;
import com.brilero.app.brilero.prover.setting.ProverInfoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A member whose phone is unverified is sent from the main screen to verify it by SMS code; the plain screens. */
@RunWith(RobolectricTestRunner.class)
public class InitAuthPhoneActivityTest {

    @Test
    public void sendsACodeAndVerifiesThePhone() throws Exception {
        TestHost.servers();
        // A phone number built from the clock keeps runs apart; for example a remainder of 1234567
        // gives "01071234567".
        String id = TestHost.id("ap"), phone = "0107" + (System.nanoTime() % 10000000);
        TestHost.join(id, "ap-pw-1", id + "@example.com", "82", phone, "prover01", false);
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_config", Context.MODE_PRIVATE)
                .edit().putString("app_lang", "chn").commit();
        LoginActivity login = TestHost.login(id, "ap-pw-1");
        // The main screen is built from the very intent the login screen started, so it carries
        // whatever extras the login passed on.
        ProverMainActivity unverified = Robolectric.buildActivity(ProverMainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        Intent phoneScreen = shadowOf(unverified).getNextStartedActivity();
        assertEquals(InitAuthPhoneActivity.class.getName(), phoneScreen.getComponent().getClassName());
        assertTrue(unverified.isFinishing());
        // The main screen finishes before it adds any fragment or schedules any alarm, so an
        // unverified member leaves nothing running behind it.
        assertTrue(unverified.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf((AlarmManager) unverified.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        InitAuthPhoneActivity auth = Robolectric.buildActivity(InitAuthPhoneActivity.class, phoneScreen).setup().get();
        Spinner nation = auth.findViewById(R.id.spinnerInitAuthNation);
        EditText editPhone = auth.findViewById(R.id.editInitAuthPhone);
        // The nation and phone come from the member's join data, nation "82" and the generated
        // phone.
        assertEquals("韩国", nation.getSelectedItem().toString());
        assertEquals(phone, editPhone.getText().toString());

        auth.findViewById(R.id.btnInitAuthSms).performClick();
        assertEquals("A code was sent to your phone.", TestHost.dialogMessage());
        // After a code is sent the nation and phone are locked and the send button is hidden, so
        // the code stays tied to that number.
        assertFalse(nation.isEnabled());
        assertFalse(editPhone.isEnabled());
        assertEquals(View.GONE, auth.findViewById(R.id.btnInitAuthSms).getVisibility());
        TestHost.pressOk();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.layoutAuthCode).getVisibility());
        TextView time = auth.findViewById(R.id.textInitAuthTime);
        // The countdown reads minutes and seconds, for example "2 : 58"; advancing the main looper
        // by 60 seconds takes it to "1 : 58", which the second pattern accepts.
        assertTrue(time.getText().toString(), time.getText().toString().matches("2 : 5\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(time.getText().toString(), time.getText().toString().matches("1 : 5\\d"));

        auth.findViewById(R.id.btnInitAuthLogin).performClick();
        // Pressing the confirm button with no code entered stops at this toast without calling the
        // server.
        assertEquals("SMS 인증코드를 입력하세요", ShadowToast.getTextOfLatestToast());
        String code = StandInServer.lastSmsCode(phone);
        EditText editCode = auth.findViewById(R.id.editInitAuthCode);
        // Picks a six-digit code that differs from the real one whatever it is: "111111" when the
        // real code is "000000", otherwise "000000".
        editCode.setText(code.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.btnInitAuthLogin).performClick();
        assertEquals("The code is incorrect.", TestHost.dialogMessage());
        TestHost.pressOk();
        editCode.setText(code);
        auth.findViewById(R.id.btnInitAuthLogin).performClick();
        assertEquals("Your phone was verified.", TestHost.dialogMessage());
        TestHost.pressOk();
        // Verification saves mem_authPhone as 1, and that is why the main screen built next stays
        // open instead of finishing.
        assertEquals(1, auth.getSharedPreferences("pref_login", Context.MODE_PRIVATE).getInt("mem_authPhone", 0));
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class,
                shadowOf(auth).getNextStartedActivity()).setup().get();
        TestHost.settle(1500);
        assertFalse(main.isFinishing());
        assertEquals(id, ((TextView) main.findViewById(R.id.textProverMainID)).getText().toString());

        // The cancel button on the same screen still leads back to the login screen.
        auth.findViewById(R.id.btnInitAuthCancel).performClick();
        assertEquals(LoginActivity.class.getName(), TestHost.next(auth));
    }

    @Test
    public void thePlainScreensOpenWithTheirLayouts() {
        Activity[] screens = {Robolectric.buildActivity(InitPinCodeActivity.class).setup().get(),
                Robolectric.buildActivity(ProverInfoActivity.class).setup().get()};
        for (Activity screen : screens) {
            // Each screen's first content child must be a LinearLayout, which shows that its
            // layout loaded without error.
            assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
        }
    }
}
