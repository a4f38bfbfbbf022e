package com.brilero.app.brilero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;
import com.brilero.app.brilero.common.HttpUtil;
import com.brilero.app.brilero.common.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 and J4: finding the ID and the password by email, nation and phone. */
@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    @Before
    public void chinese() {
        TestHost.servers();
        // as MainActivity leaves it on every launch
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_config", Context.MODE_PRIVATE)
                .edit().putString("app_lang", "chn").commit();
    }

    @Test
    public void findIdChecksTheFieldsAndShowsTheServersAnswer() {
        FindIDActivity find = Robolectric.buildActivity(FindIDActivity.class).setup().get();
        Spinner nation = find.findViewById(R.id.spinnerFindIDNation);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("中国", ((TextView) nation.getSelectedView()).getText().toString());
        assertEquals(5, nation.getCount());

        find.findViewById(R.id.btnFindID).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_email), ShadowToast.getTextOfLatestToast());
        type(find, R.id.editFindIDEmail, "prover01@example.com");
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(find.findViewById(R.id.editFindIDPhone).hasFocus());

        type(find, R.id.editFindIDPhone, "01012345678");
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals("No member matches these details.", message());   // still China
        nation.setSelection(0);                                          // 韩国, 82
        find.findViewById(R.id.btnFindID).performClick();
        assertEquals("Your ID is prover01", message());
    }

    @Test
    public void findPasswordMailsANewOneAndOkGoesToLogin() throws Exception {
        String id = "fp" + Long.toString(System.nanoTime(), 36);
        join(id, "fp-old-pw", id + "@example.com", "86", "13911112222");
        FindPWActivity find = Robolectric.buildActivity(FindPWActivity.class).setup().get();
        assertEquals("中国", ((Spinner) find.findViewById(R.id.spinnerFindPWNation)).getSelectedItem().toString());

        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_id), ShadowToast.getTextOfLatestToast());
        type(find, R.id.editFindPWID, id);
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_email), ShadowToast.getTextOfLatestToast());
        type(find, R.id.editFindPWEmail, id + "@example.com");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals(find.getString(R.string.join_alert_mem_phone), ShadowToast.getTextOfLatestToast());

        type(find, R.id.editFindPWPhone, "13900000000");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals("No member matches these details.", message());
        ok();
        assertNull(TestHost.next(find));

        type(find, R.id.editFindPWPhone, "13911112222");
        find.findViewById(R.id.btnFindPW).performClick();
        assertEquals("A temporary password was sent to " + id + "@example.com", message());
        ok();
        assertEquals(LoginActivity.class.getName(), TestHost.next(find));
        String mail = standin.StandInServer.lastMail(id + "@example.com");
        assertTrue(TestHost.loggedIn(TestHost.login(id, mail.substring(mail.lastIndexOf(' ') + 1))));
    }

    /** A member of the stand-in made for this test only (prover01 keeps its password). */
    public static void join(String id, String pw, String email, String nation, String phone) throws Exception {
        String key = "Br1l3r0AppK3y16b", domain = "http://127.0.0.1";
        String captcha = new JSONObject(Util.base64dec(new HttpUtil().httpClientRequest(
                domain + "/app/prover/joinCaptcha.do", null), key)).getString("captcha");
        ContentValues v = new ContentValues();
        String[] f = {"mem_id", id, "mem_password", pw, "mem_email", email, "mem_nation", nation,
                "mem_phone", phone, "mem_parentID", "prover01", "captcha", captcha};
        for (int i = 0; i < f.length; i += 2) v.put(f[i], Util.encrypt(f[i + 1], key));
        String reply = Util.base64dec(new HttpUtil().httpClientRequest(domain + "/cn/app/prover/proverJoinProcess.do", v), key);
        assertEquals(reply, 1, new JSONObject(reply).getInt("result"));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
