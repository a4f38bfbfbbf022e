/*
 * Robolectric tests of the join screen, with the app language set to "chn" before each test. One
 * test opens the screen from a link carrying a referral code and walks its checks from the ID
 * check to the terms box. It then joins, confirms the welcome dialog and expects the new member to
 * be logged in and sent to the main screen. Other tests cover an unknown referral code, the page
 * links and the back button, and an ID check when the server cannot be reached. open() builds the
 * activity with the refcode extra and idles the main looper so that its start-up work has run
 * before any assertion.
 */
package com.brilero.app.brilero.join;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.Util;
import com.brilero.app.brilero.login.LoginActivity;
import com.brilero.app.brilero.prover.ProverMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Joining with a referral code from a link, then logging straight in. */
@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {

    private JoinActivity join;

    @Before
    public void chinese() {
        // Starts the servers that the join screen calls, so every test here starts with them
        // running.
        TestHost.servers();
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_config", Context.MODE_PRIVATE)
                .edit().putString("app_lang", "chn").commit();
    }

    private JoinActivity open(String refcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinActivity.class).putExtra("refcode", refcode);
        join = Robolectric.buildActivity(JoinActivity.class, intent).setup().get();
        // Idling runs what the screen posted while it started, such as the referral-code lookup
        // that raises the unknown-code dialog in the second test.
        shadowOf(Looper.getMainLooper()).idle();
        return join;
    }

    @Test
    public void joinsFromALinkAndLogsTheNewMemberIn() {
        open("prover01");
        assertEquals("prover01", text(R.id.editJoinReferCode));
        // A base-36 timestamp suffix makes each run ask for an ID that has not been used before,
        // so the duplicate check answers as for a free ID.
        String id = "jn" + Long.toString(System.nanoTime(), 36);

        // "prover01" is an existing member, so the first check gets the included-ID alert before a
        // fresh ID gets the free-ID answer.
        TestHost.type(join, R.id.editJoinID, "prover01");
        join.findViewById(R.id.btnJoinCheckID).performClick();
        assertEquals(join.getString(R.string.join_alert_mem_id_include), TestHost.dialogMessage());
        TestHost.type(join, R.id.editJoinID, id);
        join.findViewById(R.id.btnJoinCheckID).performClick();
        assertEquals("사용 가능한 ID 입니다.", TestHost.dialogMessage());

        // Each row is a step: an empty first cell means press Join and expect the toast whose
        // string resource is named in the second cell; otherwise the first cell is a view id to
        // type the second cell into. Typing "secret2" and then "secret1" into the second password
        // field triggers the mismatch toast first and then clears it.
        String[][] steps = {
                {"", "join_alert_mem_password"}, {"" + R.id.editJoinPW, "secret1"},
                {"", "join_alert_mem_password2"}, {"" + R.id.editJoinPW2, "secret2"},
                {"", "join_alert_mem_password_equal"}, {"" + R.id.editJoinPW2, "secret1"},
                {"", "join_alert_mem_email"}, {"" + R.id.editJoinEmail, id + "@example.com"},
                {"", "join_alert_mem_phone"}, {"" + R.id.editJoinPhone, "13922223333"},
                {"", "join_alert_privateYn"}};
        for (String[] s : steps) {
            if (s[0].isEmpty()) {
                join.findViewById(R.id.btnJoin).performClick();
                // The expected toast is looked up by resource name at run time, so the table can
                // hold names instead of R constants.
                int res = join.getResources().getIdentifier(s[1], "string", join.getPackageName());
                assertEquals(join.getString(res), ShadowToast.getTextOfLatestToast());
            } else {
                TestHost.type(join, Integer.parseInt(s[0]), s[1]);
            }
        }
        ((CheckBox) join.findViewById(R.id.chkJoinAgree)).setChecked(true);
        join.findViewById(R.id.btnJoin).performClick();
        TestHost.settle(1500);
        assertEquals("Welcome, " + id + ".", TestHost.dialogMessage());
        TestHost.pressOk();
        // Polls at most 60 times with 50 ms each, about 3 seconds, for the login that starts after
        // OK is pressed.
        for (int i = 0; i < 60 && !TestHost.loggedIn(join); i++) TestHost.settle(50);
        // The saved ID is stored encrypted with the screen's native key, not as plain text.
        assertEquals(Util.encrypt(id, join.getNativeKey()), join.getSharedPreferences("pref_login", Context.MODE_PRIVATE)
                .getString("mem_id", ""));
        assertEquals(ProverMainActivity.class.getName(), TestHost.next(join));
    }

    @Test
    public void anUnknownReferralCodeIsClearedAndTheButtonsOpenTheirPages() {
        open("nobody-here");
        assertEquals("No member has this referral code.", TestHost.dialogMessage());
        TestHost.pressOk();
        // After the dialog is confirmed the referral field is empty, which is why the Join press
        // below stops at the referral-code toast.
        assertEquals("", text(R.id.editJoinReferCode));
        TestHost.type(join, R.id.editJoinID, "x");
        join.findViewById(R.id.btnJoinCheckID).performClick();
        // The single-character ID "x" is refused before any duplicate check, with the
        // join_alert_mem_id_no alert.
        assertEquals(join.getString(R.string.join_alert_mem_id_no), TestHost.dialogMessage());
        TestHost.type(join, R.id.editJoinPW, "pw");
        TestHost.type(join, R.id.editJoinPW2, "pw");
        TestHost.type(join, R.id.editJoinEmail, "x@example.com");
        TestHost.type(join, R.id.editJoinPhone, "13900000000");
        join.findViewById(R.id.btnJoin).performClick();
        assertEquals(join.getString(R.string.join_alert_mem_refcode), ShadowToast.getTextOfLatestToast());

        // The clause button's parent holds the three page links in order, so children 0, 1 and 2
        // match the entries of pages.
        LinearLayout links = (LinearLayout) join.findViewById(R.id.btnJoinClause).getParent();
        String[] pages = {"clause", "policy", "location"};
        for (int i = 0; i < pages.length; i++) {
            links.getChildAt(i).performClick();
            Intent view = shadowOf(join).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each link opens a view intent; the "cn" part of the address follows the "chn"
            // language set in the @Before method.
            assertEquals("https://service.example/brilero/cn/" + pages[i] + ".do", view.getDataString());
        }
        LinearLayout form = (LinearLayout) links.getParent();
        // The last child of the form layout is the button that leads back to the login screen.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(LoginActivity.class.getName(), TestHost.next(join));
    }

    @Test
    public void theIdCheckIsNotShownAsAvailableWhenTheServerCanNotBeReached() {
        open("");
        join.domain = "http://127.0.0.1:9";                 // nothing listens there
        TestHost.type(join, R.id.editJoinID, "free" + Long.toString(System.nanoTime(), 36));
        join.findViewById(R.id.btnJoinCheckID).performClick();
        // A failed request must show the server-error alert, not the answer for a free ID.
        assertEquals(join.getString(R.string.string_error_server), TestHost.dialogMessage());
    }

    private String text(int id) {
        return ((TextView) join.findViewById(id)).getText().toString();
    }
}
