/*
 * Robolectric tests of the find-ID and find-password screens, with the app language set to "chn"
 * before each test. The find-ID test walks the field checks and shows that the selected nation,
 * not only the email and phone, decides whether a member is found. A second test stops the server
 * so the screen opens without its nation list. The find-password test joins a fresh member, walks
 * the checks, fails once on a wrong phone and then succeeds. Finally it logs in with the password
 * taken from the last mail sent to that member's address.
 */
package com.brilero.app.brilero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Finding the ID and the password by email, nation and phone. */
@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    @Before
    public void chinese() {
        // Starts the servers before every test; the no-server test stops them and restarts them
        // itself.
        TestHost.servers();
        // as MainActivity leaves it on every launch
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_config", Context.MODE_PRIVATE)
                .edit().putString("app_lang", "chn").commit();
    }

    @Test
    public void findIdChecksTheFieldsAndShowsTheServersAnswer() {
        FindIDActivity find = Robolectric.buildActivity(FindIDActivity.class).setup().get();
        Spinner nation = find.findViewById(R.id.spinnerFindIDNation);
        // The nation list is filled after the screen starts, so the looper is idled before the
        // selection and count are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("中国", ((TextView) nation.getSelectedView()).getText().toString());
        assertEquals(5, nation.getCount());

        find.findViewById(R.id.btnFindID).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_email), ShadowToast.getTextOfLatestToast());
        TestHost.type(find, R.id.editFindIDEmail, "prover01@example.com");
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_phone), ShadowToast.getTextOfLatestToast());
        // A missing phone also moves the focus to the phone field.
        assertTrue(find.findViewById(R.id.editFindIDPhone).hasFocus());

        // The same email and phone fail under the default nation and succeed once the first entry
        // is chosen.
        TestHost.type(find, R.id.editFindIDPhone, "01012345678");
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals("No member matches these details.", TestHost.dialogMessage());   // still China
        nation.setSelection(0);                                          // 韩国, 82
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals("Your ID is prover01", TestHost.dialogMessage());
    }

    @Test
    public void findIdOpensWithoutTheNationListWhenTheServerCanNotBeReached() {
        // With the server stopped the nation list stays empty, so the email alone passes and the
        // next check to fail is the nation one.
        StandInServer.stop();
        try {
            FindIDActivity find = Robolectric.buildActivity(FindIDActivity.class).setup().get();
            TestHost.type(find, R.id.editFindIDEmail, "prover01@example.com");
            find.findViewById(R.id.btnFindID).performClick();
            assertEquals(find.getString(R.string.join_alert_mem_nation), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts the servers whether or not the test failed, so later tests find them
            // running.
            TestHost.servers();
        }
    }

    @Test
    public void findPasswordMailsANewOneAndOkGoesToLogin() throws Exception {
        String id = TestHost.id("fp");
        // Joins a fresh member with nation "86" and a known phone, so the default nation on the
        // find-password screen matches it.
        TestHost.join(id, "fp-old-pw", id + "@example.com", "86", "13911112222", "prover01", false);
        FindPWActivity find = Robolectric.buildActivity(FindPWActivity.class).setup().get();
        assertEquals("中国", ((Spinner) find.findViewById(R.id.spinnerFindPWNation)).getSelectedItem().toString());

        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_id), ShadowToast.getTextOfLatestToast());
        TestHost.type(find, R.id.editFindPWID, id);
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_email), ShadowToast.getTextOfLatestToast());
        TestHost.type(find, R.id.editFindPWEmail, id + "@example.com");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_phone), ShadowToast.getTextOfLatestToast());

        TestHost.type(find, R.id.editFindPWPhone, "13900000000");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals("No member matches these details.", TestHost.dialogMessage());
        TestHost.pressOk();
        // A failed search leaves the user on the screen; no other activity is started.
        assertNull(TestHost.next(find));

        TestHost.type(find, R.id.editFindPWPhone, "13911112222");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals("A temporary password was sent to " + id + "@example.com", TestHost.dialogMessage());
        TestHost.pressOk();
        assertEquals(LoginActivity.class.getName(), TestHost.next(find));
        // The temporary password is the last space-separated word of the mail, and logging in with
        // it proves the reset took effect.
        String mail = standin.StandInServer.lastMail(id + "@example.com");
        assertTrue(TestHost.loggedIn(TestHost.login(id, mail.substring(mail.lastIndexOf(' ') + 1))));
    }

}
